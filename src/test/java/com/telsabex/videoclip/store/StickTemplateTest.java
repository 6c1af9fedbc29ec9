/*
 * Runs the sticker and template store screens end to end under Robolectric against StubServer,
 * which each test starts together with DeviceMedia and the template folder; each test ends by
 * clearing the logged-in user. Background workers post to the main looper, so waitFor repeatedly
 * idles that looper and polls a condition; find walks a view tree by type to reach sections and
 * grids, and returnedStick reads and decrypts the picture a sticker screen hands back. Because
 * Robolectric only records started activities, tests build the next screen from the captured
 * intent and pass its result back with receiveResult. The tests cover free, detailed and
 * members-only sticker picks, template picks, downloads and editing, class ordering, the
 * kept-template list and file encryption.
 */
package com.telsabex.videoclip.store;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.moutian.manager.CoverImageManager;
import com.moutian.manager.StickManager;
import com.moutian.model.SYWUser;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.activity.StickActivity;
import com.telsabex.videoclip.activity.StickDetailActivity;
import com.telsabex.videoclip.activity.TemplateActivity;
import com.telsabex.videoclip.activity.TemplateDetailActivity;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.download.DownloadService;
import com.telsabex.videoclip.download.DownloaderServiceConnection;
import com.telsabex.videoclip.template.CustomizeMainActivity;
import com.telsabex.videoclip.template.TemplateStoreActivity;
import com.telsabex.videoclip.template.database.AppContext;
import com.telsabex.videoclip.template.database.TemplateModel;
import android.net.Uri;
import org.robolectric.shadows.ShadowAlertDialog;
import com.telsabex.videoclip.template.view.CustomImgContainer;
import com.telsabex.videoclip.ui.view.store.TemplateContentView;
import com.moutian.goods.GoodsStaticTemplate;
import com.moutian.manager.TemplateManager;
import android.content.ComponentName;
import android.graphics.BitmapFactory;
import android.widget.TextView;
import com.telsabex.videoclip.host.DeviceMedia;
import com.telsabex.videoclip.ui.view.store.ClassifyContentView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
		new File(AllConstanceData.TemplatePath).mkdirs();// as the app's start makes it
	}

	@After
	public void logout() {
		// The user is a process-wide singleton; clearing it keeps the login and group set in one
		// test from reaching the next.
		SYWUser.Instance().clear(RuntimeEnvironment.getApplication());
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 400 rounds of 25 ms, about ten seconds of sleeping; each round idles the main
		// looper first, so results posted by workers are applied before the condition is checked.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			Thread.sleep(25);
		}
		fail("timed out");
	}

	static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Pre-order depth-first: the root comes first, then each child subtree in child order, so
		// index 0 is the first match in tree order.
		if (type.isInstance(root)) found.add(type.cast(root));
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
		}
		return found;
	}

	/** The picture kept at the returned path, decrypted as the watermark screens read it. */
	static Bitmap returnedStick(Activity a) {
		Intent result = shadowOf(a).getResultIntent();
		// Checks the result code before the path, which must be the fixed temp file;
		// getStickEncrypt returns null for a file not in its encrypted form, as the last test
		// shows.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		String path = result.getStringExtra("bitmapPath");
		assertEquals(new File(CoverImageManager.ImageTempPath, CoverImageManager.saveStickName).getPath(), path);
		return CoverImageManager.getStickEncrypt(path);
	}

	private StickActivity openStickStore() throws Exception {
		final StickActivity a = Robolectric.buildActivity(StickActivity.class).setup().get();
		// The store is ready once the overview shows two sections and the first section's grid
		// holds its 6 sticks.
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
		// the class bar: 形状 alone, then back to the overview before 形状's sticks have come
		AdapterView<?> classes = a.findViewById(R.id.second_class_list_view);
		// Position 1 of the class bar shows that class alone, as one section with 3 sticks.
		classes.performItemClick(null, 1, 1);
		waitFor(() -> {
			List<ClassifyContentView> shown = find(a.getWindow().getDecorView(), ClassifyContentView.class);
			return shown.size() == 1 && shown.get(0).getGridView().getAdapter() != null && shown.get(0).getGridView().getAdapter().getCount() == 3;
		});
		// Holding the StickManager class monitor on the test thread blocks the worker started by
		// the next click, so the click back to position 0 is handled first; the late class result
		// must then not replace the overview.
		synchronized (StickManager.class) {// the store's lock holds 形状's worker until the overview is back
			classes.performItemClick(null, 1, 1);
			classes.performItemClick(null, 0, 0);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Gives the released worker time to finish and post, then applies whatever it posted.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, find(a.getWindow().getDecorView(), ClassifyContentView.class).size());// the overview stays
		GridView grid = find(a.getWindow().getDecorView(), ClassifyContentView.class).get(0).getGridView();
		// Position 0 of the first overview grid; the store finishes once the picked stick is
		// saved.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		waitFor(a::isFinishing);
		Bitmap stick = returnedStick(a);
		// Stick 1 is 200 px wide and its centre pixel is the circle's red.
		assertEquals(200, stick.getWidth());
		assertEquals(Color.rgb(0xe5, 0x39, 0x35), stick.getPixel(100, 100));// the red circle, stick 1
	}

	@Test
	public void storePagesRebuiltByTheSystemUseTheNewScreen() throws Exception {
		final ActivityController<StickActivity> sticks = Robolectric.buildActivity(StickActivity.class).setup();
		waitFor(() -> !find(sticks.get().getWindow().getDecorView(), ClassifyContentView.class).isEmpty());
		sticks.recreate();// as after a rotation: the page comes back through its empty constructor
		// recreate() destroys the activity and builds a new one, and get() now returns the new
		// instance; the page in the layout must be bound to it, not to the destroyed one.
		assertSame(sticks.get(), ((ViewGroup) sticks.get().findViewById(R.id.stick_main_layout)).getChildAt(0).getContext());
		final ActivityController<TemplateActivity> templates = Robolectric.buildActivity(TemplateActivity.class).setup();
		waitFor(() -> !find(templates.get().getWindow().getDecorView(), TemplateContentView.class).isEmpty());
		templates.recreate();
		assertSame(templates.get(), ((ViewGroup) templates.get().findViewById(R.id.static_template_main_layout)).getChildAt(0).getContext());
	}

	@Test
	public void moreOpensTheWholeClassAndItsPickComesBack() throws Exception {
		final StickActivity a = openStickStore();
		ClassifyContentView section = find(a.getWindow().getDecorView(), ClassifyContentView.class).get(0);
		// More on the first section asks the detail screen of its class, id 21, for a result.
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
		// Hands the detail screen's result to the store, which then finishes with the chosen stick
		// at the usual path.
		shadowOf(a).receiveResult(more, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		assertTrue(a.isFinishing());
		assertEquals(Color.rgb(0x43, 0xa0, 0x47), returnedStick(a).getPixel(100, 150));// stick 8: the green triangle
	}

	@Test
	public void vipSticksStopAtTheLoginAndVipGate() throws Exception {
		final StickActivity a = openStickStore();
		ViewPager pager = a.findViewById(R.id.viewPager);
		// Page 1 holds the members-only grid of two sticks.
		pager.setCurrentItem(1);
		final GridView grid = a.findViewById(R.id.navigator_grid);
		waitFor(() -> grid.getAdapter() != null);
		assertEquals(2, grid.getAdapter().getCount());
		// With no web token set, the pick stops at the login toast.
		grid.performItemClick(null, 0, 0);
		assertEquals(a.getString(R.string.need_to_login), ShadowToast.getTextOfLatestToast());
		// Logged in with group 8 and a membership ending an hour from now; the pick still stops,
		// now at the VIP toast.
		SYWUser user = SYWUser.Instance().setWebToken("t").setGroupId(8).setEndTime((int) (System.currentTimeMillis() / 1000) + 3600);
		grid.performItemClick(null, 0, 0);
		assertEquals(a.getString(R.string.need_to_vip), ShadowToast.getTextOfLatestToast());
		// Lets any late work run, to show that the refused pick never finishes the screen.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		user.setGroupId(9);// as the server gives a paid member
		// With group 9 the pick goes through and the screen finishes with a picture.
		grid.performItemClick(null, 1, 1);
		waitFor(a::isFinishing);
		assertNotNull(returnedStick(a));
	}

	@Test
	public void pickAStaticTemplateAndGetItsCoverBack() throws Exception {
		final TemplateActivity a = Robolectric.buildActivity(TemplateActivity.class).setup().get();
		// Waits until the first section shows 4 cells and the second cell's picture has loaded, so
		// the click below reaches a ready cell.
		waitFor(() -> {
			List<TemplateContentView> sections = find(a.getWindow().getDecorView(), TemplateContentView.class);
			return sections.size() == 2 && sections.get(0).getGridView().getChildCount() == 4
					&& find(sections.get(0).getGridView().getChildAt(1), android.widget.ImageView.class).get(0).getDrawable() != null;
		});
		GridView grid = find(a.getWindow().getDecorView(), TemplateContentView.class).get(0).getGridView();
		assertEquals(4, grid.getAdapter().getCount());// the first 4 of the 5 in class 54
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The result is a plain image file, decoded directly without decryption; it is 96 px wide.
		Bitmap cover = BitmapFactory.decodeFile(shadowOf(a).getResultIntent().getStringExtra("bitmapPath"));
		assertEquals(96, cover.getWidth());
		assertEquals(Color.rgb(0x8e, 0x24, 0xaa), cover.getPixel(48, 32));// template 2's purple preview
	}

	@Test
	public void downloadATemplateAndFindItInTheStore() throws Exception {
		DownloadService service = Robolectric.setupService(DownloadService.class);
		Intent bind = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class);
		// Maps the bind intent to this service's binder, so the detail screen's bindService
		// reaches the running DownloadService.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), service.onBind(bind));
		Intent more = new Intent(RuntimeEnvironment.getApplication(), TemplateDetailActivity.class).putExtra("CLASS_ID", 54).putExtra("CLASS_NAME", "春节");
		org.robolectric.android.controller.ActivityController<TemplateDetailActivity> shown = Robolectric.buildActivity(TemplateDetailActivity.class, more).setup();
		final TemplateDetailActivity detail = shown.get();
		final GridView grid = detail.findViewById(R.id.getStickDetailGridView);
		// All 5 templates of class 54 are shown here, against 4 in the store section.
		waitFor(() -> grid.getChildCount() == 5);
		GoodsStaticTemplate fu = (GoodsStaticTemplate) grid.getAdapter().getItem(0);
		// Deleting the kept file makes the row's action a download rather than an edit.
		new File(fu.getStaticTemplateAbsolutePath()).delete();
		final TextView action = grid.getChildAt(0).findViewById(R.id.template_action);
		action.performClick();
		// The label switching marks the end of the download.
		waitFor(() -> action.getText().toString().equals("编辑"));
		// The kept file is the encrypted form: it decrypts to the template JSON while its raw
		// bytes do not contain the name, and the plain temporary download has been removed.
		String kept = TemplateManager.aesTemplateDecrypt(fu.getStaticTemplateAbsolutePath());
		assertTrue(kept.startsWith("{\"name\": \"福字\""));
		assertFalse(new String(java.nio.file.Files.readAllBytes(new File(fu.getStaticTemplateAbsolutePath()).toPath()), "UTF-8").contains("福字"));
		assertFalse(new File(TemplateManager.StaticTemplateTempPath, "福字" + TemplateManager.SaveFileExs).exists());// the plain download is gone

		action.performClick();// edit: the downloaded template opens in the editor
		// The editor is requested for a result, and the captured intent builds it directly.
		Intent edit = shadowOf(detail).getNextStartedActivityForResult().intent;
		CustomizeMainActivity editor = Robolectric.buildActivity(CustomizeMainActivity.class, edit).setup().get();
		CustomImgContainer canvas = editor.findViewById(R.id.template_container);
		// The template's text is rebuilt as the first view of the canvas.
		assertEquals("福字", ((TextView) canvas.getChildAt(0)).getText().toString());
		editor.findViewById(R.id.btnConfirm).performClick();
		assertTrue(editor.isFinishing());
		// Forwarding the editor's result makes the detail screen return the same bitmapPath.
		shadowOf(detail).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		assertEquals(shadowOf(editor).getResultIntent().getStringExtra("bitmapPath"), shadowOf(detail).getResultIntent().getStringExtra("bitmapPath"));
		shown.pause().stop().destroy();// closed, it lets go of the download service and its broadcasts
		// After destroy, this screen's download service connection is no longer bound and no
		// receiver registered with it remains.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(DownloaderServiceConnection.instance(detail)));
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			assertNotSame(detail, w.context);
		}

		TemplateStoreActivity store = Robolectric.buildActivity(TemplateStoreActivity.class).setup().get();
		GridView rows = store.findViewById(R.id.listTemplateView);
		// The downloaded template is appended as the last row of the kept-template store.
		TemplateModel last = (TemplateModel) rows.getAdapter().getItem(rows.getAdapter().getCount() - 1);
		assertEquals("福字", last.getTemplateName());
	}

	@Test
	public void detailScreensOfClassOneShowTheirList() throws Exception {
		Intent bind = new Intent(RuntimeEnvironment.getApplication(), DownloadService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class), Robolectric.setupService(DownloadService.class).onBind(bind));
		// Both detail screens load class 1, which has no entries, and must end with an empty
		// adapter and the spinner hidden.
		for (Class<? extends Activity> screen : java.util.Arrays.asList(StickDetailActivity.class, TemplateDetailActivity.class)) {
			Intent open = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("CLASS_ID", 1).putExtra("CLASS_NAME", "一");
			final Activity detail = Robolectric.buildActivity(screen, open).setup().get();
			final GridView grid = detail.findViewById(R.id.getStickDetailGridView);
			waitFor(() -> grid.getAdapter() != null);
			assertEquals(0, grid.getAdapter().getCount());// the server has nothing in class 1
			assertEquals(View.GONE, detail.findViewById(R.id.loading_stick_detail_progress).getVisibility());
		}
	}

	@Test
	public void templatePagesWorkInTheServersOrder() throws Exception {
		TemplateManager manager = TemplateManager.Instance(RuntimeEnvironment.getApplication());
		// classList is private, so reflection reaches the manager's own list and reorders it in
		// place.
		java.lang.reflect.Field all = TemplateManager.class.getDeclaredField("classList");
		all.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<com.moutian.goods.GoodsClass> classes = (List<com.moutian.goods.GoodsClass>) all.get(manager);
		for (int i = 0; i < classes.size(); i++) {
			if (classes.get(i).getId() == 53) classes.add(0, classes.remove(i));// as a server listing 简约 before 节日
		}
		// The finally block clears the manager so the reordered list does not carry into later
		// tests sharing the singleton.
		try {
			final TemplateActivity a = Robolectric.buildActivity(TemplateActivity.class).setup().get();
			final ViewPager pager = a.findViewById(R.id.viewPager);
			waitFor(() -> pager.getAdapter() != null);
			// The first page title follows the reordered list.
			assertEquals("简约", pager.getAdapter().getPageTitle(0));
			final GridView grid = a.findViewById(R.id.navigator_grid);
			// navigator_grid is looked up while the first page is current and shows that page's 2
			// templates.
			waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 2);
			pager.setCurrentItem(1);// the 节日 page
			shadowOf(Looper.getMainLooper()).idle();
			grid.performItemClick(grid.getChildAt(0), 0, 0);// a template of the first page, never selected
			waitFor(a::isFinishing);
			assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
			// Although the pager has moved on, the pick returns OK with a decodable cover.
			assertNotNull(BitmapFactory.decodeFile(shadowOf(a).getResultIntent().getStringExtra("bitmapPath")));
		} finally {
			manager.clearTemplateManager();
		}
	}

	/** One of "my templates" as the editor keeps it: a JSON file with a one-colour preview, and its row. */
	static TemplateModel keptTemplate(String name, int color) throws Exception {
		// A 40 x 30 preview filled with one colour, so any pixel shows that colour; (20, 15) is
		// its centre.
		Bitmap preview = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		preview.eraseColor(color);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		preview.compress(Bitmap.CompressFormat.PNG, 100, png);
		File json = new File(AllConstanceData.MODEL_PATH, name + ".json");
		json.getParentFile().mkdirs();
		// The preview is stored in the JSON as Base64 without line breaks, next to an empty views
		// array.
		java.nio.file.Files.write(json.toPath(), new org.json.JSONObject().put("name", name).put("views", new org.json.JSONArray())
				.put("preview", android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.NO_WRAP)).toString().getBytes("UTF-8"));
		TemplateModel model = new TemplateModel(name, json.getPath());
		// The database row is what the store lists; the JSON path it holds is where previews and
		// shares are read from.
		AppContext.getLiteOrm().save(model);
		return model;
	}

	@Test
	public void theStoreListsDeletesAndSharesItsRows() throws Exception {
		TemplateModel red = keptTemplate("红", Color.RED);
		TemplateModel blue = keptTemplate("蓝", Color.BLUE);
		// n counts every kept row, including any left by earlier tests; the test expects the two
		// new rows last, red at n - 2 and blue at n - 1.
		int n = AppContext.getLiteOrm().query(TemplateModel.class).size();
		final TemplateStoreActivity store = Robolectric.buildActivity(TemplateStoreActivity.class).setup().get();
		final GridView rows = store.findViewById(R.id.listTemplateView);
		TextView title = store.findViewById(R.id.input_title);
		assertEquals("我的模板(" + n + ")", title.getText().toString());
		final android.widget.ImageView redPreview = rows.getChildAt(n - 2).findViewById(R.id.background_img);
		// Previews load in the background, so the test waits for the red row's picture.
		waitFor(() -> redPreview.getDrawable() != null);
		assertEquals("红", ((TextView) rows.getChildAt(n - 2).findViewById(R.id.tv_name)).getText().toString());

		rows.getChildAt(n - 2).findViewById(R.id.share_template).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);// the picture
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);// to a WeChat friend
		assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
		ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
		// Registers the share target's activity with an ACTION_SEND filter for any MIME type, so
		// the package manager now resolves it.
		shadowOf(store.getPackageManager()).addActivityIfNotPresent(weChat);
		android.content.IntentFilter send = new android.content.IntentFilter(Intent.ACTION_SEND);
		send.addDataType("*/*");
		shadowOf(store.getPackageManager()).addIntentFilterForActivity(weChat, send);// WeChat installed
		rows.getChildAt(n - 2).findViewById(R.id.share_template).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The share goes straight to that component, carrying the preview as a file stream that
		// decodes back to red.
		Intent sent = shadowOf(store).getNextStartedActivity();
		assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent.getComponent().getClassName());
		Uri picture = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(Color.RED, BitmapFactory.decodeFile(picture.getPath()).getPixel(20, 15));
		rows.getChildAt(n - 2).findViewById(R.id.share_template).performClick();
		// Item 1 of the first menu shares the template's JSON file itself.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);// the template file
		assertEquals(red.getTemplatePath(), ((Uri) shadowOf(store).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		// Deleting the last (blue) row lowers the title count, the adapter count and the database
		// rows.
		rows.getChildAt(n - 1).findViewById(R.id.delete_template).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("我的模板(" + (n - 1) + ")", title.getText().toString());
		assertEquals(n - 1, rows.getAdapter().getCount());
		for (TemplateModel m : AppContext.getLiteOrm().query(TemplateModel.class)) assertNotEquals(blue.getId(), m.getId());

		assertFalse(((android.graphics.drawable.BitmapDrawable) redPreview.getDrawable()).getBitmap().isRecycled());// still shown
		rows.getChildAt(n - 2).findViewById(R.id.vg_item).performClick();// choose it
		assertTrue(store.isFinishing());
		Bitmap chosen = BitmapFactory.decodeFile(shadowOf(store).getResultIntent().getStringExtra("bitmapPath"));
		// The chosen template returns its preview as a file at bitmapPath.
		assertEquals(Color.RED, chosen.getPixel(20, 15));

		File bare = new File(AllConstanceData.MODEL_PATH, "空.json");// a kept template with no preview
		// JSON with only a name and no preview field.
		java.nio.file.Files.write(bare.toPath(), "{\"name\": \"空\"}".getBytes("UTF-8"));
		AppContext.getLiteOrm().save(new TemplateModel("空", bare.getPath()));
		TemplateStoreActivity again = Robolectric.buildActivity(TemplateStoreActivity.class).setup().get();
		GridView list = again.findViewById(R.id.listTemplateView);
		// The new row is the last child of the list.
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.vg_item).performClick();
		assertTrue(again.isFinishing());// chosen, it comes back with no picture
		assertNull(shadowOf(again).getResultIntent().getStringExtra("bitmapPath"));
	}

	@Test
	public void keptFilesAreEncryptedAndOnlyTheirOwnReadBack() throws Exception {
		File plain = new File(TemplateManager.StaticTemplateTempPath, "t.json");
		plain.getParentFile().mkdirs();
		java.nio.file.Files.write(plain.toPath(), "{\"name\":\"福\"}".getBytes("UTF-8"));
		File one = new File(TemplateManager.StaticTemplatePath, "1.st"), two = new File(TemplateManager.StaticTemplatePath, "2.st");
		TemplateManager.aesTemplateEncrypt(plain.getPath(), one.getPath());
		TemplateManager.aesTemplateEncrypt(plain.getPath(), two.getPath());
		// Encrypting the same input twice gives different bytes, yet both decrypt to the same
		// text.
		assertFalse(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(one.toPath()), java.nio.file.Files.readAllBytes(two.toPath())));
		assertEquals("{\"name\":\"福\"}", TemplateManager.aesTemplateDecrypt(one.getPath()));
		assertEquals("{\"name\":\"福\"}", TemplateManager.aesTemplateDecrypt(two.getPath()));
		// Plain JSON is rejected by both readers with null rather than returned unchanged.
		assertNull(TemplateManager.aesTemplateDecrypt(plain.getPath()));
		assertNull(CoverImageManager.getStickEncrypt(plain.getPath()));
		File none = new File(TemplateManager.StaticTemplatePath, "none.st");
		// Encrypting a file that does not exist leaves no output file behind.
		TemplateManager.aesTemplateEncrypt(new File(plain.getParent(), "missing").getPath(), none.getPath());
		assertFalse(none.exists());
	}
}
