/*
 * Follows app start from the launcher screen: the privacy consent dialog, folder preparation after
 * storage permission, restoring a stored login, and arrival at the main screen. Each test starts
 * the stub server and device media, and afterwards clears both stored users. waitFor advances the
 * main looper in 100 ms steps with short real sleeps for background threads. press clicks a button
 * of the latest dialog and drains its posted click. answer replays the system's reply to the last
 * permission request.
 */
package com.telsabex.videoclip;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.moutian.manager.LoginUserManager;
import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;
import com.moutian.utils.MyPreferenceUtil;
import com.telsabex.videoclip.activity.AboutPrivacyActivity;
import com.telsabex.videoclip.activity.MainTabActivity;
import com.telsabex.videoclip.activity.SplashActivity;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.host.DeviceMedia;
import com.telsabex.videoclip.utils.MyConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start, from the launcher: privacy consent, preparation, login restore, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() {
		StubServer.start();
		DeviceMedia.install();
	}

	@After
	public void logout() {
		WeixinUser.Instance().clear(app);
		SYWUser.Instance().clear(app);
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// There are up to 400 rounds of 100 ms of looper time with 20 ms real sleeps, so delayed
		// posts and thread results both get to land before the test fails.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.call()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** The launcher's screen after its delayed switch: the main screen it started. */
	private Intent splashUntilMain(SplashActivity splash) throws Exception {
		waitFor(splash::isFinishing);
		// The splash starts the main screen through the application, so the start is read from the
		// application's shadow.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		return next;
	}

	/** Presses a button of the dialog shown last (its click arrives through the main looper). */
	static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The user's answer to the permission request the activity sent last (nothing else started since), as the system hands it back. */
	static void answer(Activity activity, boolean allow) {
		Intent asked = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
		String[] names = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		// A new int array holds 0, which is PERMISSION_GRANTED, so the allow branch only has to
		// grant the names in the shadow as well, while deny fills in PERMISSION_DENIED.
		int[] results = new int[names.length];
		if (allow) shadowOf(activity.getApplication()).grantPermissions(names);
		else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
		// The reply carries the same names and results the system would deliver to
		// onRequestPermissionsResult.
		shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
	}

	@Test
	public void firstRunAsksConsentThenPreparesAndShowsTheHomePage() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(consent.isShowing());
		Spanned text = (Spanned) ((TextView) consent.findViewById(R.id.txt_info)).getText();
		// The first span opens the user protocol and the second the privacy page, as the two
		// checks below show.
		ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
		links[0].onClick(null);
		assertEquals(UserProtocolActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		links[1].onClick(null);
		assertEquals(AboutPrivacyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		press(Dialog.BUTTON_POSITIVE);
		// Accepting stores "false" as the first-use flag and records version code 1.
		assertEquals("false", MyPreferenceUtil.getFirstUse(app));
		assertEquals(1, MyConfig.getNewVersionCode(app));
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, splashUntilMain(splash)).setup().get();

		// no storage yet: the main screen explains, asks (code 108) and prepares the folders once granted
		press(Dialog.BUTTON_POSITIVE);
		// The request must use the main screen's own code, which the comment above calls 108.
		assertEquals(MainTabActivity.SPLASH_REQUEST_CODE_MAIN_TAB, shadowOf(main).getLastRequestedPermission().requestCode);
		answer(main, true);
		assertTrue(new File(AllConstanceData.FontOfficialTypeFacePath).isDirectory());
		assertTrue(new File(AllConstanceData.TemplatePath + "/static").isDirectory());
		final RecyclerView videos = (RecyclerView) main.findViewById(R.id.video_list);
		// Waits for the home list to fill to 12 entries.
		waitFor(() -> videos.getAdapter().getItemCount() == 12);
	}

	@Test
	public void declineClosesAndAStoredConsentSkipsTheDialog() throws Exception {
		SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
		press(Dialog.BUTTON_NEGATIVE);
		assertTrue(first.isFinishing());
		// Declining stores nothing, so the next start asks again.
		assertNull(MyPreferenceUtil.getFirstUse(app));

		MyPreferenceUtil.setFirstUse(app, "false");
		// The reset drops the first dialog so that getLatestDialog shows whether the second start
		// opened one.
		ShadowDialog.reset();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		// with storage granted the splash prepares the folders itself
		assertTrue(new File(AllConstanceData.ImageTempPath).isDirectory());
		splashUntilMain(second);
	}

	@Test
	public void theStoredWeChatLoginComesFirstAndABrokenOneStillReachesMain() throws Exception {
		MyPreferenceUtil.setFirstUse(app, "false");
		// A stored account in group 1 with token t1, which is restored only when no WeChat login
		// is stored.
		MyPreferenceUtil.setSYWUserLocal(app, "{\"username\":\"demo\",\"web_token\":\"t1\",\"rules\":\"\",\"group_id\":1,"
				+ "\"from_time\":0,\"end_time\":0,\"mt_id\":\"videoclip\",\"agent_tag\":\"official\"}");
		MyPreferenceUtil.setWeixinUserLocal(app, "{\"openid\":\"o1\",\"access_token\":\"a\",\"refresh_token\":\"r\",\"expires_in\":7200}");
		splashUntilMain(Robolectric.buildActivity(SplashActivity.class).setup().get());
		// the server refuses the WeChat tokens, and the system account is not tried
		assertEquals("微信验证过期，请重新授权!", ShadowToast.getTextOfLatestToast());
		assertFalse(LoginUserManager.isLogin());

		// An unparseable WeChat record gives its own failure toast, and the start still reaches
		// the main screen.
		MyPreferenceUtil.setWeixinUserLocal(app, "not json");
		splashUntilMain(Robolectric.buildActivity(SplashActivity.class).setup().get());
		assertEquals("微信登录失败", ShadowToast.getTextOfLatestToast());

		// With no WeChat record, the stored account is restored and becomes the logged-in user.
		MyPreferenceUtil.setWeixinUserLocal(app, null);
		splashUntilMain(Robolectric.buildActivity(SplashActivity.class).setup().get());
		assertEquals("系统账号登录成功.", ShadowToast.getTextOfLatestToast());
		assertEquals("demo", LoginUserManager.getLogingUser().getUsername());
	}
}
