package com.moutian.manager;

import com.moutian.model.MoneyDetail;
import com.moutian.utils.MyConstance;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import static com.moutian.https.MyHttpHelper.params;
import static com.moutian.https.MyHttpHelper.sendPost;

/**
 * The user's coin income list. Blocking: call off the main thread.
 */
public class CoinManager {

	/** Never null: empty when the server gives nothing. */
	public static ArrayList<MoneyDetail> getUserMakeMoneyList(String username, String webToken) {
		return moneyList(MyConstance.COIN_LIST_URL, username, webToken);
	}

	/**
	 * Shared with AgentManager and PromoteManager: it POSTs username and web token to url and
	 * reads a JSON array of {name, money, time}. Fields missing from an entry become "".
	 */
	static ArrayList<MoneyDetail> moneyList(String url, String username, String webToken) {
		ArrayList<MoneyDetail> list = new ArrayList<MoneyDetail>();
		try {
			// sendPost answers "" on failure, and JSONArray rejects that with JSONException, so a
			// failed request gives an empty list.
			JSONArray array = new JSONArray(sendPost(url, params("username", username, "web_token", webToken)));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				list.add(new MoneyDetail(o.optString("name"), o.optString("money"), o.optString("time")));
			}
		} catch (JSONException e) {
			// Entries parsed before a bad one are dropped too, so the list is either complete or
			// empty.
			list.clear();
		}
		return list;
	}
}
