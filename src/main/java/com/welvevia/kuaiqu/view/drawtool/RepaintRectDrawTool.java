/*
 * Draws a filled rectangle with its corner icons through RectDrawTool, then strokes a 3 dp border
 * over it. Touch and move handling go straight to RectDrawTool. The factory gives this tool a FILL
 * paint, so the whole area is painted in the configured color.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;

/**
 * 当前矩形区域内，画实心块。
 *
 */
public class RepaintRectDrawTool extends RectDrawTool {

	public RepaintRectDrawTool(Context context) {
		super(context);
	}

	@Override
	public void setDrawPoint(float x, float y, MotionEvent event) {
		super.setDrawPoint(x, y, event);
	}

	@Override
	public void drawTool(Canvas canvas) {
		// Sets the bounds used below and draws the fill and the corner icons; the border goes on
		// top.
		super.drawTool(canvas);
		
		// The border paint is rebuilt on every draw, and its width follows the display density: 3
		// dp is 6 px at density 2.
		mGuidelinePaint = PaintUtil.newGuidelinePaint();
		float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
		        mContext.getResources().getDisplayMetrics());
		// 矩形
		mBorderPaint = new Paint();
		mBorderPaint.setColor(Color.parseColor("#AAFFFFFF"));
		mBorderPaint.setStrokeWidth(strokeWidth);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(leftX, topY, rightX, bottomY, mBorderPaint);
		
		
	}

	@Override
	public void moveDrawTool(float x, float y, MotionEvent event) {
		// Drags the whole box by finger deltas through RectDrawTool.
		super.moveDrawTool(x, y, event);
	}

}
