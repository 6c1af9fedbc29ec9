/*
 * Shows a crop frame on top of RectDrawTool, which handles touches and draws the rectangle and
 * corner icons. It then covers the whole canvas with a translucent color and clears the
 * rectangle's interior with a CLEAR transfer mode. Last it strokes a 3 dp border. super.drawTool
 * must run first because it sets leftX, topY, rightX and bottomY, which every later step reads.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.TypedValue;
import android.view.MotionEvent;

/**
 * 显示裁剪框效果
 *
 */
public class CropRectDrawTool extends RectDrawTool {

	public CropRectDrawTool(Context context) {
		super(context);
	}

	@Override
	public void setDrawPoint(float x, float y, MotionEvent event) {
		super.setDrawPoint(x, y, event);
	}

	@Override
	public void drawTool(Canvas canvas) {
		super.drawTool(canvas);
		
		//绘制阴影
		canvas.drawColor(Color.parseColor("#88ffffff"));
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.argb(0, 255, 255, 255));
		// CLEAR zeros every pixel the rectangle covers whatever the paint color, so the area
		// inside the frame loses the overlay.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		canvas.drawRect(leftX, topY, rightX, bottomY, paint);
		mGuidelinePaint = PaintUtil.newGuidelinePaint();
		// Converts 3 dp to pixels using the display density, so density 3 gives a 9 px border.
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
		super.moveDrawTool(x, y, event);
	}

}
