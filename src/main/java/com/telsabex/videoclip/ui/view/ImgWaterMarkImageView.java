/*
 * Draws a watermark drawable over the normal image and, when editable, lets touches move, scale
 * and turn it. The mark's state is a centre point, a scale and a rotation. measureWaterMark turns
 * scale and rotation into the on-screen box size, and both onDraw and the hit frame place that box
 * centred on the point. Every touch goes to the listener first; only an editable view with a mark
 * then handles it. During a pinch, scale and rotation are taken relative to their values when the
 * second finger landed.
 */
package com.telsabex.videoclip.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * An image with a watermark over it. One finger moves the mark, two fingers scale and turn it,
 * and a tap on it calls onTouchInTheWaterMark. The mark is drawn through getWaterMarkMatrix(1)
 * with its centre at the centre point; mViewWidth/mViewHeight are the size it then takes on
 * screen, and getWaterMarkPosition gives its top-left corner.
 */
public class ImgWaterMarkImageView extends ImageView {

	public interface OnWaterMarkViewTouchListener {
		void onWaterMarkViewTouchEvent(MotionEvent event);

		void onTouchInTheWaterMark();
	}

	/**
	 * Rounded width and height of the scaled, turned mark's bounding box. They are recomputed when
	 * the drawable, scale or rotation changes, but not by setCenterPoint.
	 */
	public int mViewWidth;
	public int mViewHeight;
	protected Drawable mWaterMark;
	private Bitmap mWaterMarkBitmap;
	/**
	 * setCenterPoint keeps the caller's object itself, and a drag then shifts that same object in
	 * place.
	 */
	private PointF mCenterPoint = new PointF();
	private float mScale = 1f;
	private float mRotation;
	private boolean mEditable;
	/**
	 * Extra space on each side of the box, used both for the drawn frame and for the hit test on a
	 * touch down.
	 */
	private int mFramePadding;
	private final Paint mFramePaint = new Paint();
	private OnWaterMarkViewTouchListener mListener;

	private float mLastX, mLastY, mStartDistance, mStartAngle, mStartScale, mStartRotation;
	private boolean mInMark, mMoved;

	public ImgWaterMarkImageView(Context context) {
		this(context, null);
	}

