package com.moutian.manager;

import com.moutian.model.MoneyDetail;
import com.moutian.utils.MyConstance;

import java.util.ArrayList;

/**
 * The agent's income list and VIP users. Blocking: call off the main thread.
 */
public class AgentManager {

	/** Never null: empty when the server gives nothing. */
	public static ArrayList<MoneyDetail> getUserMakeMoneyAgentList(String username, String webToken) {
		return CoinManager.moneyList(MyConstance.AGENT_LIST_URL, username, webToken);
	}

	/** The VIP users under the agent: name, amount, time. Never null. */
	public static ArrayList<MoneyDetail> getVipUserList(String username, String webToken) {
		return CoinManager.moneyList(MyConstance.VIP_USER_LIST_URL, username, webToken);
	}
}
