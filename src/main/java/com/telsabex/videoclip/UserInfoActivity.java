/*
 * Shows the signed-in user's profile for either a Weixin login or a SYWUser login. The "from"
 * intent extra picks the view: "wx_login", "syw_login", or anything else for the not-logged-in
 * message. fromActivity is read in onCreate, and the value later decides whose token goes to
 * loginOut and which singleton is cleared. Logout runs on a worker thread, which posts BEGIN, then
 * SUCCESS or FAIL, then END to mHandler. mHandler shows a wait dialog, toasts the result and, on
 * success, clears the user and closes the screen.
 */
package com.telsabex.videoclip;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.moutian.manager.LoginUserManager;
import com.moutian.model.GroupName;
import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

public class UserInfoActivity extends Activity {


	private Button returnBackButton;
	private Button logoutButton;
	private TextView nameTextView;
	private TextView sexTextView;
	private TextView countyTextView;
    private TextView provinceTextView;
    private TextView cityTextView;
    private TextView sywUserInfoTextView;
    private TextView unloginTextView;
    private ScrollView infoScrollView;
    private RelativeLayout bottomLayout;
    private TextView userGroupTextView;
    private ImageView titleImage;
    /**
     * Starts as an empty string and is replaced by the intent extra in onCreate. The logout thread
     * and clearUserInfo compare it with "wx_login", ignoring case, and any other value selects
     * SYWUser.
     */
    private String fromActivity = "";
	private static final int BEGIN_LOGINOUT = 1;
	private static final int END_LOGINOUT = 2;
	private static final int SUCCESS_LOGOUT = 3;
	private static final int FAIL_LOGOUT = 4;
	private DialogPlus dialog;

