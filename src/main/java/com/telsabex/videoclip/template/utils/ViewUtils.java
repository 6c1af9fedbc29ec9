package com.telsabex.videoclip.template.utils;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Hit tests for the template canvas.
 */
public class ViewUtils {

	public static boolean isInButton(MotionEvent event, RectF rect) {
		return rect.contains(event.getX(), event.getY());
	}

	/** The view's frame on the screen. */
	public static Rect getRectInScreen(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
	}
}
