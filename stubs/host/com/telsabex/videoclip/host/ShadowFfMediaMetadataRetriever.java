/*
 * Answers metadata of a local file from ffprobe and its frames from ffmpeg, falling back to
 * Robolectric's shadow otherwise.
 */
package com.telsabex.videoclip.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the device's media decoder behind MediaMetadataRetriever: for a local file,
 * duration, size, rotation and bit rate come from ffprobe and frames from ffmpeg. Anything else
 * falls back to Robolectric's own shadow (answers only what a test registered).
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowFfMediaMetadataRetriever extends ShadowMediaMetadataRetriever {
	private String mFile;
	private Map<Integer, String> mMetadata;

	@Implementation
	@Override
	protected void setDataSource(String path) {
		probe(path);
		super.setDataSource(path);
	}

	@Implementation
	@Override
	protected void setDataSource(String path, Map<String, String> headers) {
		probe(path);
		super.setDataSource(path, headers);
	}

	@Implementation
	@Override
	protected void setDataSource(Context context, Uri uri) {
		probe("file".equals(uri.getScheme()) ? uri.getPath() : null);
		super.setDataSource(context, uri);
	}

	@Implementation
	@Override
	protected String extractMetadata(int keyCode) {
		// For a probed file only duration, bit rate, size and rotation are answered; other keys
		// give null, where a device can answer more.
		return mMetadata != null ? mMetadata.get(keyCode) : super.extractMetadata(keyCode);
	}

	/** The frame shown at timeUs (any time when negative), upright as on a device. */
	@Implementation
	@Override
	protected Bitmap getFrameAtTime(long timeUs, int option) {
		if (mMetadata == null) {
			return super.getFrameAtTime(timeUs, option);
		}
		try {
			File png = File.createTempFile("frame", ".png");
			String at = String.format(Locale.US, "%.6f", Math.max(timeUs, 0) / 1e6);
			// option is ignored: ffmpeg picks the frame, while Android uses it to choose a sync
			// frame or the closest frame.
			new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-ss", at, "-i", mFile, "-frames:v", "1", png.getPath())
					.inheritIO().start().waitFor();
			Bitmap frame = BitmapFactory.decodeFile(png.getPath());
			png.delete();
			return frame;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private void probe(String path) {
		mFile = path;
		mMetadata = null;
		if (path == null || !new File(path).isFile()) {
			return;
		}
		try {
			Process p = new ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0",
					"-show_entries", "format=duration,bit_rate:stream=width,height:stream_side_data=rotation",
					"-of", "default=noprint_wrappers=1", path).start();
			Map<String, String> values = new HashMap<>();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			for (String line; (line = in.readLine()) != null; ) {
				int eq = line.indexOf('=');
				if (eq > 0) {
					values.put(line.substring(0, eq), line.substring(eq + 1));
				}
			}
			if (p.waitFor() != 0) {
				return;
			}
			mMetadata = new HashMap<>();
			if (number(values.get("duration"))) {
				mMetadata.put(MediaMetadataRetriever.METADATA_KEY_DURATION,
						String.valueOf(Math.round(Double.parseDouble(values.get("duration")) * 1000)));
			}
			if (number(values.get("bit_rate"))) {
				mMetadata.put(MediaMetadataRetriever.METADATA_KEY_BITRATE, values.get("bit_rate"));
			}
			if (values.containsKey("width")) {
				mMetadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, values.get("width"));
				mMetadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, values.get("height"));
				// ffprobe gives the display matrix angle (counter-clockwise); Android the clockwise one
				int rotation = number(values.get("rotation")) ? (int) Double.parseDouble(values.get("rotation")) : 0;
				mMetadata.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(((-rotation) % 360 + 360) % 360));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static boolean number(String s) {
		return s != null && s.matches("-?[0-9.]+");
	}
}
