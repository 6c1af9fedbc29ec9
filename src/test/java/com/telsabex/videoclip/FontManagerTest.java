/*
 * Robolectric tests of the font manager screen. GetFontTTFSingleInstance builds a font list that
 * FontManagerActivity shows, and the row buttons download fonts through a bound DownloadService
 * fed by StubServer, then choose or drop a font through MyConfig's default typeface. A second path
 * imports a .ttf handed in by an ACTION_VIEW intent and checks that the delayed list rebuild shows
 * it, including when the screen is gone first. The second test calls MTTTFUtils' file checks and
 * copy directly. The singleton's font list, MyConfig preferences and the font folder carry state
 * from step to step, so the steps of a test rely on their order.
 */
package com.telsabex.videoclip;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.telsabex.videoclip.activity.FontManagerActivity;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.data.GetFontTTFSingleInstance;
import com.telsabex.videoclip.data.GetFontTTFSingleInstance.FontInfo;
import com.telsabex.videoclip.data.MTTTFUtils;
import com.telsabex.videoclip.download.DownloadService;
import com.telsabex.videoclip.utils.MyConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The font manager: download through the server replacement, import of an opened .ttf, choice; MTTTFUtils' checks. */
@RunWith(RobolectricTestRunner.class)
public class FontManagerTest {
	/**
	 * Gives each test a fresh folder, deleted afterwards; it holds the .ttf that is imported and
	 * the files of fontChecks.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();

	/** The download/use button of a row, as the list shows it. */
	private static Button button(FontManagerActivity activity, int position) {
		ListView list = activity.findViewById(R.id.font_typeface_setting);
		// A null convertView makes the adapter build a fresh row, so each call shows the button as
		// the row's current FontInfo state sets it, not a row view left over from earlier.
		return list.getAdapter().getView(position, null, list).findViewById(R.id.download_ttf);
	}

	@Test
	public void downloadsOneImportsAnotherAndChoosesIt() throws Exception {
		// The stub server has to be up before any download button is clicked.
		StubServer.start();
		Intent bind = new Intent(app, DownloadService.class);
		// Robolectric starts no real service on bind; this registers the binder of a created
		// DownloadService so the activity's bindService connects to it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, DownloadService.class),
				Robolectric.buildService(DownloadService.class).create().get().onBind(bind));
		// init fills the list before it is read; the test then watches isDownloading and the paths
		// on these FontInfo objects while the screen downloads.
		GetFontTTFSingleInstance.instance().init();
		List<FontInfo> fonts = GetFontTTFSingleInstance.instance().getFontArrayList();
		// Row 7 has a file on the stub server and row 0 has none, so the download of row 0 fails.
		int castro = 7, absent = 0;// the server replacement has a copy of Castro.ttf only
		assertEquals("http://fonts.example/ttf/Castro.ttf", fonts.get(castro).url);
		FontManagerActivity manager = Robolectric.buildActivity(FontManagerActivity.class).setup().get();
		// Runs the posted main-thread work so the buttons show their first state.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.download), button(manager, castro).getText());

