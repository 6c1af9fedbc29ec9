package com.moutian.manager;

import com.moutian.model.MoneyDetail;
import com.moutian.utils.MyConstance;

import java.util.ArrayList;

/**
 * The agent's income list. Blocking: call off the main thread.
 */
public class AgentManager {

	/** Never null: empty when the server gives nothing. */
	public static ArrayList<MoneyDetail> getUserMakeMoneyAgentList(String username, String webToken) {
		return CoinManager.moneyList(MyConstance.AGENT_LIST_URL, username, webToken);
	}
}
