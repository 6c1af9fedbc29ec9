/*
 * Percent positions map to x values kept one thumb radius in from each edge, so the thumbs stay
 * fully inside the view. xOf and percentOf are inverses, and percentOf clamps to 0-100. A down
 * event picks the thumb nearer the finger, moves drag it while keeping min at or below max, and
 * any other action ends the drag. The listener is called on every move, even when the value did
 * not change.
 */
package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that choose a part of a range, in percent (0-100). With the video's
 * duration set, the thumbs are labelled with their second. The finger moves the nearer thumb, and
 * each move reports (min, max) to the listener.
 */
public class RangeSeekBar extends View {

	public interface OnRangeChangeListener {
		void onRangeChange(double min, double max);
	}

	private double mMin = 0;
	private double mMax = 100;
	private double mDuration; // 秒
	private int mDragging; // 0 无，1 左滑块，2 右滑块
	private final float mRadius;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnRangeChangeListener mListener;

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mRadius = 10 * density;
		mPaint.setTextSize(12 * density);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** In seconds; only labels the thumbs. */
	public void setCurrentVideoDuration(double seconds) {
		mDuration = seconds;
		invalidate();
	}

	public void setOnRangeChangeListener(OnRangeChangeListener listener) {
		mListener = listener;
	}

	private float xOf(double percent) {
		// With a width of 300 px and a radius of 30 (density 3), 50% lands at 30 + 0.5 * 240 =
		// 150.
		return mRadius + (float) (percent / 100 * (getWidth() - 2 * mRadius));
	}

	private double percentOf(float x) {
		// The floor of 1 avoids dividing by zero or by a negative number before layout, or when
		// the view is narrower than two radii.
		double p = (x - mRadius) * 100 / Math.max(1, getWidth() - 2 * mRadius);
		return Math.max(0, Math.min(100, p));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The requested height is 4 radii plus the text size, which leaves room for the thumb and
		// its label above the bar. At density 2 that is 80 + 24 = 104 px.
		int height = (int) (4 * mRadius + mPaint.getTextSize());
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The bar sits 2 radii above the bottom, leaving the thumb room below and the label room
		// above.
		float y = getHeight() - 2 * mRadius;
		mPaint.setStrokeWidth(mRadius / 2);
		mPaint.setColor(Color.GRAY);
		canvas.drawLine(mRadius, y, getWidth() - mRadius, y, mPaint);
		mPaint.setColor(Color.rgb(251, 101, 33));
		canvas.drawLine(xOf(mMin), y, xOf(mMax), y, mPaint);
		for (double p : new double[] { mMin, mMax }) {
			mPaint.setColor(Color.WHITE);
			canvas.drawCircle(xOf(p), y, mRadius, mPaint);
			if (mDuration > 0) {
				// The label gives the second at that thumb. For example, a 60 s video with the
				// thumb at 25% shows "15.0". The default locale may make the decimal mark a comma.
				canvas.drawText(String.format("%.1f", mDuration * p / 100), xOf(p), y - 1.5f * mRadius, mPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Ties go to the left thumb, which is capped at mMax. When both thumbs overlap, the
			// grabbed left thumb can only move left.
			mDragging = Math.abs(x - xOf(mMin)) <= Math.abs(x - xOf(mMax)) ? 1 : 2;
			// This keeps a scrolling parent from taking the gesture during the drag.
			getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDragging == 1) {
				mMin = Math.min(percentOf(x), mMax);
			} else if (mDragging == 2) {
				mMax = Math.max(percentOf(x), mMin);
			}
			if (mListener != null) {
				mListener.onRangeChange(mMin, mMax);
			}
			invalidate();
			break;
		default:
			// Up, cancel and any other action end the drag, so moves that arrive without a new
			// down change nothing.
			mDragging = 0;
		}
		return true;
	}
}
