package com.welvevia.kuaiqu.view.drawtool;

import android.graphics.Paint;

/**
 * Declaring Cloneable lets callers copy this paint. The copy is a new paint with the same
 * settings, not Object.clone's field copy, which would share the native paint.
 */
public class MyPaint extends Paint implements Cloneable{
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		MyPaint copy = new MyPaint();
		copy.set(this);
		return copy;
	}
	
}
