/*
 * Darkens the picture while the view is pressed, using a gray multiply filter.
 */
package com.telsabex.videoclip.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image button that darkens its picture while pressed. */
public class FilterImageView extends ImageView {

	public FilterImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		if (pressed) {
			setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
		} else {
			// Clears any color filter on the view, including one set from outside this class.
			clearColorFilter();
		}
	}
}
