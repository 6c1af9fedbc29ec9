package com.telsabex.videoclip.store;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.moutian.manager.CoverImageManager;
import com.moutian.model.SYWUser;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.activity.StickActivity;
import com.telsabex.videoclip.activity.StickDetailActivity;
import com.telsabex.videoclip.host.DeviceMedia;
import com.telsabex.videoclip.ui.view.store.ClassifyContentView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The sticker and template store jobs, from their screens, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class StickTemplateTest {

	@Before
	public void start() {
		StubServer.start();
		DeviceMedia.install();
	}

	@After
	public void logout() {
		SYWUser.Instance().clear(RuntimeEnvironment.getApplication());
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			Thread.sleep(25);
		}
		fail("timed out");
	}

	static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
		}
		return found;
	}

	/** The picture kept at the returned path, decrypted as the watermark screens read it. */
	static Bitmap returnedStick(Activity a) {
		Intent result = shadowOf(a).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		String path = result.getStringExtra("bitmapPath");
		assertEquals(new File(CoverImageManager.ImageTempPath, CoverImageManager.saveStickName).getPath(), path);
		return CoverImageManager.getStickEncrypt(path);
	}

	private StickActivity openStickStore() throws Exception {
		final StickActivity a = Robolectric.buildActivity(StickActivity.class).setup().get();
		waitFor(() -> {
			List<ClassifyContentView> sections = find(a.getWindow().getDecorView(), ClassifyContentView.class);
			return sections.size() == 2 && sections.get(0).getGridView().getAdapter() != null
					&& sections.get(0).getGridView().getAdapter().getCount() == 6;
		});
		return a;
	}

	@Test
	public void pickAFreeStickAndGetItsPathBack() throws Exception {
		final StickActivity a = openStickStore();
		ViewPager pager = a.findViewById(R.id.viewPager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("原创", pager.getAdapter().getPageTitle(0));
		GridView grid = find(a.getWindow().getDecorView(), ClassifyContentView.class).get(0).getGridView();
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitFor(a::isFinishing);
		Bitmap stick = returnedStick(a);
		assertEquals(200, stick.getWidth());
		assertEquals(Color.rgb(0xe5, 0x39, 0x35), stick.getPixel(100, 100));// the red circle, stick 1
	}

	@Test
	public void moreOpensTheWholeClassAndItsPickComesBack() throws Exception {
		final StickActivity a = openStickStore();
		ClassifyContentView section = find(a.getWindow().getDecorView(), ClassifyContentView.class).get(0);
		section.findViewById(R.id.classify_more).performClick();
		Intent more = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(21, more.getIntExtra("CLASS_ID", 0));
		final StickDetailActivity detail = Robolectric.buildActivity(StickDetailActivity.class, more).setup().get();
		final GridView grid = detail.findViewById(R.id.getStickDetailGridView);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(8, grid.getAdapter().getCount());// all of class 21; its section showed the first 6
		grid.performItemClick(null, 7, 7);
		waitFor(detail::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		shadowOf(a).receiveResult(more, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		assertTrue(a.isFinishing());
		assertEquals(Color.rgb(0x43, 0xa0, 0x47), returnedStick(a).getPixel(100, 150));// stick 8: the green triangle
	}

	@Test
	public void vipSticksStopAtTheLoginAndVipGate() throws Exception {
		final StickActivity a = openStickStore();
		ViewPager pager = a.findViewById(R.id.viewPager);
		pager.setCurrentItem(1);
		final GridView grid = a.findViewById(R.id.navigator_grid);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(2, grid.getAdapter().getCount());
		grid.performItemClick(null, 0, 0);
		assertEquals(a.getString(R.string.need_to_login), ShadowToast.getTextOfLatestToast());
		SYWUser user = SYWUser.Instance().setWebToken("t").setGroupId(8).setEndTime((int) (System.currentTimeMillis() / 1000) + 3600);
		grid.performItemClick(null, 0, 0);
		assertEquals(a.getString(R.string.need_to_vip), ShadowToast.getTextOfLatestToast());
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		user.setGroupId(9);// as the server gives a paid member
		grid.performItemClick(null, 1, 1);
		waitFor(a::isFinishing);
		assertNotNull(returnedStick(a));
	}
}
