/*
 * Fills the ServerListActivity list, titled 我的邀请码, with the invite codes of the logged-in user,
 * fetched through PromoteManager by user name and web token.
 */
package com.telsabex.videoclip.activity;

import com.moutian.manager.PromoteManager;
import com.moutian.model.MoneyDetail;
import com.moutian.model.SYWUser;

import java.util.ArrayList;

/**
 * The user's invite codes (from PromoteCodeActivity).
 */
public class PromoteCodesActivity extends ServerListActivity {

	@Override
	String title() {
		return "我的邀请码";
	}

	@Override
	ArrayList<MoneyDetail> load(SYWUser user) {
		return PromoteManager.getPromoteCodeList(user.getUsername(), user.getWebToken());
	}
}
