/*
 * Converts between Drawable and Bitmap. A bitmap drawable hands back its own bitmap; any other
 * drawable is rendered onto a new ARGB_8888 bitmap.
 */
package com.telsabex.videoclip.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/** Between drawables and bitmaps. */
public class DrawableBitmapUtils {

	public static Drawable bitmapToDrawable(Resources res, Bitmap bitmap) {
		return new BitmapDrawable(res, bitmap);
	}

	/** A bitmap drawable's own bitmap; any other drawable drawn at its intrinsic size. */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			// This is the drawable's own bitmap, not a copy, so changing or recycling it affects
			// the drawable as well.
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// A drawable without an intrinsic size, such as a color drawable that reports -1, is drawn
		// on a 1x1 bitmap.
		int w = Math.max(1, drawable.getIntrinsicWidth());
		int h = Math.max(1, drawable.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
