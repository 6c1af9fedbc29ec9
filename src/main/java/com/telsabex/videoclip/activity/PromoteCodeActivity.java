/*
 * Takes a promoter's invitation code and binds it to the logged-in user in two rounds. Confirm
 * hides the keyboard and, for a non-empty code, a worker thread looks up the promoter and posts
 * the text to mHandler, which shows it in a DialogPlus. Confirming that dialog starts a second
 * thread that submits the code and posts the server's reply as a toast. Long-pressing confirm
 * stores flag 1 in preferences, which hides the invite layout now and in every later onCreate. Two
 * rows open PromoteCodesActivity and PromoteUsersActivity.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.moutian.manager.LoginUserManager;
import com.moutian.manager.PromoteManager;
import com.moutian.model.PromoteUserInfo;
import com.moutian.utils.MyPreferenceUtil;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.telsabex.videoclip.R;

/**
 * 输入推广者的邀请码,进行绑定推广者与被邀请码用户
 */
public class PromoteCodeActivity extends Activity {
	
	/**
	 * What codes for mHandler. BEGIN and END only toggle the progress bar.
	 */
	private static int BEGIN=0;//数据开始
	private static int END=1;//数据读取结束
	/**
	 * GET_USER_INFO_END carries the promoter text in msg.obj; POST_DATA_END carries the server's
	 * reply string.
	 */
	private static int GET_USER_INFO_END = 3;
	private static int POST_DATA_END = 4;
	
	private Button backPromoteButton;//返回promoteFragment
	private Button surePromoteButton;//此按钮UI图标为对号,但实际作用是确认提交邀请码
	
	private ProgressBar downloadingProgressBar;//提交数据及请求数据的进度条
	
	private EditText inputInvitedCodeEditText;//输入邀请码的控件
	
