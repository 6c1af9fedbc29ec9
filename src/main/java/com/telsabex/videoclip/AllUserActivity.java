package com.telsabex.videoclip;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.moutian.model.GroupName;
import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;

/**
 * The users this app holds: the WeChat user and the app's own (system) user, each with its name and
 * group, or "未登录" when it has no token.
 */
public class AllUserActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_all_user);

		TextView users = (TextView) findViewById(R.id.all_user_text);
		users.setText("微信用户：" + describe(WeixinUser.Instance()) + "\n系统用户：" + describe(SYWUser.Instance()));
	}

	private String describe(SYWUser user) {
		if (user.getWebToken() == null) {
			return "未登录";
		}
		String group = GroupName.groupNameMap.get(user.getGroupId() + "");
		return user.getUsername() + "（" + (group != null ? group : "非vip") + "）";
	}
}
