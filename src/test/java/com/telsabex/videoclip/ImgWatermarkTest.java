/*
 * Robolectric tests, drawing with native graphics, of the picture watermark screen
 * ImgMainActivity. Pictures are chosen through its album picker and a text, picture, GIF or video
 * mark is set. Save then turns each picture into a WaterMarkingCmd intent, which the test hands to
 * a WaterMarkingService it built itself, and checks the output files by their pixels or with the
 * ffmpeg and ffprobe tools. openOn must run first in most tests, since it sets up the service, its
 * bind and the shown screen that save, run and later steps use. Picture files and media scans come
 * from PictureScreensTest and DeviceMedia. The last test drives AnimatedGifEncoder directly and
 * reads its output back with ImageIO.
 */
package com.telsabex.videoclip;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telsabex.videoclip.activity.FinishedWatermarkActivity;
import com.telsabex.videoclip.activity.ImgMainActivity;
import com.telsabex.videoclip.activity.SelectOriginalPicturesActivity;
import com.telsabex.videoclip.activity.SelectWatermarkPictureActivity;
import com.telsabex.videoclip.activity.WaterMarkingService;
import com.telsabex.videoclip.activity.WaterMarkingTasksActivity;
import com.telsabex.videoclip.adapter.SelectWatermarkPictureAdapter;
import com.telsabex.videoclip.camera.view.AppQuitDialog;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.data.ImageFloder;
import com.telsabex.videoclip.host.DeviceMedia;
import com.telsabex.videoclip.manager.WaterMarkingCmd;
import com.telsabex.videoclip.ui.view.HorizontalListView;
import com.telsabex.videoclip.utils.MyConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;

