/*
 * Tests whether a point lies in a rectangle, edges included, so a point exactly on right or bottom
 * counts as inside.
 */
package com.welvevia.kuaiqu.utils;

import android.graphics.PointF;
import android.graphics.RectF;

public class MathUtils {

	/** 点是否在矩形内（含边） */
	public static boolean calculateInRect(RectF rect, PointF point) {
		return point.x >= rect.left && point.x <= rect.right && point.y >= rect.top && point.y <= rect.bottom;
	}
}
