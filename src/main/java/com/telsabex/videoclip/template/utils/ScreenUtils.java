/*
 * Reads the screen size three ways: the default display's size through the window service, the
 * display metrics in pixels, and those pixels divided by density and rounded, which gives dp.
 */
package com.telsabex.videoclip.template.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * The screen's size: in pixels from the display or from the display metrics, and in dp.
 */
public class ScreenUtils {

	public static Point getScreenSize(Context context) {
		Point size = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		return size;
	}

	public static Point getScreenSizeFromDensity(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Example: 1080 pixels at density 3 gives 360 dp; the rounding keeps fractional densities
		// to whole numbers.
		return new Point(Math.round(dm.widthPixels / dm.density), Math.round(dm.heightPixels / dm.density));
	}

	public static Point getScreenSizeFromDm(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}
}
