/*
 * Runs WaterMarkingService jobs started through MTWaterMarkingManager on media made with ffmpeg,
 * and checks their broadcasts, notification, task list, output files and cleanup. Robolectric
 * records service starts without running them, so deliver takes the next started intent that has
 * extras and passes it to a service each test builds. A receiver from listen stores each broadcast
 * as "action:percent" in heard; runUntil and runUntilProgress poll that list while tick sleeps
 * briefly and moves the main looper's clock on one second. openTaskList points the task list's
 * bind at the same live service, so the list reads real job state.
 */
package com.telsabex.videoclip;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsabex.videoclip.activity.FinishedWatermarkActivity;
import com.telsabex.videoclip.activity.WaterMarkingService;
import com.telsabex.videoclip.activity.WaterMarkingTasksActivity;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.manager.MTDialogManager;
import com.telsabex.videoclip.manager.MTWaterMarkingManager;
import com.telsabex.videoclip.manager.WaterMarkingCmd;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The watermark service's picture and video jobs (progress, end, cancel, failure) and its task list. */
@RunWith(RobolectricTestRunner.class)
public class WatermarkEngineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Entries read "action:percent", with -1 when the broadcast has no "percent" extra; a done
	 * broadcast is kept as "…DONE:-1".
	 */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Each test sets this before deliver or openTaskList, both of which use it.
	 */
	private ServiceController<WaterMarkingService> service;

	private File make(String name, String... args) throws Exception {
		File out = new File(tmp.getRoot(), name);
		List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y"));
		cmd.addAll(Arrays.asList(args));
		cmd.add(out.getPath());
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return out;
	}

	/**
	 * The name is always in.mp4, so one test makes only one source video; the ultrafast preset
	 * keeps the 60 s one quick to make.
	 */
	private File video(int seconds) throws Exception {
		return make("in.mp4", "-f", "lavfi", "-i", "testsrc=size=640x480:rate=25:duration=" + seconds,
				"-pix_fmt", "yuv420p", "-preset", "ultrafast");
	}

	/** A red PNG mark. */
	private File mark() throws Exception {
		return make("mark.png", "-f", "lavfi", "-i", "color=red:size=16x16", "-frames:v", "1");
	}

	/** Hands the service the next command that was started, as the system does (binds are recorded too: skipped). */
	private void deliver(Activity from) {
		Intent started;
		// Binds are also recorded as started services but have no extras, so they are skipped; if
		// the queue runs out, the null intent fails the test.
		do {
			started = shadowOf(from).getNextStartedService();
		} while (started.getExtras() == null);
		service.withIntent(started).startCommand(0, 1);
	}

	/** A running service that the task list binds to, and the task list. */
	private WaterMarkingTasksActivity openTaskList() {
		Intent bind = new Intent(app, WaterMarkingService.class);
		// The bind intent is mapped to the live service's own binder, so the list's bindService
		// reaches the job that is running; service must be set first.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, WaterMarkingService.class), service.get().onBind(bind));
		return Robolectric.buildActivity(WaterMarkingTasksActivity.class).setup().get();
	}

	private void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String a : actions) filter.addAction(a);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The percent defaults to -1 when the extra is absent.
				heard.add(intent.getAction() + ":" + intent.getIntExtra("percent", -1));
			}
		}, filter);
	}

	/** Lets the job run for one second of the service's clock. */
	private static void tick() throws Exception {
		// The sleep gives the job real time on its own thread; the idle then runs whatever the
		// main looper has due within one second of its clock.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
	}

	private void runUntil(String action) throws Exception {
		// At most 300 ticks; the appended colon makes the match end at the action's whole name.
		for (int i = 0; i < 300 && !heard.toString().contains(action + ":"); i++) {
			tick();
		}
		assertTrue(heard.toString(), heard.toString().contains(action + ":"));
	}

	/** Runs until the job has reported some progress; that percent. */
	private int runUntilProgress() throws Exception {
		for (int i = 0; i < 300; i++) {
			// Only the newest entry counts, so heard must not be empty; callers run runUntil
			// first. For "x:37" the parse gives 37 and returns it, for "x:-1" it ticks again.
			String last = heard.get(heard.size() - 1);
			int percent = Integer.parseInt(last.substring(last.lastIndexOf(':') + 1));
			if (percent > 0) return percent;
			tick();
		}
		throw new AssertionError(heard.toString());
	}

	private static String row(RecyclerView rv, int id) {
		// Measuring and laying out makes the RecyclerView bind its rows, so child 0 exists to be
		// read.
		rv.measure(1000, 1000);
		rv.layout(0, 0, 1000, 1000);
		return ((TextView) rv.getChildAt(0).findViewById(id)).getText().toString();
	}

	@Test
	public void pictureJobMarksTheJpeg() throws Exception {
		File jpeg = make("in.jpg", "-f", "lavfi", "-i", "color=blue:size=160x120", "-frames:v", "1");
		File out = new File(tmp.getRoot(), "out.jpg");
		WaterMarkingCmd cmd = new WaterMarkingCmd(jpeg.getPath(), mark().getPath(), 40, 30, 10, 20, out.getPath());
		cmd.setWatermarkType(WaterMarkingCmd.PICTURE_AND_PNG_JPG_GIF);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MTWaterMarkingManager.starWaterMarkingService(activity, cmd, WaterMarkingService.TYPE_SOFT_DECODE);
		service = Robolectric.buildService(WaterMarkingService.class).create();
		deliver(activity);

		Bitmap before = BitmapFactory.decodeFile(jpeg.getPath());
		Bitmap after = BitmapFactory.decodeFile(out.getPath());
		assertEquals(160, after.getWidth());
		// At (30,35) the output is red where the input was blue, so the mark was drawn there.
		assertTrue(Color.red(after.getPixel(30, 35)) > 200 && Color.blue(after.getPixel(30, 35)) < 60);// the mark
		assertTrue(Color.blue(before.getPixel(30, 35)) > 200);
		// Away from the mark, (100,100) keeps the blue of the input.
		assertTrue(Color.blue(after.getPixel(100, 100)) > 200 && Color.red(after.getPixel(100, 100)) < 60);// the rest
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out.getPath()));
	}

	@Test
	public void videoJobReportsProgressToTheTaskListAndEnds() throws Exception {
		File video = video(20);
		// The output goes in the app's video folder, made here as the job will not.
		File dir = new File(AllConstanceData.VideoPath);
		dir.mkdirs();
		File out = new File(dir, "V1.mp4");
		// The preview path has no extension; it is later decoded as a picture 640 wide, the width
		// of the source.
		File preview = new File(dir, "V1");
		WaterMarkingCmd cmd = new WaterMarkingCmd(video.getPath(), mark().getPath(), 64, 48, 10, 10, out.getPath(), preview.getPath());
		cmd.setWatermarkType(WaterMarkingCmd.VIDEO_AND_PNG_JPG);
		cmd.setMaxValue(100);
		listen(WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_UPDATE, WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_DONE,
				WaterMarkingService.ACTION_WATERMARKING_UPDATE, WaterMarkingService.ACTION_WATERMARKING_DONE);
		service = Robolectric.buildService(WaterMarkingService.class).create();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// as the picture screen starts it
		MTWaterMarkingManager.starWaterMarkingService(activity, cmd, 20000,
				WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_UPDATE, WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_DONE,
				WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_CANCEL, WaterMarkingService.TYPE_SOFT_DECODE);
		deliver(activity);
		WaterMarkingTasksActivity list = openTaskList();
		RecyclerView rv = list.findViewById(R.id.recycler_view);
		// Progress is heard under the service's own update action as well as the one handed to the
		// starter.
		runUntil(WaterMarkingService.ACTION_WATERMARKING_UPDATE);
		assertTrue(service.get().isWaterMarking());
		assertEquals("V1.mp4", row(rv, R.id.task_name));
		// While working, the notification with id 10086 opens the task list; when done, the same
		// id opens the finished works.
		Notification working = shadowOf(notifications).getNotification(10086);
		assertEquals(WaterMarkingTasksActivity.class.getName(),
				shadowOf(working.contentIntent).getSavedIntent().getComponent().getClassName());
		runUntilProgress();
		String shown = row(rv, R.id.task_percent);// the list polls the service: it shows a reported percent
		// The list polls the service, so it may show 0% for a while; up to 20 more ticks are given
		// before the shown percent is taken.
		for (int i = 0; i < 20 && shown.equals("0%"); i++) {
			tick();
			shown = row(rv, R.id.task_percent);
		}
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();// that percent's broadcast, if still queued
		// The percent in the row must match one broadcast under the starter's update action.
		assertTrue(shown + heard, heard.contains(WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_UPDATE + ":" + shown.replace("%", "")));
		runUntil(WaterMarkingService.ACTION_WATERMARKING_DONE);

		// The done broadcast carries no percent, hence -1, and the finished job leaves the list
		// empty.
		assertTrue(heard.contains(WaterMarkingService.IMG_VIDEO_ACTION_WATERMARKING_DONE + ":-1"));
		assertEquals(WaterMarkingService.STATE_DONE, service.get().getState());
		assertEquals(0, rv.getAdapter().getItemCount());
		assertEquals(app.getString(R.string.task_finish), ShadowToast.getTextOfLatestToast());
		Intent done = shadowOf(shadowOf(notifications).getNotification(10086).contentIntent).getSavedIntent();
		assertEquals(FinishedWatermarkActivity.class.getName(), done.getComponent().getClassName());
		assertEquals(640, BitmapFactory.decodeFile(preview.getPath()).getWidth());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(out.getPath()));
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", out.getPath()).start();
		assertEquals(20.0, Double.parseDouble(new BufferedReader(new InputStreamReader(probe.getInputStream())).readLine()), 0.2);

		// the finished works, as the notification opens them
		GridView works = Robolectric.buildActivity(FinishedWatermarkActivity.class, done).setup().get().findViewById(R.id.works_grid);
		assertEquals(out, works.getAdapter().getItem(0));
		ImageView thumbnail = works.getAdapter().getView(0, null, works).findViewById(R.id.work_image);
		// The thumbnail loads later; up to 50 ticks are allowed for it to appear.
		for (int i = 0; i < 50 && thumbnail.getDrawable() == null; i++) {
			tick();
		}
		assertEquals(preview.getPath(), thumbnail.getTag());// the video's preview picture
		assertNotNull(thumbnail.getDrawable());
	}

	@Test
	public void videoJobCancelledMidwayFromTheTaskList() throws Exception {
		// A 60 s video keeps the job running long enough to be cancelled partway.
		File video = video(60);
		File mark = mark();
		File out = new File(tmp.getRoot(), "V2.mp4");
		File preview = new File(tmp.getRoot(), "V2");
		WaterMarkingCmd cmd = new WaterMarkingCmd(video.getPath(), mark.getPath(), 64, 48, 10, 10, out.getPath(), preview.getPath());
		cmd.setWatermarkType(WaterMarkingCmd.VIDEO_AND_PNG_JPG);
		cmd.setMaxValue(100);
		// Short action names are handed to the starter; "d" for done is not listened to, as this
		// job must not finish.
		listen("u", "c", WaterMarkingService.ACTION_WATERMARKING_UPDATE, WaterMarkingService.ACTION_WATERMARKING_CANCEL);
		service = Robolectric.buildService(WaterMarkingService.class).create();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MTWaterMarkingManager.starWaterMarkingService(activity, cmd, 60000, "u", "d", "c", WaterMarkingService.TYPE_SOFT_DECODE);
		deliver(activity);
		WaterMarkingTasksActivity list = openTaskList();
		runUntil("u");
		runUntilProgress();
		// A partial output already exists while the job runs; the cancel must remove it.
		assertTrue(out.exists());

		// stop from the task list's row
		RecyclerView rv = list.findViewById(R.id.recycler_view);
		// Called only to lay out the list, so child 0 is there to click.
		row(rv, R.id.task_name);
		rv.getChildAt(0).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The confirmed cancel reaches the service as a started intent from the task list, which
		// deliver hands over.
		deliver(list);
		runUntil(WaterMarkingService.ACTION_WATERMARKING_CANCEL);
		// The wait and idle let a second cancel report from the stopped job arrive, so the counts
		// below would catch one.
		Thread.sleep(500);// the stopped job's own report
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

		assertEquals(heard.toString(), 1, Collections.frequency(heard, "c:-1"));
		assertEquals(1, Collections.frequency(heard, WaterMarkingService.ACTION_WATERMARKING_CANCEL + ":-1"));
		assertEquals(WaterMarkingService.STATE_IDLE, service.get().getState());
		assertEquals(-1, service.get().getPercent());
		assertFalse(out.exists());
		assertFalse(mark.exists());// the job's temporary mark goes too
		assertNull(shadowOf(notifications).getNotification(10086));
		assertEquals(0, rv.getAdapter().getItemCount());
		assertEquals(app.getString(R.string.task_cancel), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancelWithoutJobDoesNothingAndAFailedJobEndsAsCancelled() throws Exception {
		listen(WaterMarkingService.ACTION_WATERMARKING_DONE, WaterMarkingService.ACTION_WATERMARKING_CANCEL);
		service = Robolectric.buildService(WaterMarkingService.class).create();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// the "task running" dialog: view the task, or cancel it
		MTDialogManager.getInstance().showCheckWaterMarkingTaskDialog(activity);
		AlertDialog check = (AlertDialog) ShadowDialog.getLatestDialog();
		// The positive button opens the task list; the negative one below sends a cancel.
		check.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WaterMarkingTasksActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		MTDialogManager.getInstance().showCheckWaterMarkingTaskDialog(activity);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With no job running, the cancel produces no broadcast at all.
		deliver(activity);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertTrue(heard.isEmpty());

		// the 2-argument starter: no actions of its own, heard under the service's
		File out = new File(tmp.getRoot(), "V3.mp4");
		// The input file is never made, so the job fails; a failure is reported as a cancel, with
		// no done broadcast.
		WaterMarkingCmd cmd = new WaterMarkingCmd(new File(tmp.getRoot(), "missing.mp4").getPath(), mark().getPath(),
				64, 48, 10, 10, out.getPath(), new File(tmp.getRoot(), "V3").getPath());
		cmd.setWatermarkType(WaterMarkingCmd.VIDEO_AND_PNG_JPG);
		MTWaterMarkingManager.starWaterMarkingService(activity, cmd, 3000);
		deliver(activity);
		runUntil(WaterMarkingService.ACTION_WATERMARKING_CANCEL);
		// Exactly one entry: the service's cancel with no percent, and no done.
		assertEquals(Collections.singletonList(WaterMarkingService.ACTION_WATERMARKING_CANCEL + ":-1"), heard);
		assertEquals(WaterMarkingService.STATE_IDLE, service.get().getState());
		assertFalse(out.exists());
		assertNull(shadowOf(notifications).getNotification(10086));
	}
}
