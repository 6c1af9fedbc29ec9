package com.moutian.manager;

import android.content.Context;

import com.moutian.http.MyHttpHelper;
import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;
import com.moutian.utils.MyConstance;
import com.moutian.utils.MyPreferenceUtil;
import com.telsabex.videoclip.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

import static com.moutian.https.MyHttpHelper.params;
import static com.moutian.https.MyHttpHelper.sendPost;

/**
 * Login state and the server calls of the accounts. A user is logged in while it has a web token;
 * the WeChat user comes before the system user. The network calls block: call them off the main thread.
 */
public class LoginUserManager {
	private static final int VIP_GROUP = 9;

	public static boolean isLogin() {
		return getLogingUser() != null;
	}

	/** The WeChat user if it has a web token, else the system user if it has one, else null. */
	public static SYWUser getLogingUser() {
		if (WeixinUser.Instance().getWebToken() != null) return WeixinUser.Instance();
		if (SYWUser.Instance().getWebToken() != null) return SYWUser.Instance();
		return null;
	}

	/** A logged-in user of the VIP group whose end time has not passed. */
	public static boolean isVIP() {
		SYWUser user = getLogingUser();
		return user != null && user.getGroupId() == VIP_GROUP && user.getIntEndTime() > System.currentTimeMillis();
	}

	/** Asks the server whether the WeChat tokens restored from storage still hold. */
	public static boolean isUserValid(WeixinUser user) {
		return ok(sendPost(MyConstance.WX_CHECK_URL, params("openid", user.getOpenId(),
				"access_token", user.getAccess_token(), "refresh_token", user.getRefresh_token())));
	}

	/** Logs the system user in (password already encrypted); on success SYWUser holds the account. */
	public static boolean sywLogin(SYWUser user) {
		String res = sendPost(MyConstance.SYW_LOGIN_URL, params("username", user.getUsername(),
				"password", user.getPassword(), "mt_id", MyConstance.MT_ID, "device", MyConstance.DEVICE));
		try {
			JSONObject json = new JSONObject(res);
			if (json.optInt("status") != 1) return false;
			fill(SYWUser.Instance(), json).setMtId(json.optString("mt_id")).setAgentTag(json.optString("agent_tag"));
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	/** Exchanges the WeChat code (the whole URL) for the account; on success WeixinUser holds it. */
	public static boolean firstGetUserInfo(String url) {
		try {
			JSONObject json = new JSONObject(MyHttpHelper.sendGet(url, null));
			if (json.optInt("status") != 1) return false;
			WeixinUser user = WeixinUser.Instance();
			fill(user, json).setPassword(json.optString("password", null));
			user.setOpenId(json.optString("openid")).setAccess_token(json.optString("access_token"))
					.setRefresh_token(json.optString("refresh_token")).setExpires_in(json.optLong("expires_in"))
					.setNickName(json.optString("nickname")).setSex(json.optString("sex"))
					.setLanguage(json.optString("language")).setCity(json.optString("city"))
					.setProvince(json.optString("province")).setCountry(json.optString("county"))
					.setHeadimgurl(json.optString("headimgurl")).setUnionid(json.optString("unionid"));
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	private static SYWUser fill(SYWUser user, JSONObject json) throws JSONException {
		return user.setUserName(json.getString("username")).setWebToken(json.getString("web_token"))
				.setRules(json.optString("rules")).setGroupId(json.optInt("group_id"))
				.setFromTime(json.optInt("from_time")).setEndTime(json.optInt("end_time"));
	}

	/** The server's answer {status, group_id, rules, from_time, end_time}, or null when there is none. */
	public static String updateUserInfo(String username, String webToken) {
		String res = sendPost(MyConstance.USER_INFO_URL, params("username", username, "web_token", webToken));
		return res.isEmpty() ? null : res;
	}

	public static boolean loginOut(String webToken, String username) {
		return ok(sendPost(MyConstance.LOGOUT_URL, params("web_token", webToken, "username", username)));
	}

	/**
	 * Refreshes the logged-in user's group, rules and times from the server in the background and
	 * stores the user again; the user stays as it is when the server grants nothing.
	 */
	public static void updateUserRules(final Context context) {
		final SYWUser user = getLogingUser();
		if (user == null) return;
		final Context app = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String res = updateUserInfo(user.getUsername(), user.getWebToken());
					JSONObject json = new JSONObject(res == null ? "" : res);
					if (json.optInt("status") != 1 || json.getInt("group_id") <= 0) return;
					user.setGroupId(json.getInt("group_id")).setRules(json.getString("rules"))
							.setFromTime(json.getInt("from_time")).setEndTime(json.getInt("end_time"));
					if (user instanceof WeixinUser) MyPreferenceUtil.setWeixinUserLocal(app, user.toString());
					else MyPreferenceUtil.setSYWUserLocal(app, user.toString());
				} catch (JSONException e) {
					L.l("updateUserRules: " + e);
				}
			}
		}).start();
	}

	static boolean ok(String res) {
		try {
			return new JSONObject(res).optInt("status") == 1;
		} catch (JSONException e) {
			return false;
		}
	}
}
