package com.telsabex.videoclip.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Loose settings kept by key: flags of the watermark dialog and the last camera outputs.
 */
public class SharedPreferencesUtils {
	private static final String FILE_NAME = "share_data";

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/** Stores a String, Integer, Boolean, Float or Long under key; anything else as its text. */
	public static void setParam(Context context, String key, Object object) {
		SharedPreferences.Editor editor = sp(context).edit();
		if (object instanceof Integer) {
			editor.putInt(key, (Integer) object);
		} else if (object instanceof Boolean) {
			editor.putBoolean(key, (Boolean) object);
		} else if (object instanceof Float) {
			editor.putFloat(key, (Float) object);
		} else if (object instanceof Long) {
			editor.putLong(key, (Long) object);
		} else {
			editor.putString(key, String.valueOf(object));
		}
		editor.apply();
	}

	/** Cover of the last recorded video; null until one is saved. */
	public static String getDefaultCurrentCameraVideoPath(Context context) {
		return sp(context).getString("current_camera_video_path", null);
	}

	public static void setDefaultCurrentCameraVideoPath(Context context, String path) {
		setParam(context, "current_camera_video_path", path);
	}

	public static void setDefaultCurrentCameraPhotoPath(Context context, String path) {
		setParam(context, "current_camera_photo_path", path);
	}
}
