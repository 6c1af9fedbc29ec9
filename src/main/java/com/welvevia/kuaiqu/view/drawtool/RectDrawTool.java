/*
 * Draws a rectangle with a delete icon centred on its top-right corner and a scale icon on its
 * bottom-right corner. setDrawPoint builds the box from press to release like the other shape
 * tools. moveDrawTool drags the whole box by finger deltas, and updateDrawTool resizes it by
 * moving only the end corner. drawTool recomputes the normalized bounds on each call, and
 * subclasses read them after calling super.drawTool. The constructor decodes both icons once.
 */
package com.welvevia.kuaiqu.view.drawtool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.welvevia.kuaiqu.ui.R;
import com.telsabex.videoclip.utils.L;

/**
 * 画矩形工具
 * 
 */
public class RectDrawTool extends EndDrawTool {
	protected Context mContext;
	/**
	 * Normalized bounds, recomputed at the start of each drawTool call from the start and end
	 * points.
	 */
	protected float leftX;
	protected float topY;
	protected float rightX;
	protected float bottomY;
	/**
	 * Only reported through getCircleRadius once the rectangle is finished.
	 */
	protected int circleRadius = 35;
	
	
	/**
	 * Neither paint is set here; the subclasses create them during drawing.
	 */
	protected Paint mBorderPaint;
	protected Paint mGuidelinePaint;
	/**
	 * Last pointer position during a drag, updated on every move so that each offset is measured
	 * from the previous event.
	 */
	private float downX;
	private float downY;

	private float moveX;
	private float moveY;

	/**
	 * Decoded once in the constructor; their pixel sizes are cached in the fields below for corner
	 * placement.
	 */
	private Bitmap scaleBitmap;
	private Bitmap deleteBitmap;

	private int mScaleBitmapWidth;
	private int mScaleBitmapHeight;
	private int mDeleteBitmapWidth;
	private int mDeleteBitmapHeight;
	private RectF scaleRect;
	private RectF deleteRect;
	
	public int getCircleRadius() {

		// Reports 0 while the rectangle is still being drawn and 35 after release.
		return drawDoneFlag ? circleRadius : 0;
	}
	
	public RectDrawTool(Context context) {
		this.mContext = context;
		scaleBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_scale);
		deleteBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_delete);
		mScaleBitmapWidth = scaleBitmap.getWidth();
		mScaleBitmapHeight = scaleBitmap.getHeight();
		mDeleteBitmapWidth = deleteBitmap.getWidth();
		mDeleteBitmapHeight = deleteBitmap.getHeight();
		scaleRect = new RectF();
		deleteRect = new RectF();
	}

	@Override
	public void drawTool(Canvas canvas) {
		leftX = Math.min(startX, endX);
		topY = Math.min(startY, endY);
		rightX = Math.max(startX, endX);
		bottomY = Math.max(startY, endY);
		canvas.drawRect(leftX, topY, rightX, bottomY, paint);

		// 右上角画删除图标
		deleteRect.left = rightX - mDeleteBitmapWidth / 2;
		// Each icon is centred on its corner using integer half sizes: a 48 px icon at rightX 200
		// and topY 100 spans 176 to 224 by 76 to 124.
		deleteRect.top = topY - mDeleteBitmapHeight / 2;
		deleteRect.right = rightX + mDeleteBitmapWidth / 2;
		deleteRect.bottom = topY + mDeleteBitmapHeight / 2;
		// Skipped when the icon's left edge is 2 px or less.
		if(deleteRect.left>2)
		canvas.drawBitmap(deleteBitmap, null, deleteRect, null);

		// 右下角画缩放图标
		scaleRect.left = rightX - mScaleBitmapWidth / 2;
		scaleRect.top = bottomY - mScaleBitmapHeight / 2;
		scaleRect.right = rightX + mScaleBitmapWidth / 2;
		scaleRect.bottom = bottomY + mScaleBitmapHeight / 2;
		// Only the left edge is tested, so an icon reaching past the top, right or bottom still
		// draws.
		if(scaleRect.left>2)
		canvas.drawBitmap(scaleBitmap, null, scaleRect, null);

	}

	@Override
	public void setDrawPoint(float x, float y, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startX = x;
			startY = y;
			endX = startX;
			endY = startY;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			endX = x;
			endY = y;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Both corners are moved into canvas space only at release, the end from the release
			// point.
			startX = startX - canvasMarginLeft;
			startY = startY - canvasMarginTop;
			endX = x - canvasMarginLeft;
			endY = y - canvasMarginTop;
			drawDoneFlag = true;
		}
	}

	@Override
	public void moveDrawTool(float x, float y, MotionEvent event) {
		// Logs every event's action code before handling it.
		L.l("======Action:" + event.getAction());
		// Reads the event's own coordinates, not x and y; only their differences move the box, so
		// any fixed margin cancels out.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Offsets add up step by step: a press at 100 followed by moves to 110 and 125 shifts
			// the box by 10 and then 15.
			float offsetX = event.getX() - downX;
			float offsetY = event.getY() - downY;
			downX = event.getX();
			downY = event.getY();
			startX = startX + offsetX;
			endX = endX + offsetX;
			startY = startY + offsetY;
			endY = endY + offsetY;
		}

	}

	/**
	 * 绘制三等分的辅助线
	 * @param canvas
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	private void drawRuleOfThirdsGuidelines(Canvas canvas, float left, float top, float right, float bottom) {

	      // Draw vertical guidelines.
	      final float oneThirdCropWidth = (right - left) / 3; 

	      // Splits the width into thirds: left 0 and right 300 give vertical lines at 100 and 200.
	      // mGuidelinePaint must already be set.
	      final float x1 = left + oneThirdCropWidth; 
	      canvas.drawLine(x1, top, x1, bottom, mGuidelinePaint); 
	      final float x2 = right - oneThirdCropWidth; 
	      canvas.drawLine(x2, top, x2, bottom, mGuidelinePaint); 

	      
	      // Draw horizontal guidelines.
	      final float oneThirdCropHeight = (bottom - top) / 3; 

	      // Same split vertically: top 0 and bottom 90 give horizontal lines at 30 and 60.
	      final float y1 = top + oneThirdCropHeight; 
	      canvas.drawLine(left, y1, right, y1, mGuidelinePaint); 
	      final float y2 = bottom - oneThirdCropHeight; 
	      canvas.drawLine(left, y2, right, y2, mGuidelinePaint); 

	}
	
	/**
	 * ACTION_DOWN copies the four coordinates as passed, with no margin shift. ACTION_MOVE and
	 * ACTION_UP move only the end corner, subtracting the margins on every event, so the box
	 * resizes from the fixed opposite corner.
	 */
	public void updateDrawTool(float sx, float sy, float ex, float ey, float x, float y, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startX = sx;
			startY = sy;
			endX = ex;
			endY = ey;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			endX = x - canvasMarginLeft;
			endY = y - canvasMarginTop;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			endX = x - canvasMarginLeft;
			endY = y - canvasMarginTop;
			drawDoneFlag = true;
		}
	}

}
