package com.mc.ink.mcmusicplayer.util;

import java.util.Locale;

/** Stands in for the music player library's time text. */
public class TimeUtil {

	/** Milliseconds as mm:ss, e.g. 65000 gives 01:05. */
	public static String timeParse(int ms) {
		int seconds = ms / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
