/*
 * Robolectric tests for screens that draw over a picture (the app's `CoverActivity` and the kuaiqu
 * one) and for the kuaiqu pick, crop and cover hubs. `picked` answers a screen's gallery request
 * with the picture's media store Uri. `crop` runs the crop screen the test screen started, sets
 * its box by reflection and hands the result back. `saved` returns the single file a save added to
 * the save folder, compared against a snapshot from `saveFolder`. Tests build the screens with
 * Robolectric and pass results between them with `receiveResult`. They wait for background saves
 * with `PictureScreensTest.until`.
 */
package com.telsabex.videoclip;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.soundcloud.android.crop.CropImageActivity;
import com.telsabex.videoclip.activity.CoverActivity;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.host.DeviceMedia;

import com.welvevia.kuaiqu.ui.CoverCropActivity;
import com.welvevia.kuaiqu.ui.CropMainActivity;
import com.welvevia.kuaiqu.utils.KuaiquConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The draw-over-a-picture screens (two copies) and the kuaiqu pick/crop/cover/save screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoverScreensTest {
	/**
	 * The application whose shadow holds the latest popup window and whose content resolver holds
	 * the media store rows.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void device() {
		DeviceMedia.install();
		new File(AllConstanceData.ImageTempPath).mkdirs();// as the start screen prepares the app's folders
	}

	/** The gallery's answer: the picture's media store Uri. */
	Intent picked(Activity screen, File picture) {
		// Consumes the screen's started intent, which must be a content request, before answering
		// it.
		Intent pick = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// Looks up the picture's media store id by its file path. The picture must already have a
		// row.
		android.database.Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { "_id" }, "_data=?", new String[] { picture.getPath() }, null);
		row.moveToFirst();
		// The answer carries EXTERNAL_CONTENT_URI with the row id appended, as a gallery returns
		// it.
		Intent result = new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getString(0)));
		row.close();
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, result);
		return result;
	}

	/** Runs the crop screen that the screen started, with the box (in picture pixels) the user asked for. */
	void crop(Activity screen, RectF box) throws Exception {
		// Takes the crop request the screen started for a result; the same intent is used to build
		// the crop screen and to return its answer.
		Intent start = shadowOf(screen).getNextStartedActivityForResult().intent;
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, start).setup().get();
		// The crop rectangle can only be reached once the crop screen has created its crop view.
		PictureScreensTest.until(() -> ReflectionHelpers.getField(crop, "cropView") != null);
		((RectF) ReflectionHelpers.getField(ReflectionHelpers.getField(crop, "cropView"), "cropRect")).set(box);
		crop.findViewById(R.id.btn_done).performClick();
		PictureScreensTest.until(crop::isFinishing);
		// Passes on whatever code and data the crop screen finished with, success or error.
		shadowOf(screen).receiveResult(start, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	/** The one new file of the save folder (the app's root) after a save. */
	static Bitmap saved(File[] before) {
		// New files are those now present minus the snapshot. Exactly one must have appeared.
		java.util.List<File> now = new java.util.ArrayList<File>(java.util.Arrays.asList(new File(AllConstanceData.SavePath).listFiles()));
		now.removeAll(java.util.Arrays.asList(before));
		assertEquals(1, now.size());
		return BitmapFactory.decodeFile(now.get(0).getPath());
	}

	static File[] saveFolder() {
		File dir = new File(AllConstanceData.SavePath);
		// Creating the folder first keeps `listFiles` from returning null in the snapshot.
		dir.mkdirs();
		return dir.listFiles();
	}

	static void touch(View view, int action, float x, float y) {
		// Down time and event time are both 0; only the action and position matter here.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** Picks the line tool and the colour from the screen's popups and draws a line across the middle. */
	void drawBlueLine(Activity screen) {
		// Both the tool and the colour come from popups, so each button is clicked and then the
		// latest popup is searched.
		screen.findViewById(R.id.cover_style).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.line).performClick();
		screen.findViewById(R.id.pen_color).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.blue_button).performClick();
		View paint = screen.findViewById(R.id.cover_paint);
		float y = paint.getHeight() / 2f;
		// A horizontal line at half height, from x = 1 to the right edge, with one move in the
		// middle.
		touch(paint, MotionEvent.ACTION_DOWN, 1, y);
		touch(paint, MotionEvent.ACTION_MOVE, paint.getWidth() / 2f, y);
		touch(paint, MotionEvent.ACTION_UP, paint.getWidth() - 1, y);
	}

	@Test
	public void coverDrawsOnThePictureAndHandsItBack() throws Exception {
		File white = PictureScreensTest.picture("DCIM/Camera", "white.png", 200, 100, 0xffffff, 1000);
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class,
				new Intent(app, CoverActivity.class).putExtra("path", white.getPath())).setup().windowFocusChanged(true).get();
		drawBlueLine(cover);
		cover.findViewById(R.id.sure_cover).performClick();
		PictureScreensTest.until(cover::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(cover).getResultCode());
		// The edited picture's path comes back in a bundle under "DATA" and lies in the app's
		// temporary image folder.
		String path = shadowOf(cover).getResultIntent().getBundleExtra("DATA").getString("img_path");
		assertTrue(path.startsWith(AllConstanceData.ImageTempPathE));
		Bitmap drawn = BitmapFactory.decodeFile(path);
		assertEquals(200, drawn.getWidth());
		// On a 200x100 picture, (100, 50) lies on the middle line and (100, 10) lies away from it.
		// Forcing full alpha compares only the colour.
		assertEquals(Color.BLUE, drawn.getPixel(100, 50) | 0xff000000);
		assertEquals(Color.WHITE, drawn.getPixel(100, 10));

		// a picture whose name has no dot is saved as a JPEG; with no picture the save fails and says so
		File plain = new File(white.getParentFile(), "white");
		// A copy of the same picture with no extension in its name.
		java.nio.file.Files.copy(white.toPath(), plain.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		CoverActivity named = Robolectric.buildActivity(CoverActivity.class,
				new Intent(app, CoverActivity.class).putExtra("path", plain.getPath())).setup().windowFocusChanged(true).get();
		drawBlueLine(named);
		File[] before = saveFolder();
		named.findViewById(R.id.save_cover).performClick();
		// The save runs off the main thread, so the test waits for its toast instead of checking
		// right away.
		PictureScreensTest.until(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
		int line = saved(before).getPixel(100, 50);
		assertTrue(Color.blue(line) > 200 && Color.red(line) < 60);
		// A screen started with no "path" extra has no picture to save.
		CoverActivity none = Robolectric.buildActivity(CoverActivity.class).setup().windowFocusChanged(true).get();
		none.findViewById(R.id.save_cover).performClick();
		PictureScreensTest.until(() -> "保存失败！".equals(ShadowToast.getTextOfLatestToast()));
		// The latest dialog is closed after the failed save as well.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void cropScreenCutsThePickedPictureToTheBoxAndSavesIt() throws Exception {
		File red = PictureScreensTest.picture("DCIM/Camera", "red.png", 200, 100, 0xff0000, 1000);
		CropMainActivity screen = Robolectric.buildActivity(CropMainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));// the picker menu opens itself
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pictrue).performClick();
		picked(screen, red);
		// A box from (20, 10) to (140, 70) should give a 120x60 picture.
		crop(screen, new RectF(20, 10, 140, 70));
		File[] before = saveFolder();
		screen.findViewById(R.id.save_pictrue).performClick();
		assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());
		Bitmap cut = saved(before);
		assertEquals(120, cut.getWidth());
		assertEquals(60, cut.getHeight());
		// the free saves used up (shared with the picture repair), a save asks for a comment instead
		KuaiquConfig.setInpaintSaveCount(app, KuaiquConfig.MAX_SAVE_VIDEO_COUNT);
		before = saveFolder();
		screen.findViewById(R.id.save_pictrue).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// No file is added while the dialog is showing.
		assertEquals(before.length, saveFolder().length);
	}

	@Test
	public void coverCropHubCoversThePickedPictureAndSavesIt() throws Exception {
		File white = PictureScreensTest.picture("DCIM/Camera", "white.png", 200, 100, 0xffffff, 1000);
		CoverCropActivity hub = Robolectric.buildActivity(CoverCropActivity.class).setup().get();
		hub.findViewById(R.id.select_picture).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pictrue).performClick();
		picked(hub, white);
		hub.findViewById(R.id.cover).performClick();
		Intent start = shadowOf(hub).getNextStartedActivityForResult().intent;
		// The hub passes the picked picture's file path, not its content Uri, to the cover screen.
		assertEquals(white.getPath(), start.getStringExtra("path"));
		com.welvevia.kuaiqu.ui.CoverActivity cover = Robolectric.buildActivity(com.welvevia.kuaiqu.ui.CoverActivity.class, start)
				.setup().windowFocusChanged(true).get();
		drawBlueLine(cover);
		cover.findViewById(R.id.sure_cover).performClick();
		PictureScreensTest.until(cover::isFinishing);
		// Hands the drawn picture back to the hub, whose save then writes it.
		shadowOf(hub).receiveResult(start, shadowOf(cover).getResultCode(), shadowOf(cover).getResultIntent());
		File[] before = saveFolder();
		hub.findViewById(R.id.save_pictrue).performClick();
		assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());
		Bitmap covered = saved(before);
		assertEquals(Color.BLUE, covered.getPixel(100, 50) | 0xff000000);
		assertEquals(Color.WHITE, covered.getPixel(100, 10));
	}

	/** The media store, also scanning a file as a camera start with a file Uri asks it to (an app below API 30). */
	/** Cancels the camera that the screen's picker menu opens. */
	void cancelledShot(Activity screen) {
		// The camera entry of the picker popup starts an image capture, which is answered as
		// cancelled with no data.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.camera).performClick();
		Intent shot = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.IMAGE_CAPTURE", shot.getAction());
		shadowOf(screen).receiveResult(shot, Activity.RESULT_CANCELED, null);
	}

	@Test
	public void cropScreenKeepsItsPictureWhenAPickIsCancelledOrTheCropFails() throws Exception {
		File red = PictureScreensTest.picture("DCIM/Camera", "red.png", 200, 100, 0xff0000, 1000);
		CropMainActivity screen = Robolectric.buildActivity(CropMainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		// With only a cancelled shot, the screen has no picture, and a save shows a toast instead
		// of writing a file.
		cancelledShot(screen);
		screen.findViewById(R.id.save_pictrue).performClick();
		assertEquals("没有要保存的照片", ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.select_picture).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pictrue).performClick();
		picked(screen, red);
		crop(screen, new RectF(20, 10, 140, 70));
		// After a successful 120x60 crop, a cancelled gallery pick and a cancelled shot must not
		// replace the cropped picture.
		screen.findViewById(R.id.select_picture).performClick();// the gallery opened again and left
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pictrue).performClick();
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		screen.findViewById(R.id.select_picture).performClick();
		cancelledShot(screen);
		screen.findViewById(R.id.continue_picture).performClick();
		// the crop screen's answer when it cannot crop (android-crop's RESULT_ERROR with its error)
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, 404,
				new Intent().putExtra("error", new java.io.IOException("裁剪失败")));
		assertEquals("裁剪失败", ShadowToast.getTextOfLatestToast());
		File[] before = saveFolder();
		screen.findViewById(R.id.save_pictrue).performClick();
		assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(120, saved(before).getWidth());
	}

	@Test
	public void coverCropHubKeepsItsCropAfterABackOutAndCropsItAgain() throws Exception {
		DeviceMedia.install();
		File white = PictureScreensTest.picture("DCIM/Camera", "white.png", 200, 100, 0xffffff, 1000);
		CoverCropActivity hub = Robolectric.buildActivity(CoverCropActivity.class).setup().get();
		hub.findViewById(R.id.select_picture).performClick();
		// The hub starts with a cancelled shot, so a save finds nothing to write.
		cancelledShot(hub);
		hub.findViewById(R.id.save_pictrue).performClick();
		assertEquals("没有要保存的照片", ShadowToast.getTextOfLatestToast());

		hub.findViewById(R.id.select_picture).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.pictrue).performClick();
		picked(hub, white);
		hub.findViewById(R.id.crop).performClick();
		crop(hub, new RectF(20, 10, 140, 70));
		// The cover screen is opened and then left with RESULT_CANCELED; the hub keeps its earlier
		// 120-pixel crop.
		hub.findViewById(R.id.cover).performClick();// opened and left
		shadowOf(hub).receiveResult(shadowOf(hub).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		hub.findViewById(R.id.select_picture).performClick();
		cancelledShot(hub);
		File[] before = saveFolder();
		hub.findViewById(R.id.save_pictrue).performClick();
		assertEquals(120, saved(before).getWidth());

		// Cropping again starts from the current picture, and a box 60 wide gives a 60-pixel-wide
		// save.
		hub.findViewById(R.id.crop).performClick();
		crop(hub, new RectF(0, 0, 60, 30));
		before = saveFolder();
		hub.findViewById(R.id.save_pictrue).performClick();
		assertEquals("保存成功!", ShadowToast.getTextOfLatestToast());
		assertEquals(60, saved(before).getWidth());
	}

	@Test
	public void coverSaveWithoutAPathFailsAndADotlessPathSaves() throws Exception {
		// With no "path" extra the kuaiqu cover screen fails its save and closes the latest
		// dialog.
		com.welvevia.kuaiqu.ui.CoverActivity none = Robolectric.buildActivity(com.welvevia.kuaiqu.ui.CoverActivity.class)
				.setup().windowFocusChanged(true).get();
		none.findViewById(R.id.save_cover).performClick();
		PictureScreensTest.until(() -> "保存失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// A picture whose name has no extension saves at its full 200-pixel width without any
		// drawing.
		File plain = PictureScreensTest.picture("DCIM/Camera", "plain", 200, 100, 0xffffff, 1000);
		com.welvevia.kuaiqu.ui.CoverActivity cover = Robolectric.buildActivity(com.welvevia.kuaiqu.ui.CoverActivity.class,
				new Intent(app, com.welvevia.kuaiqu.ui.CoverActivity.class).putExtra("path", plain.getPath())).setup().windowFocusChanged(true).get();
		File[] before = saveFolder();
		cover.findViewById(R.id.save_cover).performClick();
		PictureScreensTest.until(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(200, saved(before).getWidth());
	}
}
