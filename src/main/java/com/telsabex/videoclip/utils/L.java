package com.telsabex.videoclip.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;

/**
 * Debug log, and the status bar style of a screen: a white bar with dark text
 * (title_black) or a transparent bar with light text (title_white).
 */
public class L {
	private static final String TAG = "VideoClip";

	public static void l(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void ll(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void title_black(Activity activity) {
		if (Build.VERSION.SDK_INT < 23) return;
		Window window = activity.getWindow();
		window.setStatusBarColor(Color.WHITE);
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}

	public static void title_white(Activity activity) {
		if (Build.VERSION.SDK_INT < 21) return;
		Window window = activity.getWindow();
		window.setStatusBarColor(Color.TRANSPARENT);
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
	}
}
