/*
 * Drives the main watermark screen from start to end: a video is picked, a PNG mark is chosen in
 * the picture grid, the range bar is set to seconds 1 to 2, and save starts WaterMarkingService
 * with the command. The service is then run by hand with that intent until the finished screen
 * opens. Frames of the output are compared with the source inside the mark's box at 0.5, 1.5 and
 * 2.5 s, so the mark must show only inside the window. Media, dragging and frame reading come from
 * helpers in RemoveWatermarkTest and PictureScreensTest.
 */
package com.telsabex.videoclip;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.telsabex.videoclip.activity.FinishedWatermarkActivity;
import com.telsabex.videoclip.activity.SelectWatermarkPictureActivity;
import com.telsabex.videoclip.activity.VideoMainActivity;
import com.telsabex.videoclip.activity.WaterMarkingService;
import com.telsabex.videoclip.adapter.SelectWatermarkPictureAdapter;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.host.DeviceMedia;
import com.telsabex.videoclip.manager.WaterMarkingCmd;
import com.welvevia.kuaiqu.view.RangeSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import static com.telsabex.videoclip.RemoveWatermarkTest.difference;
import static com.telsabex.videoclip.RemoveWatermarkTest.drag;
import static com.telsabex.videoclip.RemoveWatermarkTest.frame;
import static com.telsabex.videoclip.RemoveWatermarkTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A picture mark on a picked video, shown in the time window chosen on the range bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoWatermarkTest {
	final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void pngMarkBetweenSecondsOneAndTwoShowsOnlyThen() throws Exception {
		DeviceMedia.install();
		// Without this folder the mark job has no place for its temporary pictures.
		new File(AllConstanceData.ImageTempPath).mkdirs();// as the main screen prepares the app's folders
		File video = RemoveWatermarkTest.video("plain.mp4", "");
		File mark = PictureScreensTest.picture("Pictures/Marks", "mark.png", 40, 20, 0x00ff00, 3000);
		// The scan comes before the picker is built; if the mark is missing from the grid's data,
		// indexOf gives -1 and the click below selects nothing.
		PictureScreensTest.scan();
		VideoMainActivity screen = Robolectric.buildActivity(VideoMainActivity.class).setup().get();
		RemoveWatermarkTest.pick(screen);// the picker opens with the screen
		screen.findViewById(R.id.video_main_choose_watermark).performClick();
		Intent pick = shadowOf(screen).getNextStartedActivity();
		SelectWatermarkPictureActivity picker = Robolectric.buildActivity(SelectWatermarkPictureActivity.class, pick).setup().get();
		GridView grid = picker.findViewById(R.id.select_gridview);
		int at = ((SelectWatermarkPictureAdapter) grid.getAdapter()).getListData().indexOf(mark);
		grid.performItemClick(null, at, at);
		// The picker's own result code and intent are handed back to the main screen, as the
		// system would do on return.
		shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		RangeSeekBar range = screen.findViewById(R.id.video_main_range);
		// r is 10 dp in pixels and the track runs from r to width minus r, so inner is its length.
		// On the 3 s video, moving the left thumb to r + inner/3 and the right one to r +
		// 2·inner/3 gives seconds 1 and 2.
		float r = 10 * app.getResources().getDisplayMetrics().density, inner = range.getWidth() - 2 * r, y = range.getHeight() - 2 * r;
		drag(range, r, y, r + inner / 3, y);
		drag(range, r + inner, y, r + inner * 2 / 3, y);
		assertEquals("水印显示：第1秒到第2秒", ((TextView) screen.findViewById(R.id.video_main_time)).getText().toString());
		screen.findViewById(R.id.video_main_save).performClick();
		Intent job = shadowOf(screen).getNextStartedService();
		// Save only starts the service; the command travels as a Serializable extra under
		// "key_cmd".
		WaterMarkingCmd cmd = (WaterMarkingCmd) job.getSerializableExtra("key_cmd");
		// The window shows in the overlay's x expression as gte(t,1)*lte(t,2), true only from
		// second 1 to second 2.
		assertTrue(cmd.toCmdString(app).contains("overlay=x='if(gte(t,1)*lte(t,2),"));// the time window in the command
		// Robolectric records the start without running the service, so it is built here and given
		// the same intent.
		Robolectric.buildService(WaterMarkingService.class).create().withIntent(job).startCommand(0, 1);
		// The job runs apart from the test; until polls until the finished screen has been
		// started.
		until(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals(FinishedWatermarkActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertEquals(app.getString(R.string.str_video_watermarking_done), ShadowToast.getTextOfLatestToast());

		File out = new File(cmd.getOutFilePath());
		assertTrue(new File(cmd.getPreviewVideoImagePath()).exists());
		int x = cmd.getPosX(), top = cmd.getPosY(), w = cmd.getImageWidth(), h = cmd.getImageHeight();
		// Integer halves of the mark's size may round, so a 2 pixel tolerance is allowed around
		// the frame's middle.
		assertEquals(80, x + w / 2, 2);// in the middle, where it was shown
		assertEquals(60, top + h / 2, 2);
		for (double t : new double[] { 0.5, 1.5, 2.5 }) {
			BufferedImage before = frame(video, t), after = frame(out, t);
			// The box is trimmed 2 pixels on every side so edge blending does not count; at 1.5 s
			// the change must pass 60, outside the window it must stay under 6.
			double change = difference(before, after, x + 2, top + 2, x + w - 2, top + h - 2, true);
			assertTrue(t + ": " + change, t == 1.5 ? change > 60 : change < 6);
		}
	}
}
