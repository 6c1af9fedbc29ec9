/*
 * Drives MainTabActivity under Robolectric against the stub server and the installed device media.
 * It checks four things: each home entry asks for its permission before it starts its screen; the
 * home lists page, refresh and open the player or the preview; the me page lists, shares and
 * deletes saved works; and settings opens its links and signs out. Screens are followed through
 * the application shadow's queue of started intents, where each read takes one intent off the
 * queue. A screen is then built from the intent taken. Rows are found by adapter position, and on
 * the home lists that position counts a refresh header at 0.
 */
package com.telsabex.videoclip;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import com.moutian.manager.LoginUserManager;
import com.moutian.model.SYWUser;
import com.moutian.utils.MyPreferenceUtil;
import com.telsabex.douka.VideoPlayActivity;
import com.telsabex.douka.model.Video;
import com.telsabex.videoclip.activity.AboutAppActivity;
import com.telsabex.videoclip.activity.AboutLinkActivity;
import com.telsabex.videoclip.activity.AboutPrivacyActivity;
import com.telsabex.videoclip.activity.CameraActivity;
import com.telsabex.videoclip.activity.CropVideoActivity;
import com.telsabex.videoclip.activity.DouyinMainActivity;
import com.telsabex.videoclip.activity.FontManagerActivity;
import com.telsabex.videoclip.activity.ImgMainActivity;
import com.telsabex.videoclip.activity.InpaintActivity;
import com.telsabex.videoclip.activity.MainRepaintVideoActivity;
import com.telsabex.videoclip.activity.MainTabActivity;
import com.telsabex.videoclip.activity.MainYinQuanActivity;
import com.telsabex.videoclip.activity.PicturesPreviewActivity;
import com.telsabex.videoclip.activity.SettingActivity;
import com.telsabex.videoclip.activity.VideoMainActivity;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.host.DeviceMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static com.telsabex.videoclip.StartPathTest.answer;
import static com.telsabex.videoclip.StartPathTest.press;
import static com.telsabex.videoclip.StartPathTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's home and me pages, the hot source and the settings. */
@RunWith(RobolectricTestRunner.class)
public class MainPagesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The three runtime permissions the home entries ask for. Each loop pass denies all of them,
	 * so the entry has to request again, and later steps grant or deny them as a set.
	 */
	private static final String[] ALL = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

	/**
	 * Every test starts the stub server and installs the device media before it builds a screen.
	 * Only write storage is granted up front, and the tests deny or grant the full set themselves
	 * where it matters.
	 */
	@Before
	public void start() {
		StubServer.start();
		DeviceMedia.install();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Clears the signed-in user after each test, so the name and token that the settings test sets
	 * don't reach the next test's me page.
	 */
	@After
	public void logout() {
		SYWUser.Instance().clear(app);
	}

	private String nextScreen() {
		// Takes the oldest started intent off the application's queue, so back-to-back calls see
		// back-to-back starts. Null means nothing was started since the last read.
		Intent next = shadowOf(app).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	private static View row(RecyclerView list, int position) {
		// Throws when the row isn't laid out, because the view holder is then null. On the home
		// lists position 0 is the refresh header, so position 1 is the first item.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/**
	 * entries[i], codes[i] and screens[i] go together by index. With all permissions denied, a
	 * click must request with codes[i], and once answer grants it, screens[i] must be the next
	 * start. For example, the hot source button must ask with 105 and then open
	 * DouyinMainActivity.
	 */
	@Test
	public void eachHomeEntryAsksItsPermissionThenOpensItsScreen() throws Exception {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		int[] entries = {R.id.water_video_layout, R.id.repaint_video_layout, R.id.repaint_picture_layout, R.id.water_picture_layout,
				R.id.hot_source_button, R.id.tech_button, R.id.take_photo_button, R.id.quick_function_layout};
		int[] codes = {100, 101, 104, 103, 105, 106, 107, 110};
		Class<?>[] screens = {VideoMainActivity.class, MainRepaintVideoActivity.class, InpaintActivity.class, ImgMainActivity.class,
				DouyinMainActivity.class, MainYinQuanActivity.class, CameraActivity.class, CropVideoActivity.class};
		for (int i = 0; i < entries.length; i++) {
			shadowOf(app).denyPermissions(ALL);
			main.findViewById(entries[i]).performClick();
			assertEquals(codes[i], shadowOf(main).getLastRequestedPermission().requestCode);
			answer(main, true);
			assertEquals(screens[i].getName(), nextScreen());
		}
		// once granted, the entry opens at once; the hot source lists the server's creators
		shadowOf(app).grantPermissions(ALL);
		main.findViewById(R.id.hot_source_button).performClick();
		Intent hotIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(DouyinMainActivity.class.getName(), hotIntent.getComponent().getClassName());
		// The hot source screen is built from the very intent the click produced. Row 0 is already
		// a creator here, so this adapter adds no header: 6 is the creator count itself.
		Activity hot = Robolectric.buildActivity(DouyinMainActivity.class, hotIntent).setup().get();
		final RecyclerView creators = (RecyclerView) hot.findViewById(R.id.douka_list);
		waitFor(() -> creators.getAdapter().getItemCount() == 6);
		assertEquals("小鹿", ((TextView) row(creators, 0).findViewById(R.id.nickname)).getText().toString());

		// refused for good: a dialog leads to the app's settings page
		shadowOf(app).denyPermissions(ALL);
		main.findViewById(R.id.take_photo_button).performClick();
		// The refusal and the dialog press both come from StartPathTest's helpers. The check reads
		// only the intent's action, not which package it names.
		answer(main, false);
		press(Dialog.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	/** What the list's adapter tells its list, one entry per notification. */
	private static List<String> notices(RecyclerView.Adapter<?> items) {
		// The observer stays registered for the adapter's lifetime, and the returned list fills as
		// notifications arrive, so it must be made before the action it watches. Whole-list
		// changes, range changes and insertions are recorded; removals and moves are not.
		final List<String> seen = new ArrayList<String>();
		items.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			@Override
			public void onChanged() {
				seen.add("all");
			}

			@Override
			public void onItemRangeChanged(int start, int count) {
				seen.add("changed " + start + "+" + count);
			}

			@Override
			public void onItemRangeInserted(int start, int count) {
				seen.add("inserted " + start + "+" + count);
			}
		});
		return seen;
	}

	/** Scrolls to the end for the next page; its rows join the list only on the UI thread. */
	private static void loadMore(final RecyclerView list, RecyclerView.Adapter<?> items, final int first, int more) throws Exception {
		// items is the inner adapter and counts items only, while list.getAdapter() adds the
		// header and footer. With first 10 and more 3, the inner count is still 10 after the
		// sleep, the outer count must reach 10 + 3 + 2 = 15, and exactly one notice, inserted
		// 10+3, must have been sent.
		List<String> seen = notices(items);
		list.scrollBy(0, 10000);
		Thread.sleep(1000);// the page has come in meanwhile
		// Checked after the sleep on purpose: the page's data has arrived by now, but it must not
		// yet have been added off the UI thread.
		assertEquals(first, items.getItemCount());
		waitFor(() -> list.getAdapter().getItemCount() == first + more + 2);
		assertEquals(Arrays.asList("inserted " + first + "+" + more), seen);
	}

	/** A finger pulls the list down from its top and lets go; the list starts again with its first page. */
	private static void pullToRefresh(final RecyclerView list, final int first) throws Exception {
		// The top row must be laid out before the touch, so the drag starts with the list at its
		// top.
		list.scrollToPosition(0);
		waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
		long t = SystemClock.uptimeMillis();
		// Down at y 10, then fifteen moves from 110 to 1510 in steps of 100, then up at 1510: a
		// 1500 pixel drag. All events share one timestamp.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 110; y <= 1510; y += 100) list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 1510, 0));
		// A refresh drops the extra pages, so with first 10 the outer count falls back to 10 + 2 =
		// 12.
		waitFor(() -> list.getAdapter().getItemCount() == first + 2);
		assertEquals("下拉刷新", ((TextView) row(list, 0)).getText().toString());// the header has closed
	}

	@Test
	public void homeListsPageTheServersVideosAndOpenThePlayerAndThePreview() throws Exception {
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		final RecyclerView videos = (RecyclerView) main.findViewById(R.id.video_list);
		// the list's adapter counts a refresh header and a load-more footer around the items
		waitFor(() -> videos.getAdapter().getItemCount() == 12);
		assertEquals("海边日落", ((TextView) row(videos, 1).findViewById(R.id.description)).getText().toString());
		row(videos, 2).performClick();
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals("城市夜景", ((Video) play.getSerializableExtra("video_url")).getDescription());
		Activity player = Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get();
		assertEquals("http://douka.example/video/clip.mp4", shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString());
		View pager = main.findViewById(R.id.main_view_page);
		// The inner adapters are read by reflection from the pager view. Their notifications are
		// the ones loadMore records: the video list gains 3 items and the picture list 2.
		loadMore(videos, ReflectionHelpers.getField(pager, "mVideoAdapter"), 10, 3);
		// A second scroll past the last page must end with the no-more toast.
		videos.scrollBy(0, 10000);
		assertEquals("已没有更多了", ShadowToast.getTextOfLatestToast());
		pullToRefresh(videos, 10);


		// Switching to the picture source shows its list. The video list is left INVISIBLE, not
		// GONE.
		main.findViewById(R.id.picture_source_layout).performClick();
		final RecyclerView sticks = (RecyclerView) main.findViewById(R.id.picture_list);
		assertEquals(View.VISIBLE, sticks.getVisibility());
		assertEquals(View.INVISIBLE, videos.getVisibility());
		waitFor(() -> sticks.getAdapter().getItemCount() == 12);
		loadMore(sticks, ReflectionHelpers.getField(pager, "mStickAdapter"), 10, 2);
		pullToRefresh(sticks, 10);
		// Row 2 is the second picture. It must open the preview with its address first in
		// SELECT_LIST and SOURCE set, the flag that PictureScreensTest uses to enable saving.
		row(sticks, 2).performClick();
		Intent preview = shadowOf(app).getNextStartedActivity();
		assertEquals(PicturesPreviewActivity.class.getName(), preview.getComponent().getClassName());
		Bundle value = preview.getBundleExtra("VALUE");
		assertEquals("http://templates.example/app/stick/green_triangle.png", value.getStringArrayList("SELECT_LIST").get(0));
		assertTrue(value.getBoolean("SOURCE"));
	}

	/**
	 * Creates an empty file in the works folder with the given modification time in milliseconds.
	 * The me page puts b.mp4 at 2000000 before a.png at 1000000, which is why row 0 is the video.
	 */
	private static File work(String name, long modified) throws Exception {
		File file = new File(AllConstanceData.VideoPath, name);
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		file.setLastModified(modified);
		return file;
	}

	@Test
	public void mePageListsTheWorksSharesAndDeletesOne() throws Exception {
		File picture = work("a.png", 1000000);
		File video = work("b.mp4", 2000000);
		File cover = work("b", 2000000);
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		main.findViewById(R.id.tab_me).performClick();
		final GridView works = (GridView) main.findViewById(R.id.home_me_gridView);
		waitFor(() -> works.getAdapter() != null && works.getAdapter().getCount() == 2);
		// Logged out, the nickname field shows the sign-in prompt, and clicking the login area at
		// the end opens LoginUserActivity.
		assertEquals("微信一键登录", ((TextView) main.findViewById(R.id.me_nick_name)).getText().toString());
		View newest = works.getAdapter().getView(0, null, works);
		newest.findViewById(R.id.me_item_image).performClick();
		Intent preview = shadowOf(app).getNextStartedActivity();
		assertEquals(PicturesPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(video.getPath(), preview.getBundleExtra("VALUE").getStringArrayList("SELECT_LIST").get(0));

		newest.findViewById(R.id.me_item_share).performClick();
		Intent chooser = shadowOf(app).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("video/*", send.getType());
		works.getAdapter().getView(1, null, works).findViewById(R.id.me_item_share).performClick();
		send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());

		newest.findViewById(R.id.me_item_delete).performClick();
		waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(video.exists());
		assertFalse(cover.exists());
		assertTrue(picture.exists());
		assertEquals(1, works.getAdapter().getCount());

		main.findViewById(R.id.user_login_info_layout).performClick();
		assertEquals(LoginUserActivity.class.getName(), nextScreen());
	}

	@Test
	public void settingsOpenTheirPagesAndLogOut() throws Exception {
		// the state the server gives at sign-in (it refuses sign-in itself)
		SYWUser.Instance().setUserName("demo").setWebToken("t-demo");
		// The user is also written to preferences, so the later check that sign-out removes the
		// stored user has something to remove. Signed in, the me page shows the ID line and the
		// login area opens BuyVipActivity.
		MyPreferenceUtil.setSYWUserLocal(app, SYWUser.Instance().toString());
		ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
		MainTabActivity main = controller.get();
		main.findViewById(R.id.tab_me).performClick();
		assertEquals("ID:demo", ((TextView) main.findViewById(R.id.me_user_name)).getText().toString());
		main.findViewById(R.id.user_login_info_layout).performClick();
		assertEquals(BuyVipActivity.class.getName(), nextScreen());
		main.findViewById(R.id.me_setting).performClick();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals("作品保存路径：" + AllConstanceData.VideoPath, ((TextView) settings.findViewById(R.id.save_path)).getText().toString());

		// links[i] must open pages[i]. open_vip_layout opens BuyVipActivity while signed in; after
		// sign-out the same row toasts and opens LoginUserActivity instead.
		int[] links = {R.id.user_secret, R.id.user_privacy, R.id.open_vip_layout, R.id.open_font_layout, R.id.open_soft_layout, R.id.open_link_layout};
		Class<?>[] pages = {AboutPrivacyActivity.class, UserProtocolActivity.class, BuyVipActivity.class, FontManagerActivity.class,
				AboutAppActivity.class, AboutLinkActivity.class};
		for (int i = 0; i < links.length; i++) {
			settings.findViewById(links[i]).performClick();
			assertEquals(pages[i].getName(), nextScreen());
		}

		View loginLayout = settings.findViewById(R.id.user_login_layout);
		assertEquals(View.VISIBLE, loginLayout.getVisibility());
		// Sign-out must hide the login row, clear LoginUserManager's state and remove the stored
		// user.
		settings.findViewById(R.id.exit_login_setting).performClick();
		waitFor(() -> "退出登录成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.INVISIBLE, loginLayout.getVisibility());
		assertFalse(LoginUserManager.isLogin());
		assertNull(MyPreferenceUtil.getSYWUserLocal(app));
		settings.findViewById(R.id.open_vip_layout).performClick();
		assertEquals("先登录，再购买。", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginUserActivity.class.getName(), nextScreen());

		// Pausing and resuming the main screen makes its me page read the user again, and it now
		// shows the logged-out prompt.
		controller.pause().resume();
		assertEquals("微信一键登录", ((TextView) main.findViewById(R.id.me_nick_name)).getText().toString());
	}
}
