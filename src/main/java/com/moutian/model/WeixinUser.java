/*
 * Keeps the WeChat login as a second single instance beside the system account's. It holds the
 * WeChat profile and tokens on top of the inherited system fields. Setters return the instance so
 * calls can be chained. clear wipes the fields through reset, then removes the stored JSON and the
 * separately stored name, nickname, avatar, web token and access token. toJson extends the
 * parent's JSON, so one stored object carries both the system and the WeChat keys.
 */
package com.moutian.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.moutian.utils.MyPreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;

/**
 * The WeChat account (one per app, apart from the system account), with its bound system user.
 */
public class WeixinUser extends SYWUser {
	/**
	 * A different object from SYWUser.Instance(), so setting the bound system fields here leaves
	 * the system account's fields unchanged.
	 */
	private static final WeixinUser instance = new WeixinUser();

	private String openId;
	private String access_token;
	private String refresh_token;
	/**
	 * Kept as a plain number. Nothing here turns it into a clock time.
	 */
	private long expires_in;
	private String nickname;
	private String sex;
	private String language;
	private String city;
	private String province;
	private String country;
	private String headimgurl;
	private String unionid;

	public static WeixinUser Instance() {
		return instance;
	}

	public String getOpenId() {
		return openId;
	}

	public WeixinUser setOpenId(String openId) {
		this.openId = openId;
		return this;
	}

	public String getAccess_token() {
		return access_token;
	}

	public WeixinUser setAccess_token(String access_token) {
		this.access_token = access_token;
		return this;
	}

	public String getRefresh_token() {
		return refresh_token;
	}

	public WeixinUser setRefresh_token(String refresh_token) {
		this.refresh_token = refresh_token;
		return this;
	}

	public WeixinUser setExpires_in(long expires_in) {
		this.expires_in = expires_in;
		return this;
	}

	public String getNickname() {
		return nickname;
	}

	public WeixinUser setNickName(String nickname) {
		this.nickname = nickname;
		return this;
	}

	/** WeChat's sex code ("1" male, "2" female); code=false gives it as a word. */
	public String getSex(boolean code) {
		if (code) return sex;
		// Any other value, null included, reads as 未知; for example, sex "2" gives 女.
		return "1".equals(sex) ? "男" : "2".equals(sex) ? "女" : "未知";
	}

	public WeixinUser setSex(String sex) {
		this.sex = sex;
		return this;
	}

	public WeixinUser setLanguage(String language) {
		this.language = language;
		return this;
	}

	public String getCity() {
		return city;
	}

	public WeixinUser setCity(String city) {
		this.city = city;
		return this;
	}

	public String getProvince() {
		return province;
	}

	public WeixinUser setProvince(String province) {
		this.province = province;
		return this;
	}

	public String getCountry() {
		return country;
	}

	public WeixinUser setCountry(String country) {
		this.country = country;
		return this;
	}

	public String getHeadimgurl() {
		return headimgurl;
	}

	public WeixinUser setHeadimgurl(String headimgurl) {
		this.headimgurl = headimgurl;
		return this;
	}

	public WeixinUser setUnionid(String unionid) {
		this.unionid = unionid;
		return this;
	}

	/** Downloads the avatar (blocking: call it off the main thread); null when there is none. */
	public Bitmap getHeadImgBitmap() {
		// Null or empty URLs return at once. A failure to open or read the stream also gives null,
		// as does decodeStream for data it cannot decode.
		if (headimgurl == null || headimgurl.isEmpty()) return null;
		// try-with-resources closes the stream whether decoding succeeds or throws.
		try (InputStream in = new URL(headimgurl).openStream()) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		}
	}

	/** Ends the WeChat login for good: the fields here, the stored JSON and the separately stored name, tokens and avatar. */
	@Override
	public void clear(Context context) {
		// Calls the overriding reset, so both the WeChat fields and the inherited system fields
		// are cleared.
		reset();
		// Only WeChat keys are removed; the system account's stored JSON is left as it is.
		MyPreferenceUtil.setWeixinUserLocal(context, null);
		MyPreferenceUtil.saveWeixinUserNameLocal(context, null);
		MyPreferenceUtil.saveWeixinUserNickNameLocal(context, null);
		MyPreferenceUtil.saveWeixinUserImgUrlLocal(context, null);
		MyPreferenceUtil.saveWeixinUserWebToken(context, null);
		MyPreferenceUtil.saveWeixinUserAccessToken(context, null);
	}

	@Override
	protected void reset() {
		// super.reset first nulls the username, tokens and times shared with the system account.
		super.reset();
		openId = access_token = refresh_token = nickname = sex = language = null;
		city = province = country = headimgurl = unionid = null;
		expires_in = 0;
	}

	@Override
	protected JSONObject toJson() throws JSONException {
		// Starts from the parent's object, so the saved JSON holds the system keys as well as the
		// WeChat ones.
		return super.toJson().put("openid", openId).put("access_token", access_token)
				.put("refresh_token", refresh_token).put("expires_in", expires_in).put("nickname", nickname)
				.put("sex", sex).put("language", language).put("city", city).put("province", province)
				.put("county", country).put("headimgurl", headimgurl).put("unionid", unionid);
	}
}