		button(manager, castro).performClick();
		// Both downloads start before either ends, so one success and one failure run side by
		// side.
		button(manager, absent).performClick();
		assertEquals(app.getString(R.string.downloading), button(manager, castro).getText());
		assertFalse(button(manager, castro).isEnabled());
		// Downloads run off the main thread; this polls up to 100 times, 100 ms apart (about 10
		// s), idling the main looper each round so callbacks posted there run.
		for (int i = 0; i < 100 && (fonts.get(castro).isDownloading || fonts.get(absent).isDownloading); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		File downloaded = new File(fonts.get(castro).getFontAbsolutePath());
		// The file the stub serves is read from the stubs folder, relative to the working
		// directory.
		assertArrayEquals(Files.readAllBytes(new File("stubs/host/stubserver/hosts/fonts.example/ttf/Castro.ttf").toPath()),
				Files.readAllBytes(downloaded.toPath()));
		assertEquals(app.getString(R.string.unuse), button(manager, castro).getText());
		assertEquals(app.getString(R.string.download), button(manager, absent).getText());// failed: offered again
		assertFalse(new File(fonts.get(absent).getFontAbsolutePath()).exists());
		// A downloaded font that is not in use becomes the default typeface when its button is
		// clicked.
		button(manager, castro).performClick();
		assertEquals(downloaded.getPath(), MyConfig.getDefaultTypeface(app));
		assertEquals(app.getString(R.string.using), button(manager, castro).getText());

		// a .ttf opened with the app
		File ttf = tmp.newFile("Arbutus.ttf");
		Files.copy(getClass().getResourceAsStream("/fonts/ArbutusSlab-Regular.ttf"), ttf.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// The ACTION_VIEW file Uri makes the new screen copy the font into the font folder while
		// it is created.
		manager = Robolectric.buildActivity(FontManagerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(ttf))).setup().get();
		assertEquals("字体文件导入成功!", ShadowToast.getTextOfLatestToast());
		File imported = new File(AllConstanceData.FontTypeFacePath, "Arbutus.ttf");
		assertTrue(imported.isFile());
		// Moves the looper clock 2 s ahead so the delayed rebuild runs.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);// the list is rebuilt 1.5 s later
		ListView list = manager.findViewById(R.id.font_typeface_setting);
		// Scans back from the last row for the imported path; if the path is absent the scan stops
		// at 0, and the next assert fails.
		int row = list.getAdapter().getCount() - 1;
		while (row > 0 && !((FontInfo) list.getAdapter().getItem(row)).getFontAbsolutePath().equals(imported.getPath())) {
			row--;
		}
		assertTrue(row >= 12);// after the network fonts
		// An item click shows the row's path as a toast.
		list.performItemClick(null, row, row);
		assertEquals(imported.getPath(), ShadowToast.getTextOfLatestToast());
		assertEquals(app.getString(R.string.unuse), button(manager, row).getText());
		button(manager, row).performClick();
		assertEquals(imported.getPath(), MyConfig.getDefaultTypeface(app));
		assertEquals(app.getString(R.string.unuse), button(manager, castro).getText());
		// Clicking the font in use a second time drops it back to "/Default".
		button(manager, row).performClick();// chosen again: back to the default font
		assertEquals("/Default", MyConfig.getDefaultTypeface(app));

		// imported again, and the screen left and collected before the list is rebuilt
		assertTrue(imported.delete());
		// The screen is destroyed right after the import, before its 1.5 s rebuild is due.
		ActivityController<FontManagerActivity> left = Robolectric.buildActivity(FontManagerActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(ttf))).setup().pause().stop().destroy();
		((WeakReference<?>) ReflectionHelpers.getField(ReflectionHelpers.getField(left.get(), "mRefreshHandler"), "mActivity")).clear();
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertTrue(imported.isFile());
	}

	@Test
	public void fontChecks() throws Exception {
		// FontInfo is an inner class, so it needs the singleton as its outer instance; here it has
		// a null url and points at f.ttf in the temp folder.
		FontInfo font = GetFontTTFSingleInstance.instance().new FontInfo("F", null, tmp.getRoot().getPath(), "f.ttf");
		assertFalse(MTTTFUtils.checkTTFExistInLocal(font));
		File file = tmp.newFile("f.ttf");
		// A file of zero bytes does not count as present.
		assertFalse(MTTTFUtils.checkTTFExistInLocal(font));// empty: a broken download
		Files.write(file.toPath(), new byte[]{1, 2, 3});
		assertTrue(MTTTFUtils.checkTTFExistInLocal(font));

		assertFalse(MTTTFUtils.checkTTFisUsing(app, font));
		// An upper-cased copy of the path still counts as in use, so the comparison ignores case.
		MyConfig.setDefautWaterFontTypeface(app, file.getPath().toUpperCase());
		assertTrue(MTTTFUtils.checkTTFisUsing(app, font));

		String copy = tmp.getRoot() + "/sub/g.ttf";
		// The copy reports the 3 bytes written and creates the missing "sub" folder.
		assertEquals(3, MTTTFUtils.copyFile(file.getPath(), copy));
		assertEquals(3, new File(copy).length());
		// A missing source gives -1 and leaves no target file behind.
		assertEquals(-1, MTTTFUtils.copyFile(tmp.getRoot() + "/none.ttf", tmp.getRoot() + "/h.ttf"));
		assertFalse(new File(tmp.getRoot(), "h.ttf").exists());
	}
}
