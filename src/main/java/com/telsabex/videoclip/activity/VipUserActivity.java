/*
 * Fills ServerListActivity's two hooks: the list's title and the agent's VIP users, fetched from
 * AgentManager with the user's name and web token.
 */
package com.telsabex.videoclip.activity;

import com.moutian.manager.AgentManager;
import com.moutian.model.MoneyDetail;
import com.moutian.model.SYWUser;

import java.util.ArrayList;

/**
 * The agent's VIP users (from BuyAgentActivity).
 */
public class VipUserActivity extends ServerListActivity {

	@Override
	String title() {
		return "VIP用户";
	}

	@Override
	ArrayList<MoneyDetail> load(SYWUser user) {
		return AgentManager.getVipUserList(user.getUsername(), user.getWebToken());
	}
}
