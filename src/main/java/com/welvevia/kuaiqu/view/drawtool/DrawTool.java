/*
 * Holds the state shared by every drawable shape: a paint, start and end points, and the canvas
 * margins that subclasses subtract on release. Subclasses supply drawing, touch placement and
 * moving. clone is Object's shallow copy, so a clone shares the same MyPaint object unless the
 * caller replaces it.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * 可绘制对象抽象类
 *
 */
public abstract class DrawTool implements Cloneable{
	/*可绘制对象特征*/	
	public MyPaint paint = new MyPaint();//画笔
	public float startX; //起始点X
	public float startY; //起始点Y
	public float endX; //结束点X
	public float endY; //结束点Y
	
	public float canvasMarginLeft = 0; //编辑图宽于屏宽时，左边优先剪切了便宽，记录其宽。
	public float canvasMarginTop = 0; //编辑图高于屏高时，顶部优先剪切了长高，记录其高。
	
	public int layerIndex = -1;
	
	/*可绘制对象动作*/
	public abstract void drawTool(Canvas canvas); //绘制工具
	public abstract void setDrawPoint(float x, float y, MotionEvent event); //重置绘制点
	public abstract void moveDrawTool(float x, float y, MotionEvent event); //移动工具
	
	public DrawTool(){
		
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
}
