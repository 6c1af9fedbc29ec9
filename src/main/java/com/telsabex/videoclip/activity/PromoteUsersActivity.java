package com.telsabex.videoclip.activity;

import com.moutian.manager.PromoteManager;
import com.moutian.model.MoneyDetail;
import com.moutian.model.SYWUser;

import java.util.ArrayList;

/**
 * The users who entered the user's invite code (from PromoteCodeActivity).
 */
public class PromoteUsersActivity extends ServerListActivity {

	@Override
	String title() {
		return "我邀请的用户";
	}

	@Override
	ArrayList<MoneyDetail> load(SYWUser user) {
		return PromoteManager.getPromoteUserList(user.getUsername(), user.getWebToken());
	}
}
