package com.telsabex.videoclip;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;

/**
 * The system account registered for the logged-in user (WeChat first, as MainMenuActivity chooses):
 * its user name, and its password while the app still knows it (only right after the first login).
 */
public class RegisterUserActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_user);

		SYWUser user = WeixinUser.Instance().getWebToken() != null ? WeixinUser.Instance() : SYWUser.Instance();
		TextView account = (TextView) findViewById(R.id.all_user_text);
		account.setText("用户名：" + user.getUsername()
				+ (user.getPassword() != null ? "\n密码：" + user.getPassword() : ""));
	}
}