	/**
	 * Called only when dialog is null, so the dialog is built on the first BEGIN message and
	 * reused for later logout attempts.
	 */
	private void createDialog() {
		dialog = DialogPlus.newDialog(this)
				.setContentHolder(new ViewHolder(R.layout.logout_wait_layout))
				.setGravity(Gravity.CENTER)
				.create();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == BEGIN_LOGINOUT) {
				//显示对话框
				if (dialog == null) {
					createDialog();
				}
				dialog.show();
			}
			else if (msg.what == END_LOGINOUT) {
				//隐藏对话框
				dialog.dismiss();
			} else if (msg.what == SUCCESS_LOGOUT) {
				//清除用户信息并退出UserInfoActivity
				clearUserInfo();
				Toast.makeText(UserInfoActivity.this,"退出登录成功!",Toast.LENGTH_SHORT).show();

			} else if (msg.what == FAIL_LOGOUT) {
				Toast.makeText(UserInfoActivity.this,"退出登录失败!",Toast.LENGTH_LONG).show();
			}

		}

	};

	private void clearUserInfo() {
		// Any value other than "wx_login" clears SYWUser.
		if (fromActivity.equalsIgnoreCase("wx_login")) {
			//清除内存中的微信的用户信息(name,headimgurl等等等等)
			WeixinUser.Instance().clear(this);
		} else {
			SYWUser.Instance().clear(this);
		}
		// SUCCESS both clears the user and closes this screen; the toast is still shown after this
		// call.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		titleImage = (ImageView)findViewById(R.id.titile_img);
		nameTextView = (TextView)findViewById(R.id.name);
		sexTextView = (TextView)findViewById(R.id.sex);
		countyTextView = (TextView)findViewById(R.id.county);
		provinceTextView = (TextView)findViewById(R.id.province);
		cityTextView = (TextView)findViewById(R.id.city);
		unloginTextView = (TextView)findViewById(R.id.unlogin);
		infoScrollView = (ScrollView)findViewById(R.id.scrollInfo);
		sywUserInfoTextView = (TextView)findViewById(R.id.sywuserinfo);
		bottomLayout = (RelativeLayout)findViewById(R.id.bottom_layout);
		userGroupTextView = (TextView)findViewById(R.id.user_group);

		returnBackButton = (Button)findViewById(R.id.returnback);
		logoutButton = (Button)findViewById(R.id.loginout);
		returnBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});


		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLogoutThread();
			}
		});
		// getStringExtra returns null when the extra is missing. The comparisons below put the
		// string literal first, so a null value falls through to the not-logged-in branch.
		fromActivity = getIntent().getStringExtra("from");
		if("wx_login".equalsIgnoreCase(fromActivity)) {
			logoutButton.setVisibility(View.VISIBLE);
			infoScrollView.setVisibility(View.VISIBLE);
			nameTextView.setText(WeixinUser.Instance().getNickname());

			sexTextView.setText(WeixinUser.Instance().getSex(false));
			countyTextView.setText(WeixinUser.Instance().getCountry());
			provinceTextView.setText(WeixinUser.Instance().getProvince());
			cityTextView.setText(WeixinUser.Instance().getCity());
			// When a password is held, it is shown with the username in the bottom panel;
			// otherwise the panel is hidden.
			if (WeixinUser.Instance().getPassword() != null) {
				bottomLayout.setVisibility(View.VISIBLE);
				sywUserInfoTextView.setText("首次微信授权登录,请牢记绑定的系统用户(退出重新登录,不会显示下面内容)\n\n" + "用户名:" +
						WeixinUser.Instance().getUsername() + "\n" + "密码:" +
						WeixinUser.Instance().getPassword());
			} else {
				bottomLayout.setVisibility(View.GONE);
			}
			// ImageLoader is initialized here, before displayImage is called below.
			ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
			ImageLoader.getInstance().init(config);

			if(WeixinUser.Instance() != null) {
				// The group id is turned into a string key for GroupName.groupNameMap; an id that
				// is not in the map gives null text.
				userGroupTextView.setText(GroupName.groupNameMap.get(WeixinUser.Instance().getGroupId() + ""));
				userGroupTextView.setTextColor(Color.RED);
				// Group 9 is shown in red and every other group in black; this choice overrides
				// the red set just above.
				if (WeixinUser.Instance().getGroupId() == 9) {
					userGroupTextView.setTextColor(Color.RED);
				} else {
					userGroupTextView.setTextColor(Color.BLACK);
				}
			}
			ImageLoader.getInstance().displayImage(WeixinUser.Instance().getHeadimgurl(), titleImage);
		} else if ("syw_login".equalsIgnoreCase(fromActivity)){
			infoScrollView.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.VISIBLE);
			nameTextView.setText(SYWUser.Instance().getUsername());
			if(SYWUser.Instance() != null) {
				userGroupTextView.setText(GroupName.groupNameMap.get(SYWUser.Instance().getGroupId() + ""));
				if (SYWUser.Instance().getGroupId() == 9) {
					userGroupTextView.setTextColor(Color.RED);
				} else {
					userGroupTextView.setTextColor(Color.BLACK);
				}
			}
		} else {
			// Not-logged-in view: the logout button is hidden and the info area is replaced by a
			// message.
			logoutButton.setVisibility(View.INVISIBLE);
			infoScrollView.setVisibility(View.INVISIBLE);
			unloginTextView.setVisibility(View.VISIBLE);
			unloginTextView.setText("尚未登录,没有用户信息");
		}

	}

	/**
	 * 退出登录
	 */
	public void startLogoutThread() {
		new Thread(new Runnable() {
			public void run() {
				mHandler.sendEmptyMessage(BEGIN_LOGINOUT);
				boolean success =false;
				if (fromActivity.equalsIgnoreCase("wx_login")) {
					// Both branches send the username from LoginUserManager.getLogingUser(); only
					// the source of the token differs.
					success = LoginUserManager.loginOut(WeixinUser.Instance().getWebToken(), LoginUserManager.getLogingUser().getUsername());

				} else {
					success = LoginUserManager.loginOut(SYWUser.Instance().getWebToken(), LoginUserManager.getLogingUser().getUsername());
				}
				if(success){
					mHandler.sendEmptyMessage(SUCCESS_LOGOUT);
				}else{
					mHandler.sendEmptyMessage(FAIL_LOGOUT);
				}
				mHandler.sendEmptyMessage(END_LOGINOUT);
			}
		}).start();
	}
}
