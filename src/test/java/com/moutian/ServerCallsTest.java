/*
 * Robolectric tests of the com.moutian network calls against StubServer, started once for the
 * whole class. Each test works on the shared user singletons, which are cleared after every test.
 * The tests check that each sign-in path is refused, that documents come in pages, and that an
 * order can be made and cancelled without making the user VIP. They also check that fixed hosts
 * are answered from files.
 */
package com.moutian;

import android.content.Context;

import com.moutian.goods.GoodsVip;
import com.moutian.http.MyHttpHelper;
import com.moutian.manager.LoginUserManager;
import com.moutian.manager.PostUnpayOrderManager;
import com.moutian.model.Document;
import com.moutian.model.DocumentFactory;
import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;
import com.moutian.utils.MyConstance;
import com.moutian.utils.SecurityUtil;

import net.sourceforge.simcpux.MD5;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import stubserver.StubServer;

import static org.junit.Assert.*;

/** The com.moutian server calls against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void server() {
		// @BeforeClass runs once before all tests, so every test shares this one server.
		StubServer.start();
	}

	@After
	public void logout() {
		WeixinUser.Instance().clear(context);
		SYWUser.Instance().clear(context);
	}

	@Test
	public void signInIsRefused() {
		// The password is encrypted with the MD5 digest of the user name as its key.
		SYWUser.Instance().setUserName("demo").setPassword(SecurityUtil.encrypt("pw", MD5.getMessageDigest("demo".getBytes())));
		// Each sign-in path returns false against the stub: password, code URL and WeChat token
		// check. No login is left behind afterwards.
		assertFalse(LoginUserManager.sywLogin(SYWUser.Instance()));
		assertFalse(LoginUserManager.firstGetUserInfo(MyConstance.WEB_ACCESS_URL + "code=c1&mt_id=" + MyConstance.MT_ID
				+ "&device=" + MyConstance.DEVICE + "&agent_tag="));
		assertFalse(LoginUserManager.isUserValid(WeixinUser.Instance().setOpenId("o").setAccess_token("a").setRefresh_token("r")));
		assertFalse(LoginUserManager.isLogin());
	}

	@Test
	public void documentsComePageByPage() {
		// A first page of 5 starts at id "1" and leaves documents remaining.
		ArrayList<Document> first = DocumentFactory.getFirstDocuments(context, "1", "5", false, false);
		assertEquals(5, first.size());
		assertEquals("1", first.get(0).getId());
		assertTrue(DocumentFactory.leftDocumentsTag() > 0);
		ArrayList<Document> next = DocumentFactory.getNextDocument(context);
		// The next call returns the last 2, ending at id "7", so the stub holds 7 documents and
		// none remain.
		assertEquals(2, next.size());
		assertEquals("7", next.get(1).getId());
		assertFalse(DocumentFactory.leftDocumentsTag() > 0);
		// Asking for the first page again gives 5 documents and marks documents as remaining once
		// more.
		assertEquals(5, DocumentFactory.getFirstDocuments(context, "1", "5", true, false).size());
		assertTrue(DocumentFactory.leftDocumentsTag() > 0);
	}

	@Test
	public void anOrderIsLeftUnpaid() throws Exception {
		// The stub lists 4 goods for class 1, and the fourth is used for the order.
		JSONArray goods = new JSONArray(MyHttpHelper.sendGet(MyConstance.GET_CLASS_DETAIL_GOODS, "class_id=1"));
		assertEquals(4, goods.length());
		JSONObject g = goods.getJSONObject(3);
		assertEquals(1, g.getInt("class_id"));
		GoodsVip vip = new GoodsVip(g.getInt("id"), g.getInt("class_id"), g.getInt("detail_id"), g.getString("name"),
				g.getInt("price"), g.getInt("group_id"), g.getInt("days"));
		SYWUser user = SYWUser.Instance().setUserName("demo").setWebToken("s");

		// The answer carries status 1, and order_id and pay_tag as strings that are parsed here.
		JSONObject order = new JSONObject(PostUnpayOrderManager.PostGoodsBySYW(vip, user, MyConstance.PAY_METHOD, MyConstance.PAY_TAG_ALIPAY));
		assertEquals(1, order.getInt("status"));
		assertTrue(Integer.parseInt(order.getString("order_id")) > 0);
		assertEquals(MyConstance.PAY_TAG_ALIPAY, Integer.parseInt(order.getString("pay_tag")));
		// The order is cancelled unpaid, so refreshing the user info does not report status 1 and
		// the user is not VIP.
		PostUnpayOrderManager.cancelPayOrder(Integer.parseInt(order.getString("order_id")), "s");
		JSONObject info = new JSONObject(LoginUserManager.updateUserInfo("demo", "s"));
		assertNotEquals(1, info.getInt("status"));
		assertFalse(LoginUserManager.isVIP());
	}

	@Test
	public void fixedHostsAreServedFromTheFilesBesideTheServer() throws Exception {
		String readme = MyHttpHelper.sendGet("http://fonts.example/README.txt", null);
		assertTrue(readme.startsWith("Files served for http://fonts.example/"));
		// A missing file on a fixed host comes back as an empty string rather than an error.
		assertEquals("", MyHttpHelper.sendGet("http://fonts.example/ttf/none.ttf", null));
	}
}
