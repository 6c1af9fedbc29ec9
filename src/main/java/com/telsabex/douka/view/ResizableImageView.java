package com.telsabex.douka.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

/**
 * An image view whose measured height follows its drawable's aspect ratio, so an image fills the
 * given width without distortion.
 */
public class ResizableImageView extends AppCompatImageView {
	public ResizableImageView(Context context) {
		super(context);
	}

	public ResizableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable d = getDrawable();
		if (null != d) {
			// Height follows the drawable's aspect ratio at the given width
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			// Width 300 with a 400x200 drawable gives ceil(300 * 200 / 400) = 150; this needs a
			// positive intrinsic width.
			int height = (int) Math.ceil(width * (float) d.getIntrinsicHeight() / d.getIntrinsicWidth());
			setMeasuredDimension(width, height);
		} else {
			// Without a drawable, normal ImageView measuring applies.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
