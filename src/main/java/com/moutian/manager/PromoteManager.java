package com.moutian.manager;

import android.content.Context;

import com.moutian.model.MoneyDetail;
import com.moutian.model.PromoteUserInfo;
import com.moutian.utils.MyConstance;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import static com.moutian.https.MyHttpHelper.params;
import static com.moutian.https.MyHttpHelper.sendPost;

/**
 * Invite codes. Blocking: call off the main thread.
 */
public class PromoteManager {

	/** The user behind the code, or null when the server knows none. */
	public static PromoteUserInfo getPromoteUserInfo(String username, String webToken, String code) {
		try {
			JSONObject json = new JSONObject(sendPost(MyConstance.PROMOTE_USER_URL,
					params("username", username, "web_token", webToken, "code", code)));
			if (json.optInt("status") != 1) return null;
			PromoteUserInfo info = new PromoteUserInfo();
			info.systemUserName = json.optString("system_user_name");
			info.weixinUserName = json.optString("weixin_user_name");
			return info;
		} catch (JSONException e) {
			return null;
		}
	}

	/** Binds the user to the code; answers the server's message to show. */
	public static String postDataToServer(Context context, String username, String webToken, String code) {
		try {
			return new JSONObject(sendPost(MyConstance.PROMOTE_POST_URL,
					params("username", username, "web_token", webToken, "code", code))).getString("msg");
		} catch (JSONException e) {
			return "网络错误，提交失败";
		}
	}

	/** The user's invite codes: code, uses, time. Never null. */
	public static ArrayList<MoneyDetail> getPromoteCodeList(String username, String webToken) {
		return CoinManager.moneyList(MyConstance.PROMOTE_CODES_URL, username, webToken);
	}

	/** The users who entered the user's code: name, reward, time. Never null. */
	public static ArrayList<MoneyDetail> getPromoteUserList(String username, String webToken) {
		return CoinManager.moneyList(MyConstance.PROMOTE_USERS_URL, username, webToken);
	}
}
