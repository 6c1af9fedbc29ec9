/*
 * Base for views that show a picture fitted into a given area. setBackgroundBitmap keeps a mutable
 * full-size copy, and calculateBitmapScale draws that copy scaled into a fresh display bitmap and
 * centres it. setViewWidthHeight must come first, because the scale is computed from mWidth and
 * mHeight only when a picture is set, and changing the size later recomputes nothing.
 */
package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * 绘图视图的基类：在 setViewWidthHeight 给出的区域内显示背景图。
 * mBackgroundBitmap 是原图大小的可写副本；calculateBitmapScale 由它重建一张干净的、
 * 缩放到视图内的可写显示图 currentBackgroundBitmap，并算出其左上角 currentDrawPoint。
 */
public abstract class AbstractDrawView extends View {

	public enum SHOW_TYPE { SCALE }

	public enum POSITION { CENTER_CENTER }

	protected Bitmap mBackgroundBitmap;
	protected Bitmap currentBackgroundBitmap;
	protected PointF currentDrawPoint = new PointF();
	protected float mBitmapScale = 1; // 显示图/原图
	protected int mWidth;
	protected int mHeight;
	protected Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	protected SHOW_TYPE currentType = SHOW_TYPE.SCALE;

	public AbstractDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewWidthHeight(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public void setBackgroundBitmap(Bitmap bitmap, SHOW_TYPE showType, POSITION position) {
		// Copying leaves the caller's bitmap untouched when subclasses edit mBackgroundBitmap's
		// pixels; passing null clears the picture.
		mBackgroundBitmap = bitmap == null ? null : bitmap.copy(bitmap.getConfig(), true);
		currentType = showType;
		calculateBitmapScale(showType);
		invalidate();
	}

	/** SCALE：等比缩放到视图内，居中显示 */
	protected void calculateBitmapScale(SHOW_TYPE showType) {
		if (mBackgroundBitmap == null) {
			currentBackgroundBitmap = null;
			return;
		}
		int bw = mBackgroundBitmap.getWidth();
		int bh = mBackgroundBitmap.getHeight();
		// For example, a 1080x1920 view and a 2000x1000 picture give min(0.54, 1.92) = 0.54, a
		// 1080x540 display bitmap and a draw point of (0, 690). With no size set, the scale is 1.
		mBitmapScale = mWidth > 0 && mHeight > 0 ? Math.min((float) mWidth / bw, (float) mHeight / bh) : 1;
		// The floor of 1 keeps a very small scale from asking createBitmap for a zero size, which
		// it rejects.
		int w = Math.max(1, Math.round(bw * mBitmapScale));
		int h = Math.max(1, Math.round(bh * mBitmapScale));
		currentBackgroundBitmap = Bitmap.createBitmap(w, h, mBackgroundBitmap.getConfig());
		new Canvas(currentBackgroundBitmap).drawBitmap(mBackgroundBitmap, null, new Rect(0, 0, w, h), mPaint);
		// A negative offset, when the bitmap is wider or taller than the view, is clamped to 0.
		currentDrawPoint.set(Math.max(0, (mWidth - w) / 2), Math.max(0, (mHeight - h) / 2));
	}
}
