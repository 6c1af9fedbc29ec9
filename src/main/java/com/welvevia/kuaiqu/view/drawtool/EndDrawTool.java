/*
 * Adds a done flag for shapes that finish on release; subclasses set it on ACTION_UP, and
 * RectDrawTool reads it to choose its handle radius.
 */
package com.welvevia.kuaiqu.view.drawtool;

/**
 * 有绘制结束的抽象类
 *
 */
public abstract class EndDrawTool extends DrawTool {
	
	protected boolean drawDoneFlag = false; //绘制结束标志位
	public void setDoneFlag(boolean doneFlag){
		this.drawDoneFlag = doneFlag;
	}
	public boolean getDoneFlag(){
		return drawDoneFlag;
	}
	
}
