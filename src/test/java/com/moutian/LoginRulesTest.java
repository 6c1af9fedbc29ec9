/*
 * Robolectric tests of the login and VIP rules, run on the app's singletons and preferences
 * without a network. Each test sets fields on the shared SYWUser and WeixinUser singletons, and
 * the @After hook clears both so that no login leaks into the next test. The tests cover which
 * user counts as logged in, when a user is VIP, the stored user JSON keys, what clear() removes,
 * and reading rules with the web token.
 */
package com.moutian;

import android.content.Context;

import com.moutian.manager.LoginUserManager;
import com.moutian.manager.RulesAccessManager;
import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;
import com.moutian.utils.MyPreferenceUtil;
import com.moutian.utils.SecurityUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** The login and VIP rules that the screens rest on, without the server. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Kept in whole seconds, the unit the end times use. JUnit builds a new instance for each
	 * test, so each test gets its own value.
	 */
	private final int now = (int) (System.currentTimeMillis() / 1000);

	@After
	public void logout() {
		// Both singletons outlive a test within the JVM, so without this a token set in one test
		// would log in the next.
		WeixinUser.Instance().clear(context);
		SYWUser.Instance().clear(context);
	}

	@Test
	public void loginNeedsATokenAndWeChatComesFirst() {
		// A user counts only once it has a web token. With both tokens set, the WeChat user is
		// returned.
		assertFalse(LoginUserManager.isLogin());
		assertNull(LoginUserManager.getLogingUser());
		SYWUser.Instance().setWebToken("s");
		assertSame(SYWUser.Instance(), LoginUserManager.getLogingUser());
		WeixinUser.Instance().setWebToken("w");
		assertSame(WeixinUser.Instance(), LoginUserManager.getLogingUser());
	}

	@Test
	public void vipOnlyInGroup9BeforeTheEndTime() {
		// VIP needs all three conditions at once: a web token, group 9 and an end time still
		// ahead. Each following step breaks exactly one of them, for example an end time one
		// minute past.
		SYWUser user = SYWUser.Instance().setWebToken("s").setGroupId(9).setEndTime(now + 3600);
		assertTrue(LoginUserManager.isVIP());
		user.setGroupId(8);
		assertFalse(LoginUserManager.isVIP());
		user.setGroupId(9).setEndTime(now - 60);
		assertFalse(LoginUserManager.isVIP());
		// Removing only the token ends VIP, even with the right group and time.
		user.setEndTime(now + 3600).setWebToken(null);
		assertFalse(LoginUserManager.isVIP());
	}

	@Test
	public void storedUsersReadBackAsSplashActivityReadsThem() throws Exception {
		SYWUser.Instance().setUserName("demo").setWebToken("s").setRules("r").setGroupId(9)
				.setFromTime(now).setEndTime(now + 3600).setMtId("m").setAgentTag("a");
		// The user's toString() is stored, and it is read back below as JSON.
		MyPreferenceUtil.setSYWUserLocal(context, SYWUser.Instance().toString());
		WeixinUser.Instance().setOpenId("o").setAccess_token("at").setRefresh_token("rt").setExpires_in(7200)
				.setNickName("小优").setSex("2").setLanguage("zh_CN").setCity("c").setProvince("p").setCountry("CN")
				.setHeadimgurl("http://img.example/h.png").setUnionid("u").setWebToken("w").setUserName("wxdemo").setRules("r");
		MyPreferenceUtil.setWeixinUserLocal(context, WeixinUser.Instance().toString());

		// SplashActivity.initUserLogin / fillWeixinUserData, key by key
		JSONObject s = new JSONObject(MyPreferenceUtil.getSYWUserLocal(context));
		assertEquals("demo", s.getString("username"));
		assertEquals("s", s.getString("web_token"));
		assertEquals("r", s.getString("rules"));
		assertEquals(9, s.getInt("group_id"));
		assertEquals(now, s.getInt("from_time"));
		assertEquals(now + 3600, s.getInt("end_time"));
		assertEquals("m", s.getString("mt_id"));
		assertEquals("a", s.getString("agent_tag"));
		JSONObject w = new JSONObject(MyPreferenceUtil.getWeixinUserLocal(context));
		assertEquals("o", w.getString("openid"));
		assertEquals("at", w.getString("access_token"));
		assertEquals("rt", w.getString("refresh_token"));
		assertEquals(7200, w.getLong("expires_in"));
		// getString throws for a missing key, so this loop fails the test if any listed key is
		// absent. The key "county" holds the value given to setCountry, as checked next.
		for (String key : new String[]{"nickname", "sex", "language", "city", "province", "county", "headimgurl",
				"unionid", "web_token", "username", "rules"}) {
			w.getString(key);
		}
		assertEquals("CN", w.getString("county"));
		// With the flag false, the stored sex "2" is reported as 女.
		assertEquals("女", WeixinUser.Instance().getSex(false));
		// The end time is stored in seconds and returned in milliseconds. The long literal keeps
		// (now + 3600) * 1000 from overflowing int.
		assertEquals((now + 3600) * 1000L, SYWUser.Instance().getIntEndTime());
	}

	@Test
	public void clearEndsTheStoredLogin() {
		MyPreferenceUtil.setSYWUserLocal(context, SYWUser.Instance().setUserName("demo").setWebToken("s").toString());
		MyPreferenceUtil.setWeixinUserLocal(context, WeixinUser.Instance().setWebToken("w").toString());
		MyPreferenceUtil.saveWeixinUserNameLocal(context, "wxdemo");
		// Clearing the WeChat user removes its stored JSON and its stored user name. The SYW user
		// stays logged in until it is cleared too.
		WeixinUser.Instance().clear(context);
		assertNull(MyPreferenceUtil.getWeixinUserLocal(context));
		assertNull(MyPreferenceUtil.getWeixinUserNameLocal(context));
		assertSame(SYWUser.Instance(), LoginUserManager.getLogingUser());
		SYWUser.Instance().clear(context);
		assertNull(MyPreferenceUtil.getSYWUserLocal(context));
		assertFalse(LoginUserManager.isLogin());
	}

	@Test
	public void rulesAreReadWithTheWebToken() {
		String plain = "vip_picture,vip_video_watermark";
		// The same token encrypts and decrypts the rules.
		String rules = SecurityUtil.encrypt(plain, "token-1");
		assertNotEquals(plain, rules);
		assertEquals(plain, SecurityUtil.decrypt(rules, "token-1"));
		assertTrue(RulesAccessManager.hasVipVideoWatermark(SecurityUtil.decrypt(rules, "token-1")));
		// Decrypting with another token does not yield a rules string granting the video
		// watermark.
		assertFalse(RulesAccessManager.hasVipVideoWatermark(SecurityUtil.decrypt(rules, "token-2")));
		// Correctly decrypted rules that lack vip_video_watermark still grant nothing.
		assertFalse(RulesAccessManager.hasVipVideoWatermark(SecurityUtil.decrypt(SecurityUtil.encrypt("vip_picture", "t"), "t")));
	}
}
