package com.welvevia.kuaiqu.view.drawtool;

import android.graphics.Paint;

/**
 * Declaring Cloneable lets the inherited Object.clone copy this paint instead of throwing
 * CloneNotSupportedException.
 */
public class MyPaint extends Paint implements Cloneable{
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
}
