/*
 * Checks the watermark command builder and VideoTool against real media that ffmpeg makes in a
 * temporary folder. make runs the ffmpeg binary with the given inputs and the output path
 * appended, and fails the test unless it exits with 0; video builds on it for a 3 s test picture
 * with a tone. One test runs a command line of each mark type through FFmpegCmd. The other reads a
 * clip's duration, size and frames and compresses it, with VideoTool's callbacks seen only after
 * the activity's main looper is idled.
 */
package com.telsabex.videoclip;

import android.app.Activity;
import android.content.Context;

import com.ffmpegcmd.FFmpegCmd;
import com.telsabex.videoclip.manager.WaterMarkingCmd;
import com.telsabex.videoclip.utils.MyConfig;
import com.telsabex.videoclip.utils.VideoTool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The video engine: WaterMarkingCmd lines and VideoTool, on media made with ffmpeg here. */
@RunWith(RobolectricTestRunner.class)
public class VideoEngineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File make(String name, String... args) throws Exception {
		// The output lands under the rule's folder, so each test's media is removed with it.
		File out = new File(tmp.getRoot(), name);
		// "-y" lets a name be made again without a prompt, and "-nostdin" keeps ffmpeg from
		// reading the test's input.
		List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y"));
		cmd.addAll(Arrays.asList(args));
		cmd.add(out.getPath());
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return out;
	}

	/** 3 s of test picture with a tone. */
	private File video(String name, String size) throws Exception {
		// "-shortest" ends at the shorter of picture and tone, both 3 s here, so getVideoDuration
		// below reads 3000 ms.
		return make(name, "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=10:duration=3",
				"-f", "lavfi", "-i", "sine=duration=3", "-pix_fmt", "yuv420p", "-shortest");
	}

	@Test
	public void watermarkLineOfEachTypeRuns() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File video = video("v.mp4", "160x120");
		File picture = make("p.jpg", "-f", "lavfi", "-i", "testsrc=size=160x120", "-frames:v", "1");
		File png = make("w.png", "-f", "lavfi", "-i", "color=red:size=16x16", "-frames:v", "1");
		File gif = make("w.gif", "-f", "lavfi", "-i", "testsrc=size=16x16:rate=5:duration=1");
		File wmVideo = video("w.mp4", "32x24");
		// Each row holds type, main input, mark and output name; the type is kept as text so all
		// four fit one String array, and is parsed back when the command is set up.
		String[][] jobs = {
				{"" + WaterMarkingCmd.PICTURE_AND_PNG_JPG_GIF, picture.getPath(), png.getPath(), "o0.jpg"},
				{"" + WaterMarkingCmd.VIDEO_AND_PNG_JPG, video.getPath(), png.getPath(), "o1.mp4"},
				{"" + WaterMarkingCmd.VIDEO_AND_GIF, video.getPath(), gif.getPath(), "o2.mp4"},
				{"" + WaterMarkingCmd.TEST, video.getPath(), png.getPath(), "o3.mp4"},
				{"" + WaterMarkingCmd.PICTURE_AND_VIDEO, picture.getPath(), wmVideo.getPath(), "o4.mp4"},
		};
		for (String[] job : jobs) {
			File out = new File(tmp.getRoot(), job[3]);
			WaterMarkingCmd cmd = new WaterMarkingCmd(job[1], job[2], 20, 20, 10, 10, out.getPath());
			cmd.setWatermarkType(Integer.parseInt(job[0]));
			cmd.setMinValue(1);
			cmd.setMaxValue(2);
			String line = cmd.toCmdString(ctx);
			// split as WaterMarkingService does
			assertEquals(line, 100, FFmpegCmd.run(line.split(" ")));
			assertTrue(out.length() > 0);
		}
		WaterMarkingCmd cmd = new WaterMarkingCmd(video.getPath(), png.getPath(), 20, 20, 10, 10, "x.mp4");
		// With no mark type set, toCmdString gives null rather than a line.
		assertNull(cmd.toCmdString(ctx));
		cmd.setWatermarkType(WaterMarkingCmd.VIDEO_AND_GIF);
		// The setting is stored through the context; once it is 1 the line opens with the
		// h264_mediacodec decoder.
		MyConfig.setIsHardDecode(ctx, 1);
		assertTrue(cmd.toCmdString(ctx).startsWith("ffmpeg -y -vcodec h264_mediacodec "));
	}

	@Test
	public void videoToolReadsAndCompresses() throws Exception {
		// VideoTool is got from a real activity, whose main looper is idled below to deliver its
		// callbacks.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VideoTool tool = VideoTool.getInstance(activity);
		File video = video("v.mp4", "160x120");
		assertEquals(3000, tool.getVideoDuration(video.getPath()));
		// These getters take no path, so they report the video read just before.
		assertEquals(160, tool.getVideoWidth());
		assertEquals(120, tool.getVideoHeight());
		assertEquals("0", tool.getVideoInf(video.getPath(), activity));
		assertEquals(160, tool.getVideoFirstBitmap(video.getPath()).getWidth());

		final List<Integer> frames = new ArrayList<>();
		tool.setImageDecodeing(new VideoTool.FrameCallback() {
			@Override
			public void sucessOne(int index) {
				frames.add(index);
			}
		});
		// (start, count) as VideoClipActivity passes them; the video ends after second 2
		tool.getFrames(video.getPath(), tmp.getRoot().getPath() + File.separator, 1, 20);
		// Frame callbacks are posted to the main looper and reach the list only on idle.
		shadowOf(activity.getMainLooper()).idle();
		// Start 1 with count 20 on a 3 s clip yields indexes 1 and 2 only; temp2.jpg is the file
		// for index 2.
		assertEquals(Arrays.asList(1, 2), frames);
		assertTrue(new File(tmp.getRoot(), "temp2.jpg").exists());

		File out = new File(tmp.getRoot(), "c.mp4");
		final int[] result = {-1};
		// compressVideo returns 0 at once; the outcome arrives later through clipResult.
		assertEquals(0, tool.compressVideo(video.getPath(), out.getPath(), 50, 2, new VideoTool.VideoResult() {
			@Override
			public void clipResult(int r, String srcPath, String destPath, boolean bClip, int tag) {
				result[0] = r;
			}
		}));
		shadowOf(activity.getMainLooper()).idle();
		assertEquals(0, result[0]);
		// A process time past 2500 shows the job ran through most of the 3 s clip.
		assertTrue(tool.getCurrentProcessTime() > 2500);
		assertEquals(3000, tool.getVideoDuration(out.getPath()), 100);
		assertNotNull(tool.getVideoFirstBitmap(out.getPath()));
	}
}
