/*
 * Drives the video and picture mark-removal screens under Robolectric and checks each output file
 * pixel by pixel against its source. Inputs are built with the ffmpeg command line through
 * ProcessBuilder, and ffprobe and ImageIO read results back. The source files are registered in
 * the media store so the screens' pickers list them. Helpers feed touches and picker results to
 * the screens, then pump the main looper while worker threads finish. The video tests go through
 * open(), which only works after video() has stored a file, because the picker clicks its first
 * grid item.
 */
package com.telsabex.videoclip;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;
import com.moutian.utils.SecurityUtil;
import com.telsabex.videoclip.activity.FinishedWatermarkActivity;
import com.telsabex.videoclip.activity.InpaintActivity;
import com.telsabex.videoclip.activity.MainRepaintVideoActivity;
import com.telsabex.videoclip.activity.SelectOriginalPicturesActivity;
import com.telsabex.videoclip.adapter.SelectWatermarkPictureAdapter;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.host.DeviceMedia;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.view.PaintMatMaskDrawView;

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

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import vn.tungdx.mediapicker.activities.MediaPickerActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Removing a mark from a video (boxes blanked by ffmpeg) behind its free trial and the login/VIP/rules gate,
 * and from a picture (a painted mask repaired).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoveWatermarkTest {
	/**
	 * The application context backs the preference counters and the string resources that the
	 * assertions compare against.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void device() {
		DeviceMedia.install();
		new File(AllConstanceData.ImageTempPath).mkdirs();// as the main screen prepares the app's folders
		// Both users are cleared so no login carries over between tests; the gate test expects the
		// login message before it sets any user.
		WeixinUser.Instance().clear(app);
		SYWUser.Instance().clear(app);
	}

	/** A 3 s 160x120 test picture with sound and the given filter (the "mark"), in the media store. */
	static File video(String name, String filter) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
		f.getParentFile().mkdirs();
		// The filter is appended to the lavfi source graph, so ",drawbox=..." draws the mark on
		// every frame and "" leaves the plain pattern; 3 s at 10 fps gives 30 frames, and
		// -shortest ends the output with the 3 s sine track.
		run("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=3" + filter,
				"-f", "lavfi", "-i", "sine=duration=3", "-pix_fmt", "yuv420p", "-shortest", f.getPath());
		ContentValues row = new ContentValues();
		row.put(MediaStore.Video.Media.DATA, f.getPath());
		// DATE_MODIFIED is in seconds, matching the media store's convention.
		row.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
		return f;
	}

	static void run(String... cmd) throws Exception {
		// Any nonzero exit fails the test, and inheritIO sends ffmpeg's errors to the test output.
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	/** The frame shown at second t. */
	static BufferedImage frame(File video, double t) throws Exception {
		File png = File.createTempFile("frame", ".png");
		// Putting -ss before -i seeks the input, so a t of 1 gives "1.0" and the frame one second
		// in.
		run("ffmpeg", "-nostdin", "-v", "error", "-y", "-ss", "" + t, "-i", video.getPath(), "-frames:v", "1", png.getPath());
		return ImageIO.read(png);
	}

	/** Mean difference of the two pictures' channels over the box, inside it or (inside false) outside it. */
	static double difference(BufferedImage a, BufferedImage b, int x0, int y0, int x1, int y1, boolean inside) {
		double sum = 0;
		int n = 0;
		for (int x = 0; x < a.getWidth(); x++) {
			for (int y = 0; y < a.getHeight(); y++) {
				// Testing box membership against the inside flag lets one loop serve both regions;
				// the box is half-open, so 100..140 by 10..30 covers 40×20 = 800 pixels, and n
				// becomes 2400.
				if ((x >= x0 && x < x1 && y >= y0 && y < y1) == inside) {
					int p = a.getRGB(x, y), q = b.getRGB(x, y);
					// Shifts 0, 8 and 16 take blue, green and red and skip alpha, so the result is
					// a mean per channel in 0..255; if no pixel qualifies, n stays 0 and the
					// result is NaN, which fails both kinds of comparison.
					for (int s = 0; s < 24; s += 8) {
						sum += Math.abs((p >> s & 255) - (q >> s & 255));
					}
					n += 3;
				}
			}
		}
		return sum / n;
	}

	static void touch(View view, int action, float x, float y) {
		// Down and event times are 0 and coordinates are in the view's own pixels.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void drag(View view, float x0, float y0, float x1, float y1) {
		touch(view, MotionEvent.ACTION_DOWN, x0, y0);
		// A midpoint move gives the view a two-segment path rather than a jump from start to end.
		touch(view, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		touch(view, MotionEvent.ACTION_MOVE, x1, y1);
		touch(view, MotionEvent.ACTION_UP, x1, y1);
	}

	/** Picks the first video in the media picker the screen opened. */
	static void pick(Activity screen) {
		// Taking the started intent consumes it, and the picker is built from it so it sees the
		// same extras the screen sent.
		Intent open = shadowOf(screen).getNextStartedActivity();
		MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, open).setup().get();
		((GridView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
		// Hands the picker's result code and data back to the screen as the result of the original
		// request.
		shadowOf(screen).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Runs the main looper (and the worker threads) until the condition holds. */
	static void until(Callable<Boolean> done) throws Exception {
		boolean ok = false;
		// The condition is checked before each wait; there are up to 150 rounds of 100 ms of real
		// sleep for worker threads plus 100 ms of looper time, about 15 s in all, before the
		// assertion fails.
		for (int i = 0; i < 150 && !(ok = done.call()); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(ok);
	}

	/** One value ffprobe tells of the file's first video stream or its format, e.g. "stream=width". */
	static String probe(File file, String entry) throws Exception {
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", entry,
				"-of", "csv=p=0", file.getPath()).start();
		// With csv=p=0, ffprobe prints the bare value, such as a duration line, and only that
		// first line is read.
		return new java.util.Scanner(p.getInputStream()).nextLine().trim();
	}

	/** The videos made, newest first. */
	static List<File> outputs() {
		File[] files = new File(AllConstanceData.VideoPath).listFiles((dir, name) -> name.startsWith("VID_") && name.endsWith(".mp4"));
		// Reverse name order stands in for newest first, as the names are compared as text after
		// their common prefix.
		Arrays.sort(files, Collections.reverseOrder());
		return Arrays.asList(files);
	}

	/** The screen as the main screen opens it, given the video through its picker. */
	private MainRepaintVideoActivity open() {
		// Giving the window focus lets the screen finish its layout; the tests scale their touches
		// from the measured view sizes.
		MainRepaintVideoActivity screen = Robolectric.buildActivity(MainRepaintVideoActivity.class).setup().windowFocusChanged(true).get();
		// Lets the screen's startup posts run before the picker result arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		pick(screen);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));// the default box
		return screen;
	}

	@Test
	public void boxOverTheMarkIsBlankedDuringTheTrial() throws Exception {
		// The white mark covers x 100..140 and y 10..30 of the 160×120 frame.
		File source = video("my marked.mp4", ",drawbox=x=100:y=10:w=40:h=20:color=white:t=fill");
		File other = new File(source.getParentFile(), "mymarked.mp4");// another video, named as the picked one without its space
		// This file is 2 s long and has no sound, so its duration later shows whether the save
		// overwrote it.
		run("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=2", "-pix_fmt", "yuv420p", other.getPath());
		MainRepaintVideoActivity screen = open();
		View video = screen.findViewById(R.id.vv), cover = screen.findViewById(R.id.cover_paint);
		// These are the factors from video pixels to view pixels; for example, a 480×360 view
		// gives 3 for both.
		float sx = video.getWidth() / 160f, sy = video.getHeight() / 120f;
		screen.findViewById(R.id.cut).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.repaint_draw_layout).getVisibility());
		screen.findViewById(R.id.draw_clear).performClick();// the default box goes
		// In video pixels, the box runs from 95..145 by 5..35, enclosing the mark with a 5 px
		// margin, and it is drawn from the lower right corner toward the upper left.
		drag(cover, 145 * sx, 35 * sy, 95 * sx, 5 * sy);// drawn from its lower right corner
		screen.findViewById(R.id.saveButton).performClick();
		// The trial counter has already risen when the click returns, before the background work
		// is done.
		assertEquals(1, KuaiquConfig.getRepaintVideoSaveCount(app));
		until(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(FinishedWatermarkActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals("恭喜!去水印处理成功!", ShadowToast.getTextOfLatestToast());
		File out = outputs().get(0);
		BufferedImage before = frame(source, 1), after = frame(out, 1);
		// Pure white against the test pattern must differ by more than 60 per channel on average.
		assertTrue(difference(before, after, 100, 10, 140, 30, true) > 60);// the white mark is gone
		// The outer box, 93..147 by 3..37, leaves slack around the drawn box for the blanking
		// edge.
		assertTrue(difference(before, after, 93, 3, 147, 37, false) < 4);// the rest stays
		assertTrue(new File(out.getPath().replace(".mp4", "")).exists());// its picture for the finished works
		// Removing the mark must keep the 3 s length to within 0.1 s.
		assertEquals(3.0, Double.parseDouble(probe(out, "format=duration")), 0.1);
		assertTrue(source.exists());
		// The similarly named file still lasts 2 s, so the output never replaced it.
		assertEquals(2.0, Double.parseDouble(probe(other, "format=duration")), 0.1);// the other video is kept
	}

	/** Three free saves; then login, VIP and the video-watermark right are asked for, in that order. */
	@Test
	public void afterTheTrialTheSaveStopsAtTheLoginVipAndRulesGates() throws Exception {
		// An empty filter means no mark, since only the gating is under test here.
		video("marked.mp4", "");
		MainRepaintVideoActivity screen = open();
		for (int i = 1; i <= 3; i++) {
			screen.findViewById(R.id.saveButton).performClick();
			assertEquals(i, KuaiquConfig.getRepaintVideoSaveCount(app));
			// getNextStartedActivity consumes each start, so the next round waits for a fresh one.
			until(() -> shadowOf(screen).getNextStartedActivity() != null);
		}
		// Remembers how many outputs exist before the gated saves, so a gated save that writes
		// anyway would show up.
		int made = outputs().size();
		screen.findViewById(R.id.saveButton).performClick();
		assertEquals(app.getString(R.string.need_to_login), ShadowToast.getTextOfLatestToast());
		// A token with group 1 counts as logged in but not as VIP.
		SYWUser.Instance().setWebToken("t").setGroupId(1);
		screen.findViewById(R.id.saveButton).performClick();
		assertEquals(app.getString(R.string.need_to_vip), ShadowToast.getTextOfLatestToast());
		// Group 9 with an end time one hour ahead passes the VIP check; the rules are encrypted
		// with the token "t" and list only vip_picture.
		SYWUser.Instance().setGroupId(9).setEndTime((int) (System.currentTimeMillis() / 1000) + 3600)
				.setRules(SecurityUtil.encrypt("vip_picture", "t"));
		screen.findViewById(R.id.saveButton).performClick();
		assertEquals(app.getString(R.string.need_to_vip_rules), ShadowToast.getTextOfLatestToast());
		// Gives any job that started despite the refusal time to write a file before the count is
		// checked.
		Thread.sleep(500);
		assertEquals(made, outputs().size());
		SYWUser.Instance().setRules(SecurityUtil.encrypt("vip_picture,vip_video_watermark", "t"));
		screen.findViewById(R.id.saveButton).performClick();
		until(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(made + 1, outputs().size());
		// The paid save leaves the trial counter at 3.
		assertEquals(3, KuaiquConfig.getRepaintVideoSaveCount(app));
	}

	@Test
	public void paintedMaskOnAPictureIsRepairedAndSaved() throws Exception {
		// a colour gradient with a white box as the mark
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/mark.png");
		picture.getParentFile().mkdirs();
		// The geq expression makes red rise with X, blue fall with X and green stay at 128 over
		// 320×240 pixels, and the white mark covers 200..280 by 20..50.
		run("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "color=s=320x240,format=rgb24,geq=r='X*255/W':g=128:b='255-X*255/W',"
				+ "drawbox=x=200:y=20:w=80:h=30:color=white:t=fill", "-frames:v", "1", picture.getPath());
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, picture.getPath());
		row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		row.put(MediaStore.Images.Media.DATE_MODIFIED, 1000);
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		// opened with the app on another picture (its name has a space), then the album's one is picked
		File opened = PictureScreensTest.picture("DCIM/Camera", "other shot.png", 160, 120, 0x808080, 500);
		PictureScreensTest.scan();
		InpaintActivity screen = Robolectric.buildActivity(InpaintActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(opened)))
				.setup().windowFocusChanged(true).get();
		assertEquals(160, ((Bitmap) ReflectionHelpers.getField(screen.findViewById(R.id.paintMat), "mBackgroundBitmap")).getWidth());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_back).performClick();// the first openings' hint
		screen.findViewById(R.id.select_picture_inpaint).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivity();
		SelectOriginalPicturesActivity picker = Robolectric.buildActivity(SelectOriginalPicturesActivity.class, pick).setup().get();
		GridView grid = picker.findViewById(R.id.select_gridview);
		// The grid position is found by File equality in the adapter's list, so the album's order
		// does not matter.
		int at = ((SelectWatermarkPictureAdapter) grid.getAdapter()).getListData().indexOf(picture);
		grid.performItemClick(null, at, at);
		shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		screen.onWindowFocusChanged(true);// back from the album

		PaintMatMaskDrawView view = screen.findViewById(R.id.paintMat);
		// This is the fit scale and the centring offsets; for example, a 640×600 view gives zoom
		// min(2, 2.5) = 2, left 0 and top 60.
		float zoom = Math.min(view.getWidth() / 320f, view.getHeight() / 240f);
		float left = (view.getWidth() - 320 * zoom) / 2, top = (view.getHeight() - 240 * zoom) / 2;
		screen.findViewById(R.id.penSize).performClick();
		((android.widget.SeekBar) screen.findViewById(R.id.pensize_seekbar)).setProgress((int) (40 * zoom));
		screen.findViewById(R.id.sure).performClick();
		// Pressing the button before any stroke only gives this toast.
		assertEquals("请先涂鸦标识需要修复的位置", ShadowToast.getTextOfLatestToast());
		// A stroke along y = 35 from x 195 to 285 with a 40 px pen covers y 15..55, which encloses
		// the mark.
		drag(view, left + 195 * zoom, top + 35 * zoom, left + 285 * zoom, top + 35 * zoom);// over the mark
		screen.findViewById(R.id.sure).performClick();
		screen.onWindowFocusChanged(false);// a dialog over it and closed
		screen.onWindowFocusChanged(true);
		screen.findViewById(R.id.save_inpaint).performClick();
		assertEquals(1, KuaiquConfig.getInpaintSaveCount(app));
		until(() -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
		// Reverse order of the IMG_ digits picks the highest-numbered jpg.
		File[] saved = new File(AllConstanceData.PicturePath).listFiles((dir, name) -> name.matches("IMG_\\d+\\.jpg"));
		Arrays.sort(saved, Collections.reverseOrder());
		BufferedImage before = ImageIO.read(picture), after = ImageIO.read(saved[0]);
		assertEquals(320, after.getWidth());
		double error = 0;// from the gradient the mark hid
		for (int x = 200; x < 280; x++) {
			for (int y = 20; y < 50; y++) {
				int p = after.getRGB(x, y);
				// The expected colour uses the source's formula with integer division; for
				// example, at x = 200 the red is 159 and the blue 96.
				error += Math.abs((p >> 16 & 255) - x * 255 / 320) + Math.abs((p >> 8 & 255) - 128) + Math.abs((p & 255) - (255 - x * 255 / 320));
			}
		}
		// The mean error per channel over the 80×30 box, 7200 channel values in all, must stay
		// under 4.
		assertTrue(error / (80 * 30 * 3) < 4);
		// Outside 160..320 by 0..80, the picture must be unchanged apart from jpg loss.
		assertTrue(difference(before, after, 160, 0, 320, 80, false) < 3);// the rest stays
	}
}
