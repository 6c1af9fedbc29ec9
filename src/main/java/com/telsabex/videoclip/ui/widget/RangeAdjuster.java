/*
 * A strip of evenly spaced ticks with two thumbs; setmTickCount resets the range to the whole
 * strip. Drawing shades everything outside the thumbs and marks each thumb with a thin bar. A
 * touch down picks the thumb nearer the finger, and moves snap the finger to the nearest tick. The
 * left index is kept below the right one, so the range never shrinks to nothing. The listener is
 * called only when an index actually changes.
 */
package com.telsabex.videoclip.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two thumbs on evenly spaced ticks across the frame strip, marking the kept range (ticks 0 to
 * count-1, the right thumb starting on the last). The finger moves the nearer thumb from tick to
 * tick; each change of index is reported.
 */
public class RangeAdjuster extends View {

	public interface OnRangeAdjusterChangeListener {
		void onIndexChangeListener(RangeAdjuster rangeAdjuster, int leftThumbIndex, int rightThumbIndex);
	}

	private int mTickCount = 2;
	private int mLeftIndex = 0;
	private int mRightIndex = 1;
	private boolean mDragLeft;
	private final Paint mPaint = new Paint();
	private OnRangeAdjusterChangeListener mListener;

	public RangeAdjuster(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setmTickCount(int tickCount) {
		// Fewer than two ticks would make the tickCount-1 divisor in xOf and indexOf zero.
		// Example: setmTickCount(10) gives the range 0 to 9.
		mTickCount = Math.max(2, tickCount);
		mLeftIndex = 0;
		mRightIndex = mTickCount - 1;
		invalidate();
	}

	public void setOnRangeAdjusterChangeListener(OnRangeAdjusterChangeListener listener) {
		mListener = listener;
	}

	private float xOf(int index) {
		return (float) index * getWidth() / (mTickCount - 1);
	}

	private int indexOf(float x) {
		// Example: width 900 with 10 ticks, x=430 gives round(430*9/900)=round(4.3)=4. Math.max(1,
		// width) avoids dividing by zero before layout.
		return Math.max(0, Math.min(mTickCount - 1, Math.round(x * (mTickCount - 1) / Math.max(1, getWidth()))));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float thumb = 3 * getResources().getDisplayMetrics().density;
		mPaint.setColor(Color.argb(150, 0, 0, 0));
		canvas.drawRect(0, 0, xOf(mLeftIndex), getHeight(), mPaint);
		canvas.drawRect(xOf(mRightIndex), 0, getWidth(), getHeight(), mPaint);
		mPaint.setColor(Color.rgb(251, 101, 33));
		canvas.drawRect(xOf(mLeftIndex), 0, xOf(mLeftIndex) + thumb, getHeight(), mPaint);
		canvas.drawRect(xOf(mRightIndex) - thumb, 0, xOf(mRightIndex), getHeight(), mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int index = indexOf(event.getX());
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// When both thumbs are equally far from the finger, the right thumb is picked.
			mDragLeft = Math.abs(event.getX() - xOf(mLeftIndex)) < Math.abs(event.getX() - xOf(mRightIndex));
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// Example: with the right thumb on 5, dragging the left thumb to tick 7 gives min(7,
			// 4)=4, so it stops one tick short.
			int left = mDragLeft ? Math.min(index, mRightIndex - 1) : mLeftIndex;
			int right = mDragLeft ? mRightIndex : Math.max(index, mLeftIndex + 1);
			if (left != mLeftIndex || right != mRightIndex) {
				mLeftIndex = left;
				mRightIndex = right;
				invalidate();
				if (mListener != null) {
					mListener.onIndexChangeListener(this, mLeftIndex, mRightIndex);
				}
			}
		}
		return true;
	}
}
