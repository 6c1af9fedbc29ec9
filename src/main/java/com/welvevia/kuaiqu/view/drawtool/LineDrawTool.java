/*
 * Draws a straight segment. ACTION_DOWN puts both ends at the press point and ACTION_MOVE moves
 * the end with the finger. ACTION_UP shifts both ends by the canvas margins and marks the line
 * done.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * 画直线工具
 *
 */
public class LineDrawTool extends EndDrawTool {

	@Override
	public void drawTool(Canvas canvas) {
		canvas.drawLine(startX, startY, endX, endY, paint);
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
			// The start is shifted only at release: with a left margin of 50, a press at x 120 is
			// stored as 70.
			startX = startX-canvasMarginLeft;
			startY =  startY-canvasMarginTop;
			endX = x - canvasMarginLeft;
			endY = y - canvasMarginTop;
			drawDoneFlag = true;
		}
	}

	/**
	 * Lines ignore move events, so a finished line cannot be dragged.
	 */
	@Override
	public void moveDrawTool(float x, float y, MotionEvent event) {
		
		
	}

}