	public ImgWaterMarkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(2);
		mFramePaint.setColor(Color.WHITE);
	}

	public void setWaterMarkBitamp(Bitmap bitmap) {
		mWaterMarkBitmap = bitmap;
		// A null bitmap clears the mark and sets mViewWidth and mViewHeight to 0.
		setWaterMarkDrawable(bitmap == null ? null : new BitmapDrawable(getResources(), bitmap));
	}

	public Bitmap getWaterMarkBitmap() {
		return mWaterMarkBitmap;
	}

	public void setWaterMarkDrawable(Drawable drawable) {
		mWaterMark = drawable;
		measureWaterMark();
		invalidate();
	}

	public Drawable getWaterMarkDrawable() {
		return mWaterMark;
	}

	public void setCenterPoint(PointF point) {
		mCenterPoint = point;
		invalidate();
	}

	public PointF getCenterPoint() {
		return mCenterPoint;
	}

	/** An editable mark is framed and follows the fingers. */
	public void setEditable(boolean editable) {
		mEditable = editable;
		invalidate();
	}

	public void setFramePadding(int padding) {
		mFramePadding = padding;
		invalidate();
	}

	public void setImageBitmap(Bitmap bitmap, boolean editable) {
		setImageBitmap(bitmap);
		setEditable(editable);
	}

	public void setOnWaterMarkViewTouchListener(OnWaterMarkViewTouchListener listener) {
		mListener = listener;
	}

	/** The mark's scale and turn, the scale times the given one; no move. */
	public Matrix getWaterMarkMatrix(float scale) {
		Matrix matrix = new Matrix();
		// Scales first, then turns about the origin, so the turned box can have a negative left
		// and top; transformedRect and onDraw take that into account.
		matrix.postScale(mScale * scale, mScale * scale);
		matrix.postRotate(mRotation);
		return matrix;
	}

	/** Top-left corner of the mark on the view, times scale. */
	public PointF getWaterMarkPosition(float scale) {
		// Example: centre (300, 200) and a box of 100 by 60 give (250, 170); with scale 2 that
		// becomes (500, 340).
		return new PointF((mCenterPoint.x - mViewWidth / 2f) * scale, (mCenterPoint.y - mViewHeight / 2f) * scale);
	}

	/** The mark's box through the matrix (as Bitmap.createBitmap(mark, matrix) sizes it). */
	private RectF transformedRect() {
		RectF rect = new RectF(0, 0, mWaterMark.getIntrinsicWidth(), mWaterMark.getIntrinsicHeight());
		getWaterMarkMatrix(1).mapRect(rect);
		return rect;
	}

	private void measureWaterMark() {
		if (mWaterMark == null) {
			mViewWidth = mViewHeight = 0;
		} else {
			RectF rect = transformedRect();
			mViewWidth = Math.round(rect.width());
			mViewHeight = Math.round(rect.height());
		}
	}

	private RectF frame() {
		float left = mCenterPoint.x - mViewWidth / 2f;
		float top = mCenterPoint.y - mViewHeight / 2f;
		return new RectF(left - mFramePadding, top - mFramePadding, left + mViewWidth + mFramePadding, top + mViewHeight + mFramePadding);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mWaterMark == null) {
			return;
		}
		Matrix matrix = getWaterMarkMatrix(1);
		RectF rect = transformedRect();
		// The matrix turns the mark about its own top-left corner, so its box can reach left of or
		// above the origin. Subtracting rect.left and rect.top moves the box's corner to where the
		// box sits around the centre point.
		matrix.postTranslate(mCenterPoint.x - mViewWidth / 2f - rect.left, mCenterPoint.y - mViewHeight / 2f - rect.top);
		canvas.save();
		canvas.concat(matrix);
		mWaterMark.setBounds(0, 0, mWaterMark.getIntrinsicWidth(), mWaterMark.getIntrinsicHeight());
		mWaterMark.draw(canvas);
		canvas.restore();
		if (mEditable) {
			canvas.drawRect(frame(), mFramePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mListener != null) {
			mListener.onWaterMarkViewTouchEvent(event);
		}
		if (!mEditable || mWaterMark == null) {
			return true;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Only a down inside the padded frame can start a drag or a tap on the mark.
			mInMark = frame().contains(x, y);
			mMoved = false;
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the second finger starts a pinch; a third finger leaves the start values as
			// they are.
			if (event.getPointerCount() == 2) {
				mStartDistance = distance(event);
				mStartAngle = angle(event);
				mStartScale = mScale;
				mStartRotation = mRotation;
				// Marks the gesture as moved, so lifting the fingers after a pinch is not taken
				// for a tap.
				mMoved = true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// mStartDistance is 0 after a finger has gone up, or when both fingers landed on the
			// same spot, so no division by zero happens.
			if (event.getPointerCount() >= 2 && mStartDistance > 0) {
				// Example: fingers 100 apart at the start and 150 apart now, with a start scale of
				// 1, give a scale of 1.5.
				mScale = mStartScale * distance(event) / mStartDistance;
				mRotation = mStartRotation + angle(event) - mStartAngle;
				measureWaterMark();
				invalidate();
			} else if (mInMark) {
				float dx = x - mLastX;
				float dy = y - mLastY;
				// Below the touch slop nothing moves and mLastX is kept, so small jitter still
				// counts as a tap. Once past the slop, every move is followed.
				if (mMoved || Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
					mMoved = true;
					mCenterPoint.offset(dx, dy);
					mLastX = x;
					mLastY = y;
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mStartDistance = 0;
			// After a pinch ends, the remaining finger cannot drag the mark until a new down.
			mInMark = false;
			break;
		case MotionEvent.ACTION_UP:
			if (mInMark && !mMoved && mListener != null) {
				mListener.onTouchInTheWaterMark();
			}
			break;
		}
		return true;
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	private static float angle(MotionEvent event) {
		// Angle of the line from the first finger to the second, in degrees. Since y grows
		// downward, the angle grows clockwise, the same way as the rotation given to the matrix.
		return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
	}
}
