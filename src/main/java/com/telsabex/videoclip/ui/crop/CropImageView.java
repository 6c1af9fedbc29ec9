/*
 * Keeps two rectangles, the video's and the crop frame inside it, dims the part of the video
 * outside the frame and outlines the frame. A touch down picks a mode in mCorner, and the later
 * moves follow that mode until the next down. Each move is a delta from the last event and is
 * clamped, so the frame stays within the video and no side gets shorter than twice the touch size.
 */
package com.telsabex.videoclip.ui.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The crop frame over the video: setVideoRect gives the video's rectangle (in this view's
 * coordinates, which are its parent's), and the frame starts as all of it. A finger near a corner
 * moves that corner, inside the frame moves the frame; it stays within the video. getMoved tells
 * whether the user changed it.
 */
public class CropImageView extends View {
	private final RectF mVideoRect = new RectF();
	private final RectF mCropRect = new RectF();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * 24 dp in pixels: how close a finger must come to a corner to grab it. The outline stroke is
	 * an eighth of it, and the shortest side allowed is twice it.
	 */
	private final float mTouchSize;
	private boolean mMoved;
	/**
	 * -2 is set on each down and means the touch hit neither a corner nor the frame, so the
	 * gesture is ignored.
	 */
	private int mCorner; // -1 拖动整个框，0..3 左上、右上、左下、右下角
	private float mLastX, mLastY;

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSize = 24 * getResources().getDisplayMetrics().density;
	}

	public void setVideoRect(float left, float top, float right, float bottom) {
		mVideoRect.set(left, top, right, bottom);
		mCropRect.set(mVideoRect);
		mMoved = false;
		invalidate();
	}

	public boolean getMoved() {
		return mMoved;
	}

	public RectF getCropRect() {
		return new RectF(mCropRect);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.argb(128, 0, 0, 0));
		canvas.drawRect(mVideoRect.left, mVideoRect.top, mVideoRect.right, mCropRect.top, mPaint);
		canvas.drawRect(mVideoRect.left, mCropRect.bottom, mVideoRect.right, mVideoRect.bottom, mPaint);
		canvas.drawRect(mVideoRect.left, mCropRect.top, mCropRect.left, mCropRect.bottom, mPaint);
		canvas.drawRect(mCropRect.right, mCropRect.top, mVideoRect.right, mCropRect.bottom, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mTouchSize / 8);
		mPaint.setColor(Color.rgb(251, 101, 33));
		canvas.drawRect(mCropRect, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mCorner = -2;
			float[][] corners = { { mCropRect.left, mCropRect.top }, { mCropRect.right, mCropRect.top },
					{ mCropRect.left, mCropRect.bottom }, { mCropRect.right, mCropRect.bottom } };
			for (int i = 0; i < 4; i++) {
				// There is no break here: when the frame is small enough that several corners are
				// in reach, the highest index wins, e.g. bottom-right over top-left.
				if (Math.abs(x - corners[i][0]) < mTouchSize && Math.abs(y - corners[i][1]) < mTouchSize) {
					mCorner = i;
				}
			}
			if (mCorner == -2 && mCropRect.contains(x, y)) {
				mCorner = -1;
			}
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && mCorner != -2) {
			float dx = x - mLastX, dy = y - mLastY;
			if (mCorner == -1) {
				// Clamps the shift so each edge stays within the video: with the frame's left 10
				// past the video's left, dx = -30 becomes -10.
				dx = Math.max(mVideoRect.left - mCropRect.left, Math.min(mVideoRect.right - mCropRect.right, dx));
				dy = Math.max(mVideoRect.top - mCropRect.top, Math.min(mVideoRect.bottom - mCropRect.bottom, dy));
				mCropRect.offset(dx, dy);
			} else {
				float min = 2 * mTouchSize;
				// Even indices (0, 2) are left corners and indices below 2 are top ones. Each
				// moved edge stays inside the video and at least min from its opposite edge.
				if (mCorner % 2 == 0) {
					mCropRect.left = Math.max(mVideoRect.left, Math.min(mCropRect.right - min, mCropRect.left + dx));
				} else {
					mCropRect.right = Math.min(mVideoRect.right, Math.max(mCropRect.left + min, mCropRect.right + dx));
				}
				if (mCorner < 2) {
					mCropRect.top = Math.max(mVideoRect.top, Math.min(mCropRect.bottom - min, mCropRect.top + dy));
				} else {
					mCropRect.bottom = Math.min(mVideoRect.bottom, Math.max(mCropRect.top + min, mCropRect.bottom + dy));
				}
			}
			mMoved = true;
			invalidate();
		}
		// Recorded on every event, so the first move measures from the down point.
		mLastX = x;
		mLastY = y;
		// Returning false for a down that misses the frame lets the touch reach views beneath, and
		// this view then gets no further events of that gesture.
		return mCorner != -2;
	}
}
