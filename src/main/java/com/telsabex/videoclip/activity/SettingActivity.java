/*
 * Settings screen: shows the video save path, opens the protocol, privacy, font, about and link
 * screens, the app market page and VIP purchase, and handles logout and account deletion. Logout
 * runs on a background thread that posts BEGIN, then SUCCESS or FAIL, then END to mHandler.
 * Because the same thread posts them in that order, the UI thread shows the wait dialog, updates
 * login state, then dismisses the dialog. The account-deletion dialog is kept in the dialog field
 * so that at most one copy is shown.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.moutian.manager.LoginUserManager;
import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.telsabex.videoclip.BuyVipActivity;
import com.telsabex.videoclip.LoginUserActivity;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.UserProtocolActivity;
import com.telsabex.videoclip.camera.view.AppQuitDialog;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.utils.L;

import java.util.Random;

public class SettingActivity extends Activity implements View.OnClickListener {
	private Button backButton;

	private TextView mSavePathTextView;
	private Button userProtocolButton;
	private Button userSecretButton;
	private LinearLayout userLoginLayout;
	private Button exitLoginButton;
	private Button userDelButton;
	
	private RelativeLayout openVipLayout;
	private RelativeLayout openCommentLayout;
	private RelativeLayout openFontLayout;
	private RelativeLayout openSoftLayout;
	private RelativeLayout openLinkLayout;
	
	/**
	 * Holds the account-deletion dialog built by showMyDialog; null when none is showing.
	 */
	private Dialog dialog = null;
	/**
	 * The what codes that startLogoutThread posts to mHandler, one for each logout stage.
	 */
	private final static int BEGIN_LOGINOUT = 1;
	private final static int END_LOGINOUT = 2;
	private final static int SUCCESS_LOGOUT = 3;
	private final static int FAIL_LOGOUT = 4;
	private DialogPlus mdialog;
	/**
	 * Builds a new wait dialog on each logout, so mdialog always refers to the dialog of the
	 * latest attempt.
	 */
	private void createDialog()
	{
		mdialog = DialogPlus.newDialog(this)
				        .setContentHolder(new ViewHolder(R.layout.logout_wait_layout))
				        .setGravity(Gravity.CENTER)
				        .create();
	}
	/**
	 * Created on the UI thread during construction, so its messages run there and may touch views
	 * and show Toasts.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == BEGIN_LOGINOUT)
			{
				createDialog();
				mdialog.show();
			}
			else if(msg.what == END_LOGINOUT)
			{
				// Safe to call here because END is always posted after BEGIN by the same thread,
				// so createDialog has already set mdialog.
				mdialog.dismiss();
			}
			else if(msg.what == SUCCESS_LOGOUT)
			{
				// Clears both stored user records and hides the logged-in controls.
				clearUserInfo();
				userLoginLayout.setVisibility(View.INVISIBLE);
				Toast.makeText(SettingActivity.this, "退出登录成功!", Toast.LENGTH_SHORT).show();
			}
			else if(msg.what == FAIL_LOGOUT)
			{
				Toast.makeText(SettingActivity.this, "退出登录失败!", Toast.LENGTH_LONG).show();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_black(this);
		setContentView(R.layout.activity_setting_main);
		// 视频保存路径
		mSavePathTextView = (TextView) findViewById(R.id.save_path);
		// Joins the localized label with the shared save path constant.
		mSavePathTextView.setText(this.getResources().getString(R.string.save_video_path)+AllConstanceData.VideoPath);
		userProtocolButton = (Button) findViewById(R.id.user_privacy);
		userSecretButton = (Button) findViewById(R.id.user_secret);
		userLoginLayout = (LinearLayout) findViewById(R.id.user_login_layout);
		backButton = (Button) findViewById(R.id.back_font);
		exitLoginButton = (Button) findViewById(R.id.exit_login_setting);
		userDelButton = (Button) findViewById(R.id.del_user);
		
		openVipLayout = (RelativeLayout) this.findViewById(R.id.open_vip_layout);
		openCommentLayout = (RelativeLayout) this.findViewById(R.id.me_open_comment);
		openFontLayout = (RelativeLayout) this.findViewById(R.id.open_font_layout);
		openSoftLayout = (RelativeLayout) this.findViewById(R.id.open_soft_layout);
		openLinkLayout = (RelativeLayout) this.findViewById(R.id.open_link_layout);
		
		openVipLayout.setOnClickListener(this);
		openCommentLayout.setOnClickListener(this);
		openFontLayout.setOnClickListener(this);
		openSoftLayout.setOnClickListener(this);
		openLinkLayout.setOnClickListener(this);
		
		userSecretButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this,
						AboutPrivacyActivity.class);
				startActivity(intent);

			}
		});
		userProtocolButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this,
						UserProtocolActivity.class);
				startActivity(intent);

			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Sends RESULT_OK with an empty Intent, so the caller learns only that settings
				// were closed.
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		exitLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startLogoutThread();
			}
		});
		userDelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMyDialog();
			}
		});
		// Login state is checked once, at creation; INVISIBLE hides the controls but keeps their
		// layout space.
		if(LoginUserManager.isLogin()){
			userLoginLayout.setVisibility(View.VISIBLE);
		}else{
			userLoginLayout.setVisibility(View.INVISIBLE);
		}
	}
	
	
	/**
	 * Shows a warning before account deletion. The button labeled as confirming deletion only
	 * shows a Toast with contact details, and the other one closes the dialog.
	 */
	protected void showMyDialog() 
	{
		String[] strings={"警告：注销账号将彻底清除此账号的一切信息，请谨慎决定！我们承诺将在15个工作日给您处理。"};
		
		Random random = new Random();
		// The array has one entry, so nextInt(1) always returns 0.
		int index = random.nextInt(strings.length);
		// Dismisses and drops any earlier dialog first so that two warnings never stack.
		if(dialog!=null)
		{
			if(dialog.isShowing())dialog.dismiss();
			dialog = null;
		}
		
		AppQuitDialog.Builder builder = new AppQuitDialog.Builder(this);
		builder.setTitle(this.getResources().getString(R.string.dialog_title));
		builder.setMessage(strings[index]);
		builder.setBackButton("确定注销", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(SettingActivity.this, "请联系客服电话或微信：12345678900注销!", Toast.LENGTH_LONG).show();
			}
		});
		// Closes the dialog through the activity's field, not the callback's argument, and sets it
		// to null so the next call starts fresh.
		builder.setConfirmButton("取消", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				if(SettingActivity.this.dialog!=null&&SettingActivity.this.dialog.isShowing())
				{
					SettingActivity.this.dialog.dismiss();
					SettingActivity.this.dialog = null;
				}
			}
		});
		
		SettingActivity.this.dialog = builder.create();
		dialog.show();
	}
	
	
	private void clearUserInfo(){
		WeixinUser.Instance().clear(this);
		SYWUser.Instance().clear(this);
	}
	/**
	 * Runs the logout call off the UI thread; all UI work is handed to mHandler through message
	 * codes.
	 */
	public void startLogoutThread(){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				mHandler.sendEmptyMessage(BEGIN_LOGINOUT);
				
				// Reads the current user twice, for its web token and its username, and passes
				// both to the logout call.
				boolean loggedOut = LoginUserManager.loginOut(LoginUserManager.getLogingUser().getWebToken(), LoginUserManager.getLogingUser().getUsername());
				if(loggedOut)mHandler.sendEmptyMessage(SUCCESS_LOGOUT);
				else mHandler.sendEmptyMessage(FAIL_LOGOUT);
				
				// Sent last, after the result message, so the wait dialog closes after the outcome
				// has been shown.
				mHandler.sendEmptyMessage(END_LOGINOUT);
			}
		}).start();
	} 
	@Override
	public void onClick(View v) {
		// Tells the layouts apart by object identity, not by id; a click on any other view does
		// nothing.
		if(v == openVipLayout){
			// Buying VIP requires a login, so a logged-out user gets a Toast and the login screen.
			if(!LoginUserManager.isLogin()){
				Toast.makeText(this, "先登录，再购买。", Toast.LENGTH_SHORT).show();
				startActivity(new Intent(this, LoginUserActivity.class));
				return;
			}
			startActivity(new Intent(this, BuyVipActivity.class));
		}
		else if(v == openCommentLayout){
			try{
				// Opens this app's page through the market scheme, which only works if an app
				// store handles it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.telsabex.videoclip"));
				startActivity(intent);
			}catch (ActivityNotFoundException e) {
				// Thrown when no installed app handles the market URI; a Toast is shown instead of
				// a crash.
				Toast.makeText(getApplicationContext(), R.string.no_market_installed, Toast.LENGTH_SHORT).show();
			}
		}
		else if(v == openFontLayout){
			startActivity(new Intent(this, FontManagerActivity.class));
		}
		else if(v == openSoftLayout){
			startActivity(new Intent(this, AboutAppActivity.class));
		}
		else if(v == openLinkLayout){
			startActivity(new Intent(this, AboutLinkActivity.class));
		}
	}
}
