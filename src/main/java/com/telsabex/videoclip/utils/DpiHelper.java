package com.telsabex.videoclip.utils;

import android.content.Context;

/**
 * The screen's density in dots per inch (160 on a baseline screen).
 */
public class DpiHelper {
	public static float getDpi(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}
}
