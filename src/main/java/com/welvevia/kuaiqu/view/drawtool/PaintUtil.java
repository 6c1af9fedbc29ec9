/*
 * Builds a new guideline Paint on every call, so a caller may change the one it gets without
 * affecting any other.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.graphics.Color;
import android.graphics.Paint;

public class PaintUtil {

	/** 辅助线画笔：1 像素半透明白线 */
	public static Paint newGuidelinePaint() {
		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#AAFFFFFF"));
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);
		return paint;
	}
}