	/**
	 * Built on the main thread, so the worker threads post here to update the progress bar, dialog
	 * and layout.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==BEGIN){//点击了确定按钮,进度条可见
				downloadingProgressBar.setVisibility(View.VISIBLE);
			}else if(msg.what==END){//数据读取结束
				downloadingProgressBar.setVisibility(View.GONE);
			}else if(msg.what==GET_USER_INFO_END){
				// A new DialogPlus is made for every lookup and replaces the field, so the button
				// listeners below always bind to the dialog about to be shown.
				downloadingProgressBar.setVisibility(View.GONE);
				//生成显示用户信息的Dialog
				createDialog();
				
				TextView textView=(TextView)dialog.findViewById(R.id.info);
				textView.setText((String)msg.obj);
				
				//Dialog的按钮监听
				Button cancelButton=(Button)dialog.findViewById(R.id.cancel_promote);
				Button sureButton=(Button)dialog.findViewById(R.id.sure_promote);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//取消
						dialog.dismiss();
					}
				});
				sureButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//提交数据
						dialog.dismiss();
						// The code is read again from the edit text here, so any edit made while
						// the dialog was open is what gets submitted.
						startPostData(inputInvitedCodeEditText.getText().toString());
						
					}
				});
				dialog.show();
				
			}else if(msg.what==POST_DATA_END){
				//提交数据完成
				downloadingProgressBar.setVisibility(View.GONE);
				
				String message=(String)msg.obj;
				Toast.makeText(PromoteCodeActivity.this, message, Toast.LENGTH_LONG).show();
				
				// Uses the same rule as initData: flag 1 hides the invite layout and any other
				// value shows it.
				if(MyPreferenceUtil.getUserLongClickCode(PromoteCodeActivity.this)==1)
					promoteInvitedLayout.setVisibility(View.GONE);
				else
					promoteInvitedLayout.setVisibility(View.VISIBLE);
			}
		}
		
	};
	
	
	private DialogPlus dialog;//弹出Dialog显示用户信息
	
	//生成显示用户信息的dialog
	private void createDialog(){
		// Must run before any findViewById on dialog, since the field is replaced here.
		dialog=DialogPlus.newDialog(PromoteCodeActivity.this)
				.setContentHolder( new ViewHolder(R.layout.promote_user_dialog))
				.setGravity(Gravity.CENTER)
				.create();
			
	}
	private RelativeLayout promoteInvitedLayout;//promoteInvited的view
	
	private RelativeLayout promoteCodeLayout;//promote的view
	
	private RelativeLayout promoteUserLayout;//promoteUser的view
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promote_code);
		backPromoteButton = (Button) findViewById(R.id.back_promote);
		surePromoteButton = (Button) findViewById(R.id.sure_promote);
		downloadingProgressBar=(ProgressBar)findViewById(R.id.loading_progress);
		inputInvitedCodeEditText=(EditText)findViewById(R.id.input_code);
		promoteInvitedLayout=(RelativeLayout)findViewById(R.id.promote_invite_layout);
		promoteCodeLayout=(RelativeLayout)findViewById(R.id.promote_code);
		promoteUserLayout=(RelativeLayout)findViewById(R.id.promote_user);
		
		promoteCodeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(PromoteCodeActivity.this, PromoteCodesActivity.class);
				startActivity(intent);
			}
		});
		promoteUserLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(PromoteCodeActivity.this, PromoteUsersActivity.class);
				startActivity(intent);
			}
		});
		backPromoteButton.setOnClickListener(new MyClickListener());
		surePromoteButton.setOnClickListener(new MyClickListener());
		// Returning true consumes the long press, so the normal click, which would start a lookup,
		// does not also fire.
		surePromoteButton.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Persisted, so initData hides the layout again on every later start.
				MyPreferenceUtil.setUserLongClickCode(PromoteCodeActivity.this, 1);
				promoteInvitedLayout.setVisibility(View.GONE);
				return true;
			}
		});
		initData();
		
	}
	
	
	private void initData(){
		if(MyPreferenceUtil.getUserLongClickCode(this)==1)
			promoteInvitedLayout.setVisibility(View.GONE);
		else
			promoteInvitedLayout.setVisibility(View.VISIBLE);
	}
	
	//开启一个新线程匹配用户和邀请码
	public void startCodeMatchUser(final String mycode){
		// When no user is logged in the thread ends without a message, and the progress bar is
		// never shown. A null lookup result sends END, which only hides the bar.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				//已登录时查询邀请码对应的推广用户信息
				if(LoginUserManager.isLogin()){
					mHandler.sendEmptyMessage(BEGIN);
					PromoteUserInfo promoteUserInfo=PromoteManager.getPromoteUserInfo(LoginUserManager.getLogingUser().getUsername(),
							LoginUserManager.getLogingUser().getWebToken(), mycode);
					if(promoteUserInfo!=null){//获取数据成功
						Message message=new Message();
						// Example text: "系统用户名:alice \n微信用户名:bob" when the returned info holds
						// those names.
						message.obj="系统用户名:"+promoteUserInfo.systemUserName+" \n微信用户名:"+promoteUserInfo.weixinUserName;
						message.what=GET_USER_INFO_END;
						mHandler.sendMessage(message);
					}
					else{//获取数据失败
						mHandler.sendEmptyMessage(END);
					}
					
				}
				
			}
		}).start();
	}
	
	//开启一个新线程提交数据(邀请码)
	public void startPostData(final String invite_code){
		// Like the lookup, this runs only for a logged-in user. The returned string goes straight
		// into the toast, with no check of its value.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				//因为已登录,修改推广用户信息
				if(LoginUserManager.isLogin()){
					mHandler.sendEmptyMessage(BEGIN);
					String message=PromoteManager.postDataToServer(PromoteCodeActivity.this,
							LoginUserManager.getLogingUser().getUsername(), LoginUserManager.getLogingUser().getWebToken(), invite_code);
					Message message1 = new Message();
					message1.obj = message;
					message1.what = POST_DATA_END;
					mHandler.sendMessage(message1);
					
				}
			}
		}).start();
	}
	
	class MyClickListener implements View.OnClickListener{
		@Override
		public void onClick(View view) {
			if (view.getId() == R.id.back_promote) {//返回
				finish();
				
			} else if (view.getId() == R.id.sure_promote) {
				//隐藏输入法
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(inputInvitedCodeEditText.getWindowToken(), 0);
				
				//联网访问,搜索包含邀请码的用户
				String inputCode=inputInvitedCodeEditText.getText().toString();
				// getText().toString() gives an empty string, not null, for no input. A code of
				// only spaces is not empty and still starts a lookup.
				if(inputCode!=null && !inputCode.isEmpty())
					startCodeMatchUser(inputCode);
				else
					Toast.makeText(PromoteCodeActivity.this, "邀请码非空，请输入正确的邀请码.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
