package com.telsabex.videoclip;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;
import com.telsabex.videoclip.activity.CropVideoActivity;
import com.telsabex.videoclip.host.DeviceMedia;
import com.telsabex.videoclip.utils.VideoTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

import static com.telsabex.videoclip.RemoveWatermarkTest.drag;
import static com.telsabex.videoclip.RemoveWatermarkTest.probe;
import static com.telsabex.videoclip.RemoveWatermarkTest.until;
import static com.telsabex.videoclip.RemoveWatermarkTest.video;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The clip editor: opened by the quick clip on a picked video; crop, compress, join and the gated clip saves. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoClipTest {
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void device() {
		DeviceMedia.install();
		WeixinUser.Instance().clear(app);
		SYWUser.Instance().clear(app);
		// one storage, as on a device (the static was made in an earlier test's)
		VideoTool.mVideoCachePath = new File(Environment.getExternalStorageDirectory(), "youclip/cache").getPath();
	}

	/** The editor on the video in the given mode, once its controls are set up. */
	private VideoClipActivity edit(File video, int mode) {
		Intent intent = new Intent(app, VideoClipActivity.class).putExtra("path", video.getPath()).putExtra("mode", mode);
		VideoClipActivity editor = Robolectric.buildActivity(VideoClipActivity.class, intent).setup().windowFocusChanged(true).get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		return editor;
	}

	/** Presses save and waits for the job's toast; the newest work made. */
	private File save(VideoClipActivity editor, String toast) throws Exception {
		editor.findViewById(R.id.save_video_btn).performClick();
		String[] made = new String[1];
		until(() -> String.valueOf(made[0] = ShadowToast.getTextOfLatestToast()).startsWith(toast)
				&& new File(made[0].replaceAll(".*：|mp4$", "") + "png").exists());// with its picture for the works
		return new File(made[0].replaceAll(".*：", ""));
	}

	private void startedNext(VideoClipActivity editor, Class<?> screen) {
		assertEquals(screen.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void quickClipOpensTheEditorWhoseClipSaveNeedsALoggedInVip() throws Exception {
		File video = video("clip.mp4", "");
		Cursor row = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "_data=?",
				new String[] { video.getPath() }, null);
		assertTrue(row.moveToFirst());
		long id = row.getLong(0);
		row.close();
		CropVideoActivity quick = Robolectric.buildActivity(CropVideoActivity.class).setup().get();
		Intent chooser = shadowOf(quick).getNextStartedActivity();
		Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("video/*", get.getType());
		shadowOf(quick).receiveResult(chooser, -1, new Intent().setData(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)));
		assertTrue(quick.isFinishing());
		Intent opened = shadowOf(quick).getNextStartedActivity();
		assertEquals(VideoClipActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(video.getPath(), opened.getStringExtra("path"));
		VideoClipActivity editor = Robolectric.buildActivity(VideoClipActivity.class, opened).setup().windowFocusChanged(true).get();
		RecyclerView frames = editor.findViewById(R.id.recycler_view);
		assertEquals(3, frames.getAdapter().getItemCount());// one a second
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		assertEquals(View.VISIBLE, editor.findViewById(R.id.compress_video_btn).getVisibility());// the tabs of the clip mode

		editor.findViewById(R.id.save_video_btn).performClick();
		startedNext(editor, LoginUserActivity.class);
		SYWUser.Instance().setWebToken("t").setGroupId(1);
		editor.findViewById(R.id.save_video_btn).performClick();
		assertEquals("您不是VIP,请先购买升级!", ShadowToast.getTextOfLatestToast());
		startedNext(editor, BuyVipActivity.class);
		int now = (int) (System.currentTimeMillis() / 1000);
		SYWUser.Instance().setGroupId(9).setEndTime(now - 60);
		editor.findViewById(R.id.save_video_btn).performClick();
		assertEquals("您的VIP已过有效期,请重新购买", ShadowToast.getTextOfLatestToast());
		startedNext(editor, BuyVipActivity.class);
		SYWUser.Instance().setEndTime(now + 3600);
		// a VIP clips seconds 1 to 2 (the range's thumbs moved to the second and third ticks)
		View range = editor.findViewById(R.id.range_bar);
		drag(range, 0, 5, range.getWidth() / 10f, 5);
		drag(range, range.getWidth(), 5, range.getWidth() / 5f, 5);
		File clip = save(editor, "视频已保存");
		assertEquals(1.0, Double.parseDouble(probe(clip, "format=duration")), 0.15);
	}

	/** The frame's lower right corner dragged to three quarters of the width and half the height. */
	@Test
	public void cropSaveGivesTheFrameDrawn() throws Exception {
		VideoClipActivity editor = edit(video("crop.mp4", ""), VideoClipActivity.MODE_SINGLE_CROP);
		View shown = editor.findViewById(R.id.main_video_view), frame = editor.findViewById(R.id.crop_view);
		assertEquals(View.VISIBLE, frame.getVisibility());
		float w = shown.getWidth(), h = shown.getHeight();
		drag(frame, w - 2, h - 1, w * 0.75f - 2, h * 0.5f - 1);
		File cropped = save(editor, "视频已保存");
		assertEquals("120,60", probe(cropped, "stream=width,height"));
		assertEquals(120, ImageIO.read(new File(cropped.getPath().replace(".mp4", ".png"))).getWidth());
	}

	/** The low stop of the compress bar asks the encoders for 2000k video and 64k sound. */
	@Test
	public void compressSaveGivesTheBitRateAsked() throws Exception {
		VideoClipActivity editor = edit(video("big.mp4", ""), VideoClipActivity.MODE_SINGLE_COMPRESS);
		SeekBar bar = editor.findViewById(R.id.compress_seekbar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		bar.setProgress(20);
		assertEquals(0, bar.getProgress());// snapped to the stop
		File small = save(editor, "压缩完成");
		assertTrue(new String(Files.readAllBytes(small.toPath()), StandardCharsets.ISO_8859_1).contains(" bitrate=2000 "));
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries", "stream=bit_rate",
				"-of", "csv=p=0", small.getPath()).start();
		assertEquals(64000, Integer.parseInt(new java.util.Scanner(p.getInputStream()).nextLine().trim()), 3000);
	}

	/** A video picked after the current one is joined to it; the camera would record into the app's cache. */
	@Test
	public void joinSaveAppendsThePickedVideo() throws Exception {
		VideoClipActivity editor = edit(video("a.mp4", ""), VideoClipActivity.MODE_SINGLE_JOIN);
		editor.findViewById(R.id.save_video_btn).performClick();
		assertEquals("请选择需要拼接的视频", ShadowToast.getTextOfLatestToast());
		editor.findViewById(R.id.join_video_after).performClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		items.performItemClick(null, 0, 0);
		Uri record = shadowOf(editor).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content://com.telsabex.videoclip.fileprovider/record/" + new File(VideoTool.m_strSrcVideoPath).getName(), record.toString());
		items.performItemClick(null, 1, 1);
		Intent pick = shadowOf(editor).getNextStartedActivity();
		shadowOf(editor).receiveResult(pick, -1, new Intent().setData(Uri.fromFile(video("small.mp4", ",scale=80:60"))));
		assertEquals("请选择分辨率一致的视频进行拼接(160x120)", ShadowToast.getTextOfLatestToast());
		editor.findViewById(R.id.save_video_btn).performClick();// the rejected video is not joined
		assertEquals("请选择需要拼接的视频", ShadowToast.getTextOfLatestToast());
		items.performItemClick(null, 1, 1);
		pick = shadowOf(editor).getNextStartedActivity();
		shadowOf(editor).receiveResult(pick, -1, new Intent().setData(Uri.fromFile(video("b.mp4", ",negate"))));
		assertTrue(((ImageView) editor.findViewById(R.id.join_video_after)).getDrawable() instanceof BitmapDrawable);
		android.app.Dialog waiting = ShadowDialog.getLatestDialog();
		until(() -> !waiting.isShowing());// the joined preview is made
		Thread.sleep(1000);// works are named by the second
		File joined = save(editor, "拼接视频已保存到");
		assertEquals(6.0, Double.parseDouble(probe(joined, "format=duration")), 0.2);
	}

	/** Picked one at a time on the join tab, a video before and one after join the current one once each. */
	@Test
	public void joinTabTakesEachPickOnce() throws Exception {
		VideoClipActivity editor = edit(video("a.mp4", ""), VideoClipActivity.MODE_CLIP_JOIN);
		int[] sides = { R.id.join_video_before, R.id.join_video_after };
		for (int i = 0; i < 2; i++) {
			Thread.sleep(1000);// works are named by the second
			editor.findViewById(sides[i]).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
			shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), -1,
					new Intent().setData(Uri.fromFile(video("side" + i + ".mp4", ",negate"))));
			android.app.Dialog waiting = ShadowDialog.getLatestDialog();
			until(() -> !waiting.isShowing());
		}
		String shown = shadowOf((android.widget.VideoView) editor.findViewById(R.id.main_video_view)).getVideoPath();
		assertEquals(9.0, Double.parseDouble(probe(new File(shown), "format=duration")), 0.2);
	}

	/** The crop tab starts the frame list again at 0 s, and so the clip saved. */
	@Test
	public void cropTabClipsFromTheListsNewStart() throws Exception {
		File video = new File(video("a.mp4", "").getParentFile(), "long.mp4");// its first 5 s red
		RemoveWatermarkTest.run("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i",
				"testsrc=size=160x120:rate=10:duration=15,drawbox=color=red:t=fill:enable='lt(t,5)'", "-f", "lavfi", "-i",
				"sine=duration=15", "-pix_fmt", "yuv420p", "-shortest", video.getPath());
		VideoClipActivity editor = edit(video, VideoClipActivity.MODE_CLIP_CROP);
		RecyclerView frames = editor.findViewById(R.id.recycler_view);
		frames.smoothScrollToPosition(14);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(5, ((android.support.v7.widget.LinearLayoutManager) frames.getLayoutManager()).findFirstVisibleItemPosition());
		editor.findViewById(R.id.crop_video_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((android.support.v7.widget.LinearLayoutManager) frames.getLayoutManager()).findFirstVisibleItemPosition());
		SYWUser.Instance().setWebToken("t").setGroupId(9).setEndTime((int) (System.currentTimeMillis() / 1000) + 3600);
		File clip = save(editor, "视频已保存");
		assertTrue((RemoveWatermarkTest.frame(clip, 0.5).getRGB(80, 60) >> 8 & 0xff) < 100);// red, not the later yellow
	}
}
