package com.mc.ink.mcmusicplayer.util;

import android.util.Log;

/** Stands in for the music player library's log. */
public class LogUtil {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
