/*
 * Relative layout that measures itself and its children as a square whose side is the width it is
 * given.
 */
package com.telsabex.videoclip.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {

	public SquareLayout(Context context) {
		super(context);
	}

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0,widthMeasureSpec), getDefaultSize(0,heightMeasureSpec));
		// 以测得的宽度作为边长，使布局保持正方形
		int childWidthSize = getMeasuredWidth();
		// Example: a width spec of at most 400 px gives side 400, so both specs become EXACTLY
		// 400, whatever height the parent offered.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}
}
