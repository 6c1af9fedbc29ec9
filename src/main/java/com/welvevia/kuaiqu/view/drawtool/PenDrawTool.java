/*
 * Records a freehand stroke as a Path. ACTION_DOWN starts a fresh path and each ACTION_MOVE
 * appends a straight segment to the finger. ACTION_UP translates the whole path by the negative
 * canvas margins into a new path and marks it done. drawTool strokes whichever path is current,
 * including one passed in through setPath.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.view.MotionEvent;

/**
 * 画线工具
 *
 */
public class PenDrawTool extends EndDrawTool{
	
	private Path path; //路径
	
	public PenDrawTool(){
		path = new Path();
	}
	
	@Override
	public void drawTool(Canvas canvas) {
		canvas.drawPath(getPath(), paint);
	}
	
	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}

	@Override
	public void setDrawPoint(float x, float y, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// A new path on each press drops any earlier stroke held by this tool.
			path = new Path(); //每次只保存一条线
			startX = x;
			startY = y;
			endX = startX;
			endY = startY;
			path.moveTo(startX, startY);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			endX = x;
			endY = y;
			path.lineTo(x, y);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// The margin shift is applied once to the whole path at release: margins (30,0) move a
			// point at (130,40) to (100,40).
			Matrix matrix = new Matrix();
			matrix.postTranslate(-canvasMarginLeft, -canvasMarginTop);
			Path dstPath = new Path();
			path.transform(matrix, dstPath);
			path = dstPath;
			drawDoneFlag = true;
		}
	}

	@Override
	public void moveDrawTool(float x, float y, MotionEvent event) {
	}
	
}