import pl.droidsonroids.gif.AnimatedGifEncoder;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifWatermarkImageView;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The picture watermark screen's jobs and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImgWatermarkTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created in openOn; run hands jobs to it, so run works only after openOn.
	 */
	private ServiceController<WaterMarkingService> service;
	/**
	 * Start ids handed to the service, raised once per delivered intent so each startCommand gets
	 * a new id.
	 */
	private int delivered;
	/**
	 * Controller of the screen last opened by openOn, kept so a test can destroy it before opening
	 * it again.
	 */
	private ActivityController<ImgMainActivity> shown;

	/** The screen as the main screen opens it, then given the pictures through its album picker. */
	private ImgMainActivity openOn(File... pictures) throws Exception {
		// The screen writes into this temp folder, so it has to exist.
		new File(AllConstanceData.ImageTempPath).mkdirs();// as the main screen prepares the app's folders
		service = Robolectric.buildService(WaterMarkingService.class).create();
		Intent bind = new Intent(app, WaterMarkingService.class);
		// Registers the created service's binder so the screen's bindService reaches it, since
		// Robolectric starts no real service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, WaterMarkingService.class), service.get().onBind(bind));
		ActivityController<ImgMainActivity> first = Robolectric.buildActivity(ImgMainActivity.class).setup();
		ImgMainActivity empty = first.get();
		// The album button starts the picker; its intent is read back and used to build the picker
		// by hand.
		empty.findViewById(R.id.img_xiangce).performClick();
		SelectOriginalPicturesActivity picker = Robolectric.buildActivity(SelectOriginalPicturesActivity.class,
				shadowOf(empty).getNextStartedActivity()).setup().get();
		GridView grid = picker.findViewById(R.id.select_gridview);
		for (File f : pictures) {
			// Each picture is found by File equality in the adapter's data; the files must be in
			// the scanned media, or the index is -1.
			int at = ((SelectWatermarkPictureAdapter) grid.getAdapter()).getListData().indexOf(f);
			grid.performItemClick(null, at, at);
		}
		picker.findViewById(R.id.picture_sure).performClick();
		Intent again = shadowOf(picker).getNextStartedActivity();
		// The picker relaunches the screen with CLEAR_TOP; Robolectric clears nothing itself, so
		// the old screen is destroyed by hand.
		assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		first.pause().stop().destroy();// cleared by the new one
		// Window focus and 300 ms of looper time let work that waits on focus or a delay run
		// before the screen is used.
		shown = Robolectric.buildActivity(ImgMainActivity.class, again).setup().windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		return shown.get();
	}

	/** Presses save; the picture jobs it starts (expected of them). */
	private List<Intent> save(ImgMainActivity screen, int expected) throws Exception {
		// Save runs partly off the main thread, so the job intents are gathered over several
		// rounds.
		screen.findViewById(R.id.btn_save_share).performClick();
		List<Intent> jobs = new ArrayList<Intent>();
		// Up to 30 rounds of 100 ms; it stops as soon as the expected count is reached, and with 0
		// expected the loop never runs.
		for (int i = 0; i < 30 && jobs.size() < expected; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			// Drains every recorded service start; only intents with key_cmd are jobs, while binds
			// and other starts are skipped.
			for (Intent started; (started = shadowOf(screen).getNextStartedService()) != null; ) {
				if (started.hasExtra("key_cmd")) {
					jobs.add(started);
				}
			}
		}
		// A last 300 ms wait and idle let the save task's ending work run, such as its toast or
		// dialog.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();// the save task's end
		assertEquals(expected, jobs.size());
		return jobs;
	}

	/** Runs the jobs in the service, as the system hands them on; their outputs. */
	private List<File> run(List<Intent> jobs) {
		List<File> out = new ArrayList<File>();
		for (Intent job : jobs) {
			// Each intent goes to onStartCommand with a new start id; the output path is read from
			// the serialized command, not from the service.
			service.withIntent(job).startCommand(0, ++delivered);
			out.add(new File(((WaterMarkingCmd) job.getSerializableExtra("key_cmd")).getOutFilePath()));
		}
		return out;
	}

	/** The box {left, top, right, bottom} of the pixels away from the picture's colour. */
	private static int[] markBox(Bitmap b, int rgb) {
		// Starts as an empty box (left = width, top = height, right = bottom = -1), so right stays
		// -1 when no pixel differs.
		int[] box = { b.getWidth(), b.getHeight(), -1, -1 };
		for (int x = 0; x < b.getWidth(); x++) {
			for (int y = 0; y < b.getHeight(); y++) {
				int p = b.getPixel(x, y);
				// A pixel counts as marked when the channel differences add up to more than 90,
				// which leaves JPEG noise out; for 0x2040c0 (32, 64, 192), a pixel (40, 60, 200)
				// differs by 8 + 4 + 8 = 20 and is left out.
				if (Math.abs(Color.red(p) - (rgb >> 16 & 0xff)) + Math.abs(Color.green(p) - (rgb >> 8 & 0xff)) + Math.abs(Color.blue(p) - (rgb & 0xff)) > 90) {
					box[0] = Math.min(box[0], x);
					box[1] = Math.min(box[1], y);
					// Right and bottom are exclusive, so right minus left is the width in pixels.
					box[2] = Math.max(box[2], x + 1);
					box[3] = Math.max(box[3], y + 1);
				}
			}
		}
		return box;
	}

	private static void touch(View view, int action, float... xy) {
		// xy holds x, y pairs, one per pointer; the pointers get ids 0 to n-1 in that order.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0, meta and button state 0, precision 1 on both axes, and
		// device, edge flags, source and flags 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** A watermark picture chosen in the picker's folder popup (the picture screen's option 1). */
	private void chooseMark(ImgMainActivity screen, String folder, File mark) {
		screen.findViewById(R.id.img_shuiyin).performClick();
		// Item 1 of the mark dialog opens the picture picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(screen).getNextStartedActivity();
		SelectWatermarkPictureActivity picker = Robolectric.buildActivity(SelectWatermarkPictureActivity.class, pick).setup().get();
		picker.findViewById(R.id.all_pics_layout).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// While the folder popup shows, the picker dims its window to alpha 0.3, and choosing a
		// folder brings it back to 1.0.
		assertEquals(0.3f, picker.getWindow().getAttributes().alpha, 0.01);
		ListView folders = popup.getContentView().findViewById(R.id.id_list_dir);
		for (int i = 0; i < folders.getAdapter().getCount(); i++) {
			// Every folder with a matching name is clicked; the popup is expected to close after
			// the click.
			if (((ImageFloder) folders.getAdapter().getItem(i)).getName().equals(folder)) {
				folders.performItemClick(null, i, i);
			}
		}
		assertFalse(popup.isShowing());
		assertEquals(1.0f, picker.getWindow().getAttributes().alpha, 0.01);
		GridView grid = picker.findViewById(R.id.select_gridview);
		int at = ((SelectWatermarkPictureAdapter) grid.getAdapter()).getListData().indexOf(mark);
		grid.performItemClick(null, at, at);
		// Picking a picture finishes the picker, and its result is handed back to the screen by
		// hand, since Robolectric does not deliver it.
		assertTrue(picker.isFinishing());
		shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void twoPicturesGetTheTextMarkAndShowInTheFinishedWorks() throws Exception {
		DeviceMedia.install();
		File a = PictureScreensTest.picture("DCIM/Camera", "a.jpg", 800, 600, 0x2040c0, 1000);
		File b = PictureScreensTest.picture("DCIM/Camera", "b.jpg", 600, 800, 0x20c040, 2000);
		PictureScreensTest.scan();
		ImgMainActivity screen = openOn(a, b);
		// Two chosen pictures give two jobs; the default text mark is used.
		List<File> out = run(save(screen, 2));
		assertEquals("已保存到素材！", ShadowToast.getTextOfLatestToast());
		File[] sources = { a, b };
		int[] colours = { 0x2040c0, 0x20c040 };
		for (int i = 0; i < 2; i++) {
			assertTrue(out.get(i).getName().matches("IMG_\\d+\\.jpg"));
			Bitmap source = BitmapFactory.decodeFile(sources[i].getPath());
			Bitmap marked = BitmapFactory.decodeFile(out.get(i).getPath());
			assertEquals(source.getWidth(), marked.getWidth());
			int[] box = markBox(marked, colours[i]);
			// The source has no pixel away from its colour (right stays -1), so every marked pixel
			// in the output comes from the mark.
			assertEquals(-1, markBox(source, colours[i])[2]);
			assertTrue(box[2] - box[0] > 100 && box[3] - box[1] > 30);// the text, in the middle as placed
			// The text sits within 10 px of the centre, e.g. about x 400 and y 300 on the 800 x
			// 600 picture.
			assertEquals(source.getWidth() / 2, (box[0] + box[2]) / 2, 10);
			assertEquals(source.getHeight() / 2, (box[1] + box[3]) / 2, 10);
		}
		GridView works = Robolectric.buildActivity(FinishedWatermarkActivity.class).setup().get().findViewById(R.id.works_grid);
		List<Object> listed = new ArrayList<Object>();
		for (int i = 0; i < works.getAdapter().getCount(); i++) {
			listed.add(works.getAdapter().getItem(i));
		}
		// The finished works screen lists every output file.
		assertTrue(listed.containsAll(out));
		// the chosen pictures' row: a long press drops one, but not the "add" cell after them
		screen.findViewById(R.id.img_xiangce).performClick();
		HorizontalListView row = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.img_horizon_listview2);
		// The row has the two pictures and then the "add" cell, 3 items; a long press on the add
		// cell at 2 keeps all 3, and one on picture 0 leaves 2.
		row.getOnItemLongClickListener().onItemLongClick(row, null, 2, 2);
		assertEquals(3, row.getAdapter().getCount());
		row.getOnItemLongClickListener().onItemLongClick(row, null, 0, 0);
		assertEquals(2, row.getAdapter().getCount());
		// With one picture left, position 1 is now the add cell, and clicking it opens the picker
		// again.
		row.performItemClick(null, 1, 1);
		assertEquals(SelectOriginalPicturesActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/** The chosen mark, moved and pinched, lands on each picture (wide and tall) where it was shown and as large. */
	@Test
	public void pictureMarkFromTheFolderPopupKeepsItsPlaceAndScale() throws Exception {
		DeviceMedia.install();
		File wide = PictureScreensTest.picture("DCIM/Camera", "wide.jpg", 800, 400, 0x2040c0, 1000);
		File tall = PictureScreensTest.picture("DCIM/Camera", "tall.jpg", 400, 800, 0x2040c0, 2000);
		// A red 40 x 20 mark, so its pixels stand out from the blue pictures.
		File mark = PictureScreensTest.picture("Pictures/Marks", "mark.png", 40, 20, 0xff0000, 3000);
		PictureScreensTest.scan();
		ImgMainActivity screen = openOn(wide, tall);
		chooseMark(screen, "Marks", mark);
		GifWatermarkImageView view = screen.findViewById(R.id.iv_watermark);
		assertEquals(mark.getPath(), MyConfig.getDefaultWatermarkPath(app));
		// The mark view starts at the mark picture's own width of 40.
		assertEquals(40, view.mViewWidth);
		// one finger moves it 30 px right and 20 up, two fingers make it 1.5 times as large
		PointF c = new PointF(view.getCenterPoint().x, view.getCenterPoint().y);
		touch(view, MotionEvent.ACTION_DOWN, c.x, c.y);
		touch(view, MotionEvent.ACTION_MOVE, c.x + 30, c.y - 20);
		touch(view, MotionEvent.ACTION_UP, c.x + 30, c.y - 20);
		touch(view, MotionEvent.ACTION_DOWN, 10, 10);
		// The second finger's index is shifted into the action; the fingers go from 40 px apart to
		// 60 px apart, a scale of 1.5 that makes the 40 px mark 60 px wide.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 10, 50, 10);
		touch(view, MotionEvent.ACTION_MOVE, 10, 10, 70, 10);
		touch(view, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 10, 70, 10);
		touch(view, MotionEvent.ACTION_UP, 10, 10);
		assertEquals(60, view.mViewWidth);
		// The mark's centre after the move, as a fraction of the view's width and height.
		float fx = (c.x + 30) / view.getWidth(), fy = (c.y - 20) / view.getHeight();
		View src = screen.findViewById(R.id.imgview_src);
		// The view takes the size of the picture last shown (the tall one), fitted into the source
		// view.
		float shown = Math.min(src.getWidth() / 400f, src.getHeight() / 800f);// the tall picture is on screen
		assertEquals(view.getWidth(), 400 * shown, 1);

		List<File> out = run(save(screen, 2));
		File[] sources = { wide, tall };
		for (int i = 0; i < 2; i++) {
			int w = i == 0 ? 800 : 400, h = i == 0 ? 400 : 800;
			// Each picture has its own fit scale into the source view; if that view were 400 x
			// 800, tall would give 1 and wide min(0.5, 2) = 0.5, so the 60 x 30 px mark would be
			// 120 x 60 px on the wide picture.
			float zoom = Math.min(src.getWidth() / (float) w, src.getHeight() / (float) h);
			int[] box = markBox(BitmapFactory.decodeFile(out.get(i).getPath()), 0x2040c0);
			assertEquals(60 / zoom, box[2] - box[0], 3);
			assertEquals(30 / zoom, box[3] - box[1], 3);
			// The mark's centre sits at the same fraction of each picture's size as it did in the
			// view.
			assertEquals(fx * w, (box[0] + box[2]) / 2f, 3);
			assertEquals(fy * h, (box[1] + box[3]) / 2f, 3);
		}
		// the mark picture deleted: the alpha bar remakes the text mark shown for a missing picture
		assertTrue(mark.delete());
		View bar = screen.findViewById(R.id.verticalSeekBar);
		// A touch a quarter of the way down the bar sets an alpha of 75; that change rebuilds the
		// mark, and the missing picture leaves a text mark.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, bar.getHeight() / 4f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, bar.getHeight() / 4f, 0));
		assertEquals(75, MyConfig.getDefaultWatermarkAlpha(app));
		Bitmap text = ((BitmapDrawable) view.getWaterMarkDrawable()).getBitmap();
		// Text is laid out in one line, so the rebuilt mark is wider than it is tall.
		assertTrue(text.getWidth() > text.getHeight());
	}

	/** A picture opened with the app, whose name has a space, is shown to be marked. */
	@Test
	public void pictureOpenedWithTheAppIsShown() throws Exception {
		DeviceMedia.install();
		File photo = PictureScreensTest.picture("DCIM/Camera", "my photo.jpg", 400, 300, 0x2040c0, 1000);
		// Opened without openOn, so the service is bound here and not kept in the field.
		Intent bind = new Intent(app, WaterMarkingService.class);// bound as openOn binds it
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, WaterMarkingService.class),
				Robolectric.buildService(WaterMarkingService.class).create().get().onBind(bind));
		ImgMainActivity screen = Robolectric.buildActivity(ImgMainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(photo)))
				.setup().windowFocusChanged(true).get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Drawable source = ((ImageView) screen.findViewById(R.id.imgview_src)).getDrawable();
		// The 400 x 300 photo shows wider than tall, even with the space in its name inside the
		// file Uri.
		assertTrue(source.getIntrinsicWidth() > source.getIntrinsicHeight());
	}

	@Test
	public void videoMarkMakesAVideoOfThePicture() throws Exception {
		DeviceMedia.install();
		File photo = PictureScreensTest.picture("DCIM/Camera", "p.jpg", 320, 240, 0x2040c0, 1000);
		PictureScreensTest.scan();
		File clip = new File(photo.getParentFile(), "clip.mp4");// 4:3, with sound; long enough to be stopped midway
		// Needs ffmpeg on the path; it makes a 60 s, 160 x 120 test picture video with a sine tone
		// as sound.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25:duration=60",
				"-f", "lavfi", "-i", "sine=duration=60", "-pix_fmt", "yuv420p", "-shortest", clip.getPath()).inheritIO().start().waitFor());
		ContentValues row = new ContentValues();
		row.put(MediaStore.Video.Media.DATA, clip.getPath());
		row.put(MediaStore.Video.Media.DATE_MODIFIED, 3000);
		// The row in the media store makes the video picker list the clip.
		app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
		ImgMainActivity screen = openOn(photo);
		screen.findViewById(R.id.img_shuiyin).performClick();
		// Item 2 of the mark dialog opens the video picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent pick = shadowOf(screen).getNextStartedActivity();
		MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, pick).setup().get();
		((GridView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 0, 0);
		shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.video_watermark_layout).getVisibility());
		// The screen is destroyed and opened again to check that the video mark is kept.
		shown.pause().stop().destroy();
		screen = openOn(photo);// the video stays the mark when the screen opens again
		assertEquals(View.VISIBLE, screen.findViewById(R.id.video_watermark_layout).getVisibility());

		// stopped from the task list: only what the job made goes, the user's video stays
		ActivityController<WaterMarkingTasksActivity> list = Robolectric.buildActivity(WaterMarkingTasksActivity.class).setup();
		WaterMarkingTasksActivity tasks = list.get();
		File partial = run(save(screen, 1)).get(0);
		// Waits until the service reports progress above 0, at most 50 rounds, each moving the
		// looper clock 1 s ahead.
		for (int i = 0; i < 50 && service.get().getPercent() <= 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		ActivityController<WaterMarkingTasksActivity> left = Robolectric.buildActivity(WaterMarkingTasksActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// The task list polls the service with message 1 on its handler; after destroy, none may
		// be left queued.
		left.pause().stop().destroy();// a task list left while the job runs polls no more
		// The handler is private, so it is read through reflection.
		java.lang.reflect.Field polls = WaterMarkingTasksActivity.class.getDeclaredField("handler");
		polls.setAccessible(true);
		assertFalse(((android.os.Handler) polls.get(left.get())).hasMessages(1));
		RecyclerView rows = tasks.findViewById(R.id.recycler_view);
		// A RecyclerView makes its child rows only after measure and layout.
		rows.measure(1000, 1000);
		rows.layout(0, 0, 1000, 1000);
		rows.getChildAt(0).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent stop;
		while (!(stop = shadowOf(tasks).getNextStartedService()).hasExtra("key_cmd_cancel")); // binds are recorded too
		service.withIntent(stop).startCommand(0, ++delivered);
		// Waits until the service is idle again.
		PictureScreensTest.until(() -> service.get().getState() == WaterMarkingService.STATE_IDLE);
		// The job's part-written output is gone, while the user's clip is left in place.
		assertFalse(partial.exists());
		assertTrue(clip.exists());
		list.pause().stop().destroy();

		List<Intent> jobs = save(screen, 1);
		// The command's scale filter gives the video's output size; a 4:3 ratio like scale=320:240
		// passes within 0.02.
		Matcher size = Pattern.compile("scale=(\\d+):(\\d+)\\[vv\\]").matcher(((WaterMarkingCmd) jobs.get(0).getSerializableExtra("key_cmd")).toCmdString(app));
		assertTrue(size.find());// the video keeps its shape
		assertEquals(4 / 3.0, Double.parseDouble(size.group(1)) / Double.parseDouble(size.group(2)), 0.02);
		File out = run(jobs).get(0);
		Intent done = null;
		// Waits up to 100 rounds of 1 s looper time for the screen to open the finished works
		// screen when the job ends.
		for (int i = 0; i < 100 && done == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			done = shadowOf(screen).getNextStartedActivity();
		}
		assertEquals(FinishedWatermarkActivity.class.getName(), done.getComponent().getClassName());
		assertEquals(app.getString(R.string.str_video_watermarking_done), ShadowToast.getTextOfLatestToast());
		// ffprobe gives the output's frame size, which matches the 320 x 240 photo, and its
		// duration, whose first four characters are "60.0" for the 60 s clip.
		assertEquals(Arrays.asList("320,240", "60.0"), Arrays.asList(lines("ffprobe", "-v", "error", "-select_streams", "v",
				"-show_entries", "stream=width,height", "-of", "csv=p=0", out.getPath()).get(0), lines("ffprobe", "-v", "error",
				"-show_entries", "format=duration", "-of", "csv=p=0", out.getPath()).get(0).substring(0, 4)));
	}

	/** Three saves are free; then each save asks for a comment in the market first, until one is given. */
	@Test
	public void freeSavesThenTheCommentIsAsked() throws Exception {
		DeviceMedia.install();
		File photo = PictureScreensTest.picture("DCIM/Camera", "p.jpg", 64, 48, 0x2040c0, 1000);
		PictureScreensTest.scan();
		ImgMainActivity screen = openOn(photo);
		// Each of the first three saves makes a job and raises the save count, 1 to 3.
		for (int i = 1; i <= 3; i++) {
			save(screen, 1);
			assertEquals(i, MyConfig.getRepaintPictureSaveCount(app));
		}
		// The fourth save makes no job and shows the comment dialog instead.
		save(screen, 0);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask instanceof AppQuitDialog && ask.isShowing());
		assertEquals(app.getString(R.string.comment_title), ((TextView) ask.findViewById(R.id.dialog_title)).getText().toString());
		ask.findViewById(R.id.dialog_confirm).performClick();// later
		assertFalse(ask.isShowing());
		save(screen, 0);
		ask = ShadowDialog.getLatestDialog();
		// The back button opens the market with a market-scheme ACTION_VIEW.
		ask.findViewById(R.id.dialog_back).performClick();// to the market
		assertFalse(ask.isShowing());
		Intent market = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market", market.getData().getScheme());
		// After the market has been opened, saves make jobs again and the count stays at 3.
		save(screen, 1);
		save(screen, 1);
		assertEquals(3, MyConfig.getRepaintPictureSaveCount(app));
	}

	/** Lines of a tool's output. */
	private static List<String> lines(String... cmd) throws Exception {
		// Only standard output is read; standard error is not collected.
		Process p = new ProcessBuilder(cmd).start();
		List<String> out = new ArrayList<String>();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		for (String line; (line = in.readLine()) != null; ) {
			out.add(line);
		}
		// The process is waited on only after all its output has been read, so a full pipe cannot
		// block it.
		p.waitFor();
		return out;
	}

	@Test
	public void gifMarkGivesAnAnimatedGif() throws Exception {
		DeviceMedia.install();
		File photo = PictureScreensTest.picture("DCIM/Camera", "p.jpg", 320, 240, 0x2040c0, 1000);
		PictureScreensTest.picture("Pictures/Marks", "still.png", 40, 20, 0xff0000, 2000);
		// Three parents up from the photo is the storage root, so the gif lands in Pictures/Marks
		// next to still.png.
		File gif = new File(photo.getParentFile().getParentFile().getParentFile(), "Pictures/Marks/anim.gif");
		assertEquals(0, new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i",
				"testsrc=size=48x32:rate=5:duration=1", gif.getPath()).inheritIO().start().waitFor());
		PictureScreensTest.scan();
		ImgMainActivity screen = openOn(photo);
		chooseMark(screen, "Marks", gif);
		GifWatermarkImageView view = screen.findViewById(R.id.iv_watermark);
		assertTrue(view.getWaterMarkDrawable() instanceof GifDrawable);
		List<File> out = run(save(screen, 1));
		assertTrue(out.get(0).getName().matches("IMG_\\d+\\.gif"));
		// framemd5 writes one line per frame after header lines that start with "#"; the checksum
		// follows the last comma.
		List<String> frames = lines("ffmpeg", "-v", "error", "-i", out.get(0).getPath(), "-f", "framemd5", "-");
		List<String> sums = new ArrayList<String>();
		for (String f : frames) {
			if (!f.startsWith("#")) {
				sums.add(f.substring(f.lastIndexOf(',') + 1));
			}
		}
		// The output has as many frames as the mark, 5.
		assertEquals(5, sums.size());
		// At least two frames differ, so the output is more than a copy of one frame.
		assertTrue(new java.util.HashSet<String>(sums).size() > 1);// the mark moves
		// decodeFile reads the GIF's first frame.
		int[] box = markBox(BitmapFactory.decodeFile(out.get(0).getPath()), 0x2040c0);
		// The fit scale of the 320 px photo into the view; the mark shows 48 / zoom px wide on the
		// output and is centred at x 160.
		float zoom = view.getWidth() / 320f;
		assertEquals(48 / zoom, box[2] - box[0], 4);
		assertEquals(160, (box[0] + box[2]) / 2f, 4);
	}

	/** Named child of a GIF frame's metadata tree. */
	private static IIOMetadataNode node(ImageReader reader, int frame, String name) throws Exception {
		// The GIF reader's native metadata format; the first element with the asked name is
		// returned.
		IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(frame).getAsTree("javax_imageio_gif_image_1.0");
		return (IIOMetadataNode) root.getElementsByTagName(name).item(0);
	}

	@Test
	public void gifEncoderWritesTheFramesGiven() throws Exception {
		// a large frame of 240 colours in a busy pattern (the LZW table fills and restarts), then two plain ones with a black hole
		int w = 320, h = 200;
		Bitmap noise = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				// i runs from 0 to 239, and red = (i % 16) * 16, green = (i / 16) * 16; e.g. x =
				// 1, y = 1 gives 7 + 13 + 1 = 21, so red 80 and green 16. The 240 colours fit in a
				// 256-entry palette, so the first frame can be compared pixel for pixel.
				int i = (x * 7 + y * 13 + x * y) % 240;
				noise.setPixel(x, y, Color.rgb(i % 16 * 16, i / 16 * 16, 128));
			}
		}
		Bitmap green = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		green.eraseColor(Color.GREEN);
		// A mutable copy, so it can be repainted blue and get its own black square.
		Bitmap blue = green.copy(Bitmap.Config.ARGB_8888, true);
		blue.eraseColor(Color.BLUE);
		for (Bitmap b : new Bitmap[] { green, blue }) {
			for (int x = 10; x < 20; x++) {
				for (int y = 10; y < 20; y++) {
					b.setPixel(x, y, Color.BLACK);
				}
			}
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		AnimatedGifEncoder en = new AnimatedGifEncoder();
		en.start(bos);
		en.setRepeat(0);
		en.setDelay(150);
		// Black is written as the transparent colour, so the 10 x 10 black square in the plain
		// frames reads back with alpha 0.
		en.setTransparent(Color.BLACK);
		assertTrue(en.addFrame(noise));
		assertTrue(en.addFrame(green));
		assertTrue(en.addFrame(blue));
		assertTrue(en.finish());

		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(bos.toByteArray())));
		assertEquals(3, reader.getNumImages(true));
		BufferedImage first = reader.read(0);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				assertEquals(noise.getPixel(x, y), first.getRGB(x, y));
			}
		}
		BufferedImage third = reader.read(2);
		// Opaque blue away from the black square.
		assertEquals(0xff0000ff, third.getRGB(100, 100));
		assertEquals(0, third.getRGB(15, 15) >>> 24);// the black hole is transparent
		assertEquals(0xff00ff00, reader.read(1).getRGB(5, 5));
		IIOMetadataNode control = node(reader, 1, "GraphicControlExtension");
		// GIF delays are stored in hundredths of a second, so 150 ms reads back as 15.
		assertEquals("15", control.getAttribute("delayTime"));
		assertEquals("TRUE", control.getAttribute("transparentColorFlag"));
		// loops for ever, as ffmpeg reads it too
		File gif = File.createTempFile("enc", ".gif");
		FileOutputStream fos = new FileOutputStream(gif);
		bos.writeTo(fos);
		fos.close();
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=nb_read_frames",
				"-of", "csv=p=0", gif.getPath()).start();
		assertEquals("3", new BufferedReader(new InputStreamReader(probe.getInputStream())).readLine());
		// ISO-8859-1 maps each byte to one character; NETSCAPE2.0 is the GIF loop extension that
		// holds the repeat count set by setRepeat(0).
		String head = new String(bos.toByteArray(), 0, 60, "ISO-8859-1");
		assertTrue(head.startsWith("GIF89a") && head.contains("NETSCAPE2.0"));
	}
}
