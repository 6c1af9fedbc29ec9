/*
 * Draws an arrow from the press point to the finger. setDrawPoint records the start on ACTION_DOWN
 * and follows the finger on ACTION_MOVE. On ACTION_UP it shifts both ends by the canvas margins
 * and sets drawDoneFlag. drawTool strokes the shaft and a two-legged head, which drawArrow builds
 * by rotating the shaft vector both ways with rotateVec and scaling it to the leg length.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

/**
 * 画箭头工具
 *
 */
public class ArrowDrawTool extends EndDrawTool {

	@Override
	public void drawTool(Canvas canvas) {
		// Drawn once the drag has left the press point, which keeps the shaft vector non-zero for
		// rotateVec.
		if(startX != endX || startY != endY)
		drawArrow(canvas,paint,startX,startY,endX,endY);
	}

	@Override
	public void setDrawPoint(float x, float y, MotionEvent event) {
		// The press collapses the end onto the start, so drawTool draws nothing until the first
		// move.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startX = x;
			startY = y;
			endX = startX;
			endY = startY;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			endX = x;
			endY = y;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Until release both ends stay in raw view coordinates; here they are moved into
			// canvas space together, with the end taken from the release point.
			startX = startX-canvasMarginLeft;
			startY =  startY-canvasMarginTop;
			endX = x - canvasMarginLeft;
			endY = y - canvasMarginTop;
			drawDoneFlag = true;
		}
	}

	// 画箭头部分
	public void drawArrow(Canvas canvas, Paint paint, float sx, float sy, float ex, float ey) {
		// 箭头长和宽
		double headLength;
		double headWidth;
		// The head scales with strokes wider than 10: width 12 gives head length 24 and head width
		// 18. Thinner strokes get a fixed 20 by 10 head, so it stays visible.
		if(paint.getStrokeWidth() > 10){
			headLength = paint.getStrokeWidth() * 2 ;
			headWidth = paint.getStrokeWidth() * 1.5;
		}else{
			headLength = 20;
			headWidth = 10;
		}
		// 箭头腿与箭杆的夹角
		double arrowAngle = Math.atan(headWidth/headLength);
		// 箭头腿长度
		double arrowlegLength = Math.sqrt(headWidth*headWidth + headLength*headLength);
		// 箭杆方向向量
		float shaftX = ex - sx;
		float shaftY = ey - sy;
		
		// Rotating the shaft by plus and minus atan(headWidth/headLength) and scaling it to
		// sqrt(w²+l²) gives the two leg vectors; for the default 20 by 10 head that is about
		// ±26.6° and 22.36 px.
		double[] point1 = rotateVec(shaftX,shaftY,arrowAngle,true,arrowlegLength);
		double[] point2 = rotateVec(shaftX,shaftY,-arrowAngle,true,arrowlegLength);
		
		// Subtracting each leg vector from the tip points the legs back toward the start; a shaft
		// from (0,0) to (100,0) gives leg ends at (80,-10) and (80,10).
		double leftX = ex - point1[0];
		double leftY = ey - point1[1];
		double rightX = ex - point2[0];
		double rightY = ey - point2[1];
		
		canvas.drawLine(sx, sy, ex, ey, paint); // 绘制线
		Path triangle = new Path();
		triangle.moveTo(ex, ey);
		// Leg ends are truncated to int, and the second moveTo makes an open V of two strokes
		// rather than a closed shape.
		triangle.lineTo((int) leftX, (int) leftY);
		triangle.moveTo(ex, ey);
		triangle.lineTo((int) rightX, (int) rightY);
		canvas.drawPath(triangle, paint); // 绘制箭头
	}

	/**
	 * 按指定角度旋转向量，并缩放到指定长度
	 * @param touchX  向量X
	 * @param touchY  向量Y
	 * @param angle  角度
	 * @param isChangeLength  是否改变长度，否则返回零向量
	 * @param length  要改变的长度
	 * @return 旋转后X，Y
	 */
	public double[] rotateVec(float touchX,float touchY,double angle,boolean isChangeLength,double length){
		// Stays all zeros when isChangeLength is false, since only the scaling branch fills it.
		double[] newPoint = new double[2];
		//计算旋转后X
		double rotateVectorX = touchX * Math.cos(angle) - touchY * Math.sin(angle);
		//计算旋转后Y
		double rotateVectorY = touchX * Math.sin(angle) + touchY * Math.cos(angle);
		// A zero vector makes l zero and the result NaN; drawTool avoids this by drawing only when
		// the ends differ.
		if(isChangeLength){
			double l = Math.sqrt(rotateVectorX*rotateVectorX + rotateVectorY*rotateVectorY);
			rotateVectorX = rotateVectorX/l*length;
			rotateVectorY = rotateVectorY/l*length;
			newPoint[0] = rotateVectorX;
			newPoint[1] = rotateVectorY;
		}
		
		return newPoint;
	}

	/**
	 * Arrows ignore move events, so a finished arrow keeps its position.
	 */
	@Override
	public void moveDrawTool(float x, float y, MotionEvent event) {
		
		
	}

}
