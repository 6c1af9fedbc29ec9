package com.telsabex.videoclip.template.utils;

import android.util.Log;

/**
 * Log wrapper with the caller's tag.
 */
public class LogUtil {
	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
