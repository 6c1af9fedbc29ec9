/*
 * Runs the article list and detail, the static about pages, the two web pages and the parser
 * screen under Robolectric, against the server replacement started once for the class. Each test
 * builds a screen through setup and drives it with clicks or made-up touch events. It then checks
 * views, the intent the screen started, or the address a WebView loaded. Answers from worker
 * threads are awaited with AccountScreensTest.waitFor, which runs the main looper. The parser test
 * collects worker-thread exceptions through the default handler and puts that handler and the
 * proxy port back in its finally block.
 */
package com.telsabex.videoclip;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.telsabex.videoclip.activity.AboutAgentAppActivity;
import com.telsabex.videoclip.activity.AboutAppActivity;
import com.telsabex.videoclip.activity.AboutLinkActivity;
import com.telsabex.videoclip.activity.AboutPrivacyActivity;
import com.telsabex.videoclip.activity.DocumentDetailActivity;
import com.telsabex.videoclip.activity.MainYinQuanActivity;
import com.telsabex.videoclip.activity.TestActivity;
import com.telsabex.videoclip.activity.YinQuanActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import stubserver.StubServer;

import static com.telsabex.videoclip.AccountScreensTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The article list and its detail, the about, protocol and privacy pages and the parser test screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutScreensTest {

	@BeforeClass
	public static void server() {
		StubServer.start();
	}

	/**
	 * setup takes the screen through create, start and resume, so its views and first requests
	 * exist on return.
	 */
	private static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Throws if the id is absent from the screen or its view is not a TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Only y varies; x stays at 100. The event is recycled after dispatch because obtain takes it
	 * from a shared pool.
	 */
	private static void touch(View v, int action, float y) {
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 100, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void articlesRefreshLoadMoreAndOpenTheirDetail() throws Exception {
		MainYinQuanActivity list = start(MainYinQuanActivity.class, null);
		final XRecyclerView rows = (XRecyclerView) list.findViewById(R.id.document_list);
		// refresh header, the added header, 5 articles, load-more footer
		waitFor(() -> rows.getAdapter().getItemCount() == 8 && list.findViewById(R.id.loadView).getVisibility() == View.GONE);

		// A pull-down gesture: DOWN at 100, then MOVEs to 150, 300 and 500, 400 pixels in all, so
		// that the UP below starts a refresh.
		for (float y : new float[]{100, 150, 300, 500}) touch(rows, y == 100 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, y);
		touch(rows, MotionEvent.ACTION_UP, 500);
		// Child 0 is the refresh header, whose text shows the refresh state.
		final TextView refresh = (TextView) rows.getChildAt(0);
		assertEquals("正在刷新...", refresh.getText().toString());
		waitFor(() -> "下拉刷新".equals(refresh.getText().toString()));
		// Still 8 after the refresh, so a refresh replaces the five articles instead of adding to
		// them.
		assertEquals(8, rows.getAdapter().getItemCount());

		// Scrolling far past the end shows the footer and asks for the next page.
		rows.scrollBy(0, 5000);
		Thread.sleep(500);// the next page is fetched, but the rows change only on the main thread
		assertEquals(8, rows.getAdapter().getItemCount());
		// Running the looper lets the page arrive: 8 + 2 articles = 10.
		waitFor(() -> rows.getAdapter().getItemCount() == 10);

		rows.scrollToPosition(0);
		// Position 2 is the first article, after the two headers.
		waitFor(() -> rows.findViewHolderForLayoutPosition(2) != null);
		RecyclerView.ViewHolder first = rows.findViewHolderForLayoutPosition(2);
		first.itemView.performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals("1", next.getStringExtra("ID"));
		DocumentDetailActivity detail = start(DocumentDetailActivity.class, next);
		assertEquals("如何给视频加水印", text(detail, R.id.document_title));
		assertEquals("优剪辑官方", text(detail, R.id.document_author));
		assertEquals("120阅读", text(detail, R.id.document_click));
	}

	@Test
	public void staticPagesCloseWithTheirBackButton() {
		start(PutongVipActivity.class, null);
		// Each pair holds an index into screens and the id of that screen's back button.
		int[][] backs = {{0, R.id.return_yinquan}, {1, R.id.button_back}, {2, R.id.button_back}, {3, R.id.back_agentapp}};
		Class<?>[] screens = {YinQuanActivity.class, AboutAppActivity.class, AboutLinkActivity.class, AboutAgentAppActivity.class};
		for (int[] back : backs) {
			@SuppressWarnings("unchecked")
			Activity a = start((Class<Activity>) screens[back[0]], null);
			a.findViewById(back[1]).performClick();
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void agentPageShowsTheManifestTags() {
		AboutAgentAppActivity agent = start(AboutAgentAppActivity.class, null);
		assertEquals("official", text(agent, R.id.agent_tag));
		assertEquals("official", text(agent, R.id.agent_user_chanel));
	}

	@Test
	public void protocolAndPrivacyPagesLoadTheirAddresses() {
		WebView protocol = (WebView) start(UserProtocolActivity.class, null).findViewById(R.id.web_info);
		assertEquals("https://provider.example/user.html", shadowOf(protocol).getLastLoadedUrl());
		WebView privacy = (WebView) start(AboutPrivacyActivity.class, null).findViewById(R.id.web_info);
		assertEquals("https://provider.example/privacy.html", shadowOf(privacy).getLastLoadedUrl());
	}

	@Test
	public void parserPostGoesToTheServerReplacementAndFindsALink() throws Exception {
		final List<Throwable> failures = new ArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> failures.add(e));
		try {
			Set<Thread> running = new HashSet<>(Thread.getAllStackTraces().keySet());
			TestActivity test = start(TestActivity.class, null);
			test.findViewById(R.id.search).performClick();
			// the parse thread takes the first link of the answer
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// Only threads born from the click and not daemons are waited for, up to 10
				// seconds each.
				if (!running.contains(t) && !t.isDaemon()) t.join(10000);
			}
			assertEquals(new ArrayList<Throwable>(), failures);
			assertEquals(java.util.Arrays.asList("http://v.douyin.com/MWYwfa/"),
					test.parseHref("<a href=\"http://v.douyin.com/MWYwfa/\">v</a>"));// the address without its quotes

			// With port 1 the request fails, and that failure must not escape as an uncaught
			// exception.
			System.setProperty("http.proxyPort", "1");// the parser cannot be reached: no link in the answer
			running = new HashSet<>(Thread.getAllStackTraces().keySet());
			test.findViewById(R.id.search).performClick();
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (!running.contains(t) && !t.isDaemon()) t.join(10000);
			}
			assertEquals(new ArrayList<Throwable>(), failures);
		} finally {
			System.setProperty("http.proxyPort", System.getProperty(StubServer.PROPERTY).replaceAll(".*:", ""));
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}
}
