/*
 * Draws an oval inside the box spanned by the press point and the current point. Touch handling
 * matches the line tool: points follow the finger, and on release both ends shift by the canvas
 * margins and the oval is marked done.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * 画圆工具
 *
 */
public class OvalDrawTool extends EndDrawTool {

	@Override
	public void drawTool(Canvas canvas) {
		// min and max normalize the box, so dragging up or left still works: start (100,80) and
		// end (40,20) give RectF(40,20,100,80).
		float lx = Math.min(startX, endX);
		float ly = Math.min(startY, endY);
		float rx = Math.max(startX, endX);
		float ry = Math.max(startY, endY);
		canvas.drawOval(new RectF(lx, ly, rx, ry), paint);
	}

	@Override
	public void setDrawPoint(float x, float y, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startX = x;
			startY = y;
			endX = startX;
			endY = startY;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			endX = x;
			endY = y;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			startX = startX-canvasMarginLeft;
			startY =  startY-canvasMarginTop;
			endX = x - canvasMarginLeft;
			endY = y - canvasMarginTop;
			drawDoneFlag = true;
		}
		
	}

	/**
	 * Ovals ignore move events, so a finished oval stays where it was drawn.
	 */
	@Override
	public void moveDrawTool(float x, float y, MotionEvent event) {
		
	}

}
