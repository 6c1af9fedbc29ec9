/*
 * Reads and writes the stored login state and a few settings, all in one private preferences file.
 * Each getter and setter pair works on one fixed key. The system and WeChat users are kept as JSON
 * text, and the WeChat name, nickname, avatar URL and tokens as separate strings. A first-use flag
 * and an int code sit alongside them. String values go through get and put; the int code edits the
 * file directly.
 */
package com.moutian.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored login and the small settings, in one SharedPreferences file. A null value removes
 * the key; a getter answers null when the key is absent.
 */
public class MyPreferenceUtil {
	private static final String FILE = "moutian_user";

	private static SharedPreferences sp(Context context) {
		// MODE_PRIVATE keeps the file to this app. Every call opens the same file by name.
		return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
	}

	private static String get(Context context, String key) {
		// The null default is why an absent key reads as null rather than an empty string.
		return sp(context).getString(key, null);
	}

	private static void put(Context context, String key, String value) {
		// apply updates memory at once and writes to disk in the background, so a following get
		// already sees the value. putString with null removes the key.
		sp(context).edit().putString(key, value).apply();
	}

	public static String getWeixinUserLocal(Context context) {
		return get(context, "weixin_user");
	}

	public static void setWeixinUserLocal(Context context, String json) {
		put(context, "weixin_user", json);
	}

	public static String getSYWUserLocal(Context context) {
		return get(context, "syw_user");
	}

	public static void setSYWUserLocal(Context context, String json) {
		put(context, "syw_user", json);
	}

	public static String getFirstUse(Context context) {
		return get(context, "first_use");
	}

	public static void setFirstUse(Context context, String state) {
		put(context, "first_use", state);
	}

	public static int getUserLongClickCode(Context context) {
		// Gives 0 when no code was ever stored.
		return sp(context).getInt("user_long_click_code", 0);
	}

	public static void setUserLongClickCode(Context context, int code) {
		sp(context).edit().putInt("user_long_click_code", code).apply();
	}

	public static String getWeixinUserNameLocal(Context context) {
		return get(context, "wx_user_name");
	}

	public static void saveWeixinUserNameLocal(Context context, String name) {
		put(context, "wx_user_name", name);
	}

	public static String getWeixinUserNickNameLocal(Context context) {
		return get(context, "wx_user_nick_name");
	}

	public static void saveWeixinUserNickNameLocal(Context context, String nickName) {
		put(context, "wx_user_nick_name", nickName);
	}

	public static String getWeixinUserImgUrlLocal(Context context) {
		return get(context, "wx_user_img_url");
	}

	public static void saveWeixinUserImgUrlLocal(Context context, String url) {
		put(context, "wx_user_img_url", url);
	}

	public static String getWeixinUserWebTokenLocal(Context context) {
		return get(context, "wx_user_web_token");
	}

	public static void saveWeixinUserWebToken(Context context, String token) {
		put(context, "wx_user_web_token", token);
	}

	public static String getWeixinUserAccessTokenLocal(Context context) {
		return get(context, "wx_user_access_token");
	}

	public static void saveWeixinUserAccessToken(Context context, String token) {
		put(context, "wx_user_access_token", token);
	}
}
