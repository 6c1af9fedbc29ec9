/*
 * Keeps its own matrix for the picture; fit resets it to the largest scale that shows all of the
 * picture, centred, whenever the drawable or the view size changes. Two fingers scale the picture
 * about their midpoint, step by step from event to event, between the fit scale and four times it.
 * One finger pans only while the picture is larger than fit, and the pan stops where an
 * overflowing edge would leave a gap. mMoved tells taps from gestures.
 */
package com.telsabex.videoclip.ui.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * A picture fitted to the view that two fingers zoom (up to 4 times) and one finger then pans. The
 * moving listener hears when a pan of the zoomed picture starts and stops (the pager then keeps
 * its hands off); a tap that moves nothing goes to the single-tap listener.
 */
public class MatrixImageView extends ImageView {

	public interface OnMovingListener {
		void startDrag();

		void stopDrag();
	}

	public interface OnSingleTapListener {
		void onSingleTap();
	}

	private OnMovingListener mMovingListener;
	private OnSingleTapListener mSingleTapListener;
	private final Matrix mMatrix = new Matrix();
	/**
	 * Scale at which the whole picture fits; the zoom limits and the pan test are measured against
	 * it.
	 */
	private float mFitScale = 1f;
	private float mLastX, mLastY, mStartDistance;
	private boolean mMoved, mDragging;

	public MatrixImageView(Context context) {
		this(context, null);
	}

	public MatrixImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setOnMovingListener(OnMovingListener listener) {
		mMovingListener = listener;
	}

	public void setOnSingleTapListener(OnSingleTapListener listener) {
		mSingleTapListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/** The whole picture, centred. */
	private void fit() {
		Drawable d = getDrawable();
		// Skipped until the view has a size and the drawable a positive width; onSizeChanged calls
		// it again once the view is laid out.
		if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) {
			return;
		}
		// Example: a 2000 by 1000 picture in a 1000 by 1000 view gives min(0.5, 1) = 0.5, and the
		// offset (0, 250) centres it.
		mFitScale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
		mMatrix.setScale(mFitScale, mFitScale);
		mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * mFitScale) / 2, (getHeight() - d.getIntrinsicHeight() * mFitScale) / 2);
		setImageMatrix(mMatrix);
	}

	private float scale() {
		float[] v = new float[9];
		mMatrix.getValues(v);
		// The matrix only scales evenly and translates, so the x scale is the zoom.
		return v[Matrix.MSCALE_X];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			mMoved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mStartDistance = distance(event);
			mMoved = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2 && mStartDistance > 0) {
				float factor = distance(event) / mStartDistance;
				// Caps the factor so the new scale stays in range: at scale 2 with a fit scale of
				// 1, a factor of 3 becomes 4 / 2 = 2.
				factor = Math.max(mFitScale / scale(), Math.min(4 * mFitScale / scale(), factor));
				mMatrix.postScale(factor, factor, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				// Resets the base on each event, so the next factor is relative to this distance.
				mStartDistance = distance(event);
				setImageMatrix(mMatrix);
			} else if (scale() > mFitScale * 1.01f) {
				float dx = event.getX() - mLastX;
				float dy = event.getY() - mLastY;
				if (!mDragging && mMovingListener != null) {
					mMovingListener.startDrag();
				}
				mDragging = true;
				mMoved = true;
				RectF r = new RectF(getDrawable().getBounds());
				mMatrix.mapRect(r);
				// keep the picture over the view
				dx = r.width() <= getWidth() ? 0 : Math.min(Math.max(dx, getWidth() - r.right), -r.left);
				// Each edge can move only until it reaches the view's edge: with the picture's top
				// at -100, dy = 150 becomes 100. A picture no taller than the view does not move
				// vertically.
				dy = r.height() <= getHeight() ? 0 : Math.min(Math.max(dy, getHeight() - r.bottom), -r.top);
				mMatrix.postTranslate(dx, dy);
				setImageMatrix(mMatrix);
				mLastX = event.getX();
				mLastY = event.getY();
			} else if (Math.hypot(event.getX() - mLastX, event.getY() - mLastY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				mMoved = true;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mStartDistance = 0;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging && mMovingListener != null) {
				mMovingListener.stopDrag();
			}
			mDragging = false;
			// A cancel ends any drag but never counts as a tap.
			if (!mMoved && mSingleTapListener != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
				mSingleTapListener.onSingleTap();
			}
			break;
		}
		return true;
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}
}
