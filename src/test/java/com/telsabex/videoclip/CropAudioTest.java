/*
 * A Robolectric test of the song cutter that runs the real `ffmpeg` and `ffprobe` programs, so
 * both must be on the test machine's path. `song` makes a sine-tone `.m4a` of a given length and
 * inserts its media store row, so the screen lists it. `drag` moves a thumb of the range bar by
 * percent of its track. The test binds the player service, plays and pauses a song to select it,
 * sets a range and cuts. It then measures the cut file with `seconds`.
 */
package com.telsabex.videoclip;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.mc.ink.mcmusicplayer.service.PlayerService;
import com.telsabex.videoclip.activity.CropAudioActivity;
import com.telsabex.videoclip.activity.FinishedWatermarkActivity;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.host.DeviceMedia;
import com.welvevia.kuaiqu.utils.KuaiquConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Cutting a piece out of a song of the device: list, play, choose the range, cut with ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class CropAudioTest {
	/**
	 * The application whose content resolver holds the song rows and whose shadow routes the
	 * player service binding.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	/** A seconds-long sine tone in the folder, with its media store row. */
	File song(String folder, String title, int seconds) throws Exception {
		// The file lies under external storage in the given folder, named after the title.
		File f = new File(Environment.getExternalStorageDirectory(), folder + "/" + title + ".m4a");
		f.getParentFile().mkdirs();
		// Writes a 440 Hz tone of the given length. `-y` overwrites a file left by an earlier run,
		// and a non-zero exit fails the test.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i",
				"sine=frequency=440:duration=" + seconds, f.getPath()).inheritIO().start().waitFor());
		ContentValues row = new ContentValues();
		// The row's title is what the list shows, and its data column points at the file.
		row.put(MediaStore.Audio.Media.TITLE, title);
		row.put(MediaStore.Audio.Media.DATA, f.getPath());
		app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row);
		return f;
	}

	static double seconds(File media) throws Exception {
		// `ffprobe` prints only the container duration in seconds, which is parsed as a double.
		Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0",
				media.getPath()).start();
		return Double.parseDouble(new java.util.Scanner(p.getInputStream()).next());
	}

	/** Drags the range bar's thumb at percent from to percent to. */
	static void drag(View bar, double from, double to) {
		// The thumbs' track runs from r to width - r, with r = 10 dp. With a 220-pixel bar at
		// density 1, r = 10 and 20 percent lands at 10 + 0.2 * 200 = 50.
		float r = 10 * bar.getResources().getDisplayMetrics().density;
		float x0 = (float) (r + from / 100 * (bar.getWidth() - 2 * r)), x1 = (float) (r + to / 100 * (bar.getWidth() - 2 * r));
		// Press at the start position, then move and release at the target. The y of 5 stays
		// inside the bar.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x1, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, 5, 0));
	}

	@Test
	public void listsTheDeviceSongsPlaysOneAndCutsTwoSecondsOfIt() throws Exception {
		DeviceMedia.install();
		new File(AllConstanceData.SavePath).mkdirs();// as the start screen prepares the app's folders
		File b = song("Music/My Songs", "b_tone", 3);// in a folder with a space
		File a = song("Music", "a_tone", 5);
		Intent bind = new Intent(app, PlayerService.class);
		// Binding with this intent returns the binder of a service built here, so the screen's
		// `bindService` connects without a running service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, PlayerService.class),
				Robolectric.buildService(PlayerService.class).create().get().onBind(bind));
		CropAudioActivity screen = Robolectric.buildActivity(CropAudioActivity.class).setup().get();
		// Runs the tasks the screen posted while loading the song list.
		shadowOf(Looper.getMainLooper()).idle();

		RecyclerView list = screen.findViewById(R.id.list_song_list);
		// Both songs are listed, and a_tone comes first although it was inserted after b_tone.
		assertEquals(2, list.getAdapter().getItemCount());
		TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.song_title);
		assertEquals("a_tone", first.getText().toString());
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		assertEquals("播放", ShadowToast.getTextOfLatestToast());
		// After 1.1 s of simulated time, the labels show the full length of 5 s and a position of
		// 1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("00:05", ((TextView) screen.findViewById(R.id.list_play_max_position)).getText().toString());
		assertEquals("00:01", ((TextView) screen.findViewById(R.id.list_play_current_position)).getText().toString());

		screen.findViewById(R.id.list_play).performClick();// pausing makes the song the one to cut
		assertEquals("暂停", ShadowToast.getTextOfLatestToast());
		assertEquals("a_tone", ((TextView) screen.findViewById(R.id.list_play_current_song_name)).getText().toString());
		View range = screen.findViewById(R.id.audio_setting_range);
		// On the 5 s song, the left thumb moved to 20 percent is 1.0 s and the right thumb moved
		// to 60 percent is 3.0 s.
		drag(range, 0, 20);
		drag(range, 100, 60);
		List<String> labels = new ArrayList<>();// the thumbs' labels, as drawn
		// A canvas that records each text the bar draws instead of drawing it, which captures the
		// two thumb labels.
		range.draw(new Canvas(Bitmap.createBitmap(range.getWidth(), range.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				labels.add(text);
			}
		});
		String note = ((TextView) screen.findViewById(R.id.show_crop_audio_note)).getText().toString();
		// The note under the bar is used as the failure message, so a mismatch shows both.
		assertEquals(note, "[1.0, 3.0]", labels.toString());// in seconds, as the note under the bar
		screen.findViewById(R.id.crop_audio_now).performClick();
		// The cut runs off the main thread; the test waits for its success toast before looking
		// for the file.
		PictureScreensTest.until(() -> "恭喜!处理音频成功!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(FinishedWatermarkActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The cut goes into the save folder, named with the prefix `VID_` plus the song title and
		// ending in `.m4a`.
		File[] cut = new File(AllConstanceData.SavePath).listFiles((dir, name) -> name.startsWith("VID_a_tone") && name.endsWith(".m4a"));
		assertEquals(1, cut.length);
		// 3.0 - 1.0 = 2 s, within 0.1 s.
		assertEquals(2.0, seconds(cut[0]), 0.1);
		assertEquals(5.0, seconds(a), 0.1);// the source is left as it was
		// The counter is shared with the kuaiqu picture saves.
		assertEquals(1, KuaiquConfig.getInpaintSaveCount(app));// one free save used

		// Clears the earlier success toast, so the wait below can only end on the second cut's
		// toast.
		ShadowToast.reset();
		// The second song starts playing, and pausing after 600 ms makes it the one to cut.
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		screen.findViewById(R.id.list_play).performClick();
		assertEquals("b_tone", ((TextView) screen.findViewById(R.id.list_play_current_song_name)).getText().toString());
		screen.findViewById(R.id.crop_audio_now).performClick();// the same seconds 1 to 3
		PictureScreensTest.until(() -> "恭喜!处理音频成功!".equals(ShadowToast.getTextOfLatestToast()));
		cut = new File(AllConstanceData.SavePath).listFiles((dir, name) -> name.startsWith("VID_b_tone") && name.endsWith(".m4a"));
		assertEquals(1, cut.length);
		assertEquals(2.0, seconds(cut[0]), 0.1);
		// b_tone is 3 s long, so the range of 1 to 3 s ends at its last second, and the source
		// keeps its 3 s.
		assertEquals(3.0, seconds(b), 0.1);
	}
}
