/*
 * Drives the sign-in, user info, VIP purchase, agent, income and invite screens by their intents,
 * against the server replacement. The waitFor and toast helpers are package-visible so
 * AboutScreensTest can reuse them. The @After method clears both user singletons, so a sign-in
 * made by signedIn or by WeChat fields never carries into the next test. Server answers come back
 * on worker threads and reach the views through the main looper, which is why results are polled
 * with waitFor rather than read at once. WeChat's login and pay answers are fed in by calling
 * onResp directly on the entry screens.
 */
package com.telsabex.videoclip;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.moutian.manager.LoginUserManager;
import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;
import com.telsabex.videoclip.activity.BuyAgentActivity;
import com.telsabex.videoclip.activity.MoneyDetailActivity;
import com.telsabex.videoclip.activity.MoneyDetailAgentActivity;
import com.telsabex.videoclip.activity.PromoteCodeActivity;
import com.telsabex.videoclip.activity.PromoteCodesActivity;
import com.telsabex.videoclip.activity.PromoteUsersActivity;
import com.telsabex.videoclip.activity.VipUserActivity;
import com.telsabex.videoclip.ui.MineFragment;
import com.telsabex.videoclip.wxapi.WXEntryActivity;
import com.telsabex.videoclip.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The account, VIP, agent, income and invite screens, started by their intents, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	@After
	public void logout() {
		// Both users are cleared: the WeChat one and the system one can each make LoginUserManager
		// report a sign-in.
		WeixinUser.Instance().clear(context);
		SYWUser.Instance().clear(context);
	}

	/** Runs the main looper until the worker threads' answers have made done true. */
	static void waitFor(Callable<Boolean> done) throws Exception {
		// At most 500 rounds of idle plus a 20 ms sleep, about 10 seconds, before the final
		// assertion fails the test.
		for (int i = 0; i < 500 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.call());
	}

	static Callable<Boolean> toast(final String text) {
		// Stays false while no toast has been shown, since equals(null) is false.
		return () -> text.equals(ShadowToast.getTextOfLatestToast());
	}

	/** The state the server would give a system user at sign-in (test only: the server refuses it). */
	private static void signedIn() {
		SYWUser.Instance().setUserName("demo").setWebToken("t-demo");
	}

	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static String row(ListView list, int i, String key) {
		// Adapter items are maps; a missing key makes toString throw.
		return ((Map<?, ?>) list.getAdapter().getItem(i)).get(key).toString();
	}

	@Test
	public void weChatLoginStopsAtMissingWeChatAndTheServerRefusesItsCode() throws Exception {
		LoginUserActivity login = start(LoginUserActivity.class, null);
		// This toast comes from creating the screen alone, before any click.
		assertEquals("微信版本过低，请先升级微信再登录", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());// the form stays for a system login
		// The entry screen must be exported in the manifest so another app is able to start it.
		assertTrue(context.getPackageManager().getActivityInfo(new ComponentName(context, WXEntryActivity.class), 0).exported);

		WXEntryActivity entry = start(WXEntryActivity.class, null);
		assertTrue(entry.isFinishing());
		// WeChat's answer, as WeChat would send it (only a test can): the code goes to the server, which refuses it
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.code = "c1";
		resp.state = "carjob_wx_login";
		entry.onResp(resp);
		// A refusal leaves nobody signed in, starts no screen from the form, and still finishes
		// the form.
		waitFor(toast("授权登录失败!"));
		assertFalse(LoginUserManager.isLogin());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(login.isFinishing());
	}

	@Test
	public void systemLoginIsRefusedByTheServer() throws Exception {
		LoginUserActivity login = start(LoginUserActivity.class, null);
		((EditText) login.findViewById(R.id.username)).setText("demo");
		((EditText) login.findViewById(R.id.password)).setText("secret");
		login.findViewById(R.id.login).performClick();
		waitFor(toast("系统用户登录失败!"));
		assertFalse(LoginUserManager.isLogin());
	}

	@Test
	public void userInfoShowsTheWeChatUserAndLogsOut() throws Exception {
		UserInfoActivity none = start(UserInfoActivity.class, null);
		assertEquals("尚未登录,没有用户信息", ((TextView) none.findViewById(R.id.unlogin)).getText().toString());
		assertEquals(View.INVISIBLE, none.findViewById(R.id.loginout).getVisibility());

		// Sex "2" is shown as the label checked below, and group 9 gives the group label in red.
		WeixinUser.Instance().setNickName("小优").setSex("2").setCity("杭州");
		WeixinUser.Instance().setUserName("demo").setWebToken("t-wx").setGroupId(9);
		UserInfoActivity info = start(UserInfoActivity.class, new Intent(context, UserInfoActivity.class).putExtra("from", "wx_login"));
		assertEquals("小优", ((TextView) info.findViewById(R.id.name)).getText().toString());
		assertEquals("女", ((TextView) info.findViewById(R.id.sex)).getText().toString());
		TextView group = (TextView) info.findViewById(R.id.user_group);
		assertEquals("普通vip", group.getText().toString());
		assertEquals(Color.RED, group.getCurrentTextColor());
		// The bottom layout is hidden for a screen opened with from = wx_login.
		assertEquals(View.GONE, info.findViewById(R.id.bottom_layout).getVisibility());

		info.findViewById(R.id.loginout).performClick();
		waitFor(toast("退出登录成功!"));
		assertTrue(info.isFinishing());
		assertFalse(LoginUserManager.isLogin());
	}

	@Test
	public void oldWorksPageShowsTheSystemUserSignedIn() throws Exception {
		// A bare FragmentActivity hosts the fragment; commitNow attaches it at once, so its views
		// exist before updateUserInfo.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		MineFragment mine = new MineFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mine).commitNow();
		// The sign-in comes after the fragment is shown, so updateUserInfo must be called to pick
		// it up.
		signedIn();
		SYWUser.Instance().setGroupId(9);
		mine.updateUserInfo();
		assertEquals("demo", ((TextView) host.findViewById(R.id.username_btn)).getText().toString());
		assertEquals("demo", ((TextView) host.findViewById(R.id.nickname_btn)).getText().toString());
		assertEquals(R.drawable.vip, shadowOf(host.findViewById(R.id.icon_vip).getBackground()).getCreatedFromResId());
	}

	private static TextView price(Activity buy, int layout) {
		// The price label is the first child of each goods layout.
		return (TextView) ((LinearLayout) buy.findViewById(layout)).getChildAt(0);
	}

	@Test
	public void buyVipShowsTheServersPricesAndStopsBeforePayment() throws Exception {
		BuyVipActivity buy = start(BuyVipActivity.class, null);
		// the price labels take the goods' indexes 0, 2 and 3 as their ids
		final TextView first = price(buy, R.id.llayout_01);
		waitFor(() -> "¥15".equals(first.getText().toString()));
		assertEquals("¥68", price(buy, R.id.llayout_02).getText().toString());
		assertEquals("¥98", price(buy, R.id.llayout_03).getText().toString());

		// Before sign-in a tap shows the sign-in toast, but the tapped item is still marked
		// selected.
		first.performClick();
		assertEquals("请到登录再来购买VIP哟~！", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.vip_item_selected, shadowOf(((LinearLayout) buy.findViewById(R.id.llayout_01)).getBackground()).getCreatedFromResId());

		signedIn();
		price(buy, R.id.llayout_03).performClick();
		assertEquals("微信版本太低,不支持支付。", ShadowToast.getTextOfLatestToast());
		// Payment stops at the WeChat check, so no VIP state is granted and the screen stays open.
		assertFalse(LoginUserManager.isVIP());
		assertFalse(buy.isFinishing());
	}

	@Test
	public void buyAgentListsItsGoodsAndOpensTheVipUsers() throws Exception {
		signedIn();
		BuyAgentActivity agent = start(BuyAgentActivity.class, null);
		final LinearLayout goods = (LinearLayout) agent.findViewById(R.id.goods_layout);
		// The goods arrive from the server and are added as two child views.
		waitFor(() -> goods.getChildCount() == 2);
		Button item = (Button) goods.getChildAt(0);
		assertEquals("代理套餐", item.getText().toString());
		item.performClick();
		assertEquals("微信版本太低,不支持支付。", ShadowToast.getTextOfLatestToast());

		// a pay answer, as WeChat would send it (only a test can), reaches the buying screen
		WXPayEntryActivity pay = start(WXPayEntryActivity.class, null);
		pay.onResp(new BaseResp() {
			{
				// -2 is the WeChat SDK's user-cancelled code; together with the pay type it
				// produces the cancel toast below.
				errCode = -2;
			}

			public int getType() {
				return ConstantsAPI.COMMAND_PAY_BY_WX;
			}
		});
		assertEquals("购买代理订单被取消。", ShadowToast.getTextOfLatestToast());

		agent.findViewById(R.id.vip_list).performClick();
		Intent next = shadowOf(agent).getNextStartedActivity();
		assertEquals(VipUserActivity.class.getName(), next.getComponent().getClassName());
		// The list gets its adapter only once the answer arrives, so the null adapter is what
		// waitFor polls.
		final ListView users = (ListView) start(VipUserActivity.class, next).findViewById(R.id.vipUserListView);
		waitFor(() -> users.getAdapter() != null);
		assertEquals(1, users.getAdapter().getCount());
		assertEquals("小优", row(users, 0, "name"));
	}

	@Test
	public void incomeListsShowTheUsersRows() throws Exception {
		signedIn();
		final ListView coins = (ListView) start(MoneyDetailActivity.class, null).findViewById(R.id.vipUserListView);
		waitFor(() -> coins.getAdapter() != null);
		assertEquals(2, coins.getAdapter().getCount());
		// A null convertView makes the adapter inflate a new row, which lets its fields be read
		// without a layout pass.
		View first = coins.getAdapter().getView(0, null, coins);
		assertEquals("1", ((TextView) first.findViewById(R.id.make_money_number)).getText().toString());
		assertEquals("邀请奖励", ((TextView) first.findViewById(R.id.name)).getText().toString());

		MoneyDetailAgentActivity agent = start(MoneyDetailAgentActivity.class, null);
		// The title is set on creation, before any answer.
		assertEquals("代理收入明细（最新）", ((TextView) agent.findViewById(R.id.detail_title)).getText().toString());
		final ListView income = (ListView) agent.findViewById(R.id.vipUserListView);
		waitFor(() -> income.getAdapter() != null);
		assertEquals(1, income.getAdapter().getCount());
		View row = income.getAdapter().getView(0, null, income);
		assertEquals("29.8", ((TextView) row.findViewById(R.id.total_make_money)).getText().toString());
	}

	@Test
	public void promoteCodeLooksUpBindsAndListsTheInvites() throws Exception {
		PromoteCodeActivity promote = start(PromoteCodeActivity.class, null);
		// With the code field empty the click stops at a toast; nothing is sent.
		promote.findViewById(R.id.sure_promote).performClick();
		assertEquals("邀请码非空，请输入正确的邀请码.", ShadowToast.getTextOfLatestToast());

		signedIn();
		((EditText) promote.findViewById(R.id.input_code)).setText("A8K2Q7");
		promote.findViewById(R.id.sure_promote).performClick();
		final View decor = promote.getWindow().getDecorView();
		// The lookup answer adds an info view to the window, holding both user names.
		waitFor(() -> decor.findViewById(R.id.info) != null);
		TextView info = (TextView) decor.findViewById(R.id.info);
		assertEquals("系统用户名:demo \n微信用户名:小优", info.getText().toString());
		((View) info.getParent()).findViewById(R.id.sure_promote).performClick();
		waitFor(toast("邀请码提交成功"));

		promote.findViewById(R.id.promote_code).performClick();
		final ListView codes = (ListView) start(PromoteCodesActivity.class, shadowOf(promote).getNextStartedActivity()).findViewById(R.id.vipUserListView);
		promote.findViewById(R.id.promote_user).performClick();
		final ListView users = (ListView) start(PromoteUsersActivity.class, shadowOf(promote).getNextStartedActivity()).findViewById(R.id.vipUserListView);
		// Both lists load at once, each from its own started screen.
		waitFor(() -> codes.getAdapter() != null && users.getAdapter() != null);
		assertEquals("A8K2Q7", row(codes, 0, "name"));
		assertEquals(2, users.getAdapter().getCount());

		promote.findViewById(R.id.sure_promote).performLongClick();
		// A long click hides the invite layout; a new screen also starts with it hidden, so that
		// choice outlives the screen.
		assertEquals(View.GONE, start(PromoteCodeActivity.class, null).findViewById(R.id.promote_invite_layout).getVisibility());
	}
}
