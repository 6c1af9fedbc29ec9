/*
 * Strokes are recorded in an ALPHA_8 mask the size of the display bitmap, in coordinates relative
 * to the picture's top-left corner. onDraw shows the mask in translucent red over the picture.
 * pressDealMat scales the mask up to the full-size picture and counts any pixel with alpha above 0
 * as a hole. It rewrites those pixels through inpaint, rebuilds the display bitmap and starts an
 * empty mask. Setting a new background always replaces the mask, so strokes never carry over to
 * another picture.
 */
package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.telsabex.videoclip.utils.BitmapUtil;
import com.telsabex.videoclip.utils.FileUtils;
import com.telsabex.videoclip.utils.ImageUtil;

import java.io.File;

/**
 * The picture with a mask the finger paints over a watermark. pressDealMat() repairs the masked
 * pixels of the full-size picture from their surroundings (filled from the edge of the mask
 * inwards, then smoothed), pressSaveMat(dir) saves the picture as it stands.
 */
public class PaintMatMaskDrawView extends AbstractDrawView {
	/**
	 * Each round is one pass over the hole's bounding box, so the cost grows linearly with this
	 * number.
	 */
	private static final int SMOOTH_ROUNDS = 100;

	private Bitmap mMask; // 显示图大小，涂过的地方不透明
	private final Path mPath = new Path();
	private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mShowPaint = new Paint();
	private int mPenSize = 30;
	private boolean mHaveLine;

	public PaintMatMaskDrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMaskPaint.setStyle(Paint.Style.STROKE);
		mMaskPaint.setStrokeCap(Paint.Cap.ROUND);
		mMaskPaint.setStrokeJoin(Paint.Join.ROUND);
		mMaskPaint.setColor(Color.BLACK);
		mShowPaint.setColor(Color.argb(140, 255, 0, 0));
	}

	public void setPenSize(int penSize) {
		mPenSize = Math.max(1, penSize);
	}

	public int getPenSize() {
		return mPenSize;
	}

	public boolean getHaveLine() {
		return mHaveLine;
	}

	@Override
	public void setBackgroundBitmap(Bitmap bitmap, SHOW_TYPE showType, POSITION position) {
		super.setBackgroundBitmap(bitmap, showType, position);
		// The mask is made after super because its size comes from the display bitmap that super
		// has just rebuilt.
		newMask();
	}

	private void newMask() {
		mHaveLine = false;
		mMask = currentBackgroundBitmap == null ? null
				: Bitmap.createBitmap(currentBackgroundBitmap.getWidth(), currentBackgroundBitmap.getHeight(), Bitmap.Config.ALPHA_8);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (currentBackgroundBitmap != null) {
			canvas.drawBitmap(currentBackgroundBitmap, currentDrawPoint.x, currentDrawPoint.y, mPaint);
			// mMask is non-null here because newMask builds it whenever currentBackgroundBitmap
			// exists.
			canvas.drawBitmap(mMask, currentDrawPoint.x, currentDrawPoint.y, mShowPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mMask == null) {
			return true;
		}
		// Shifting by the draw point keeps the mask aligned with the picture drawn at
		// currentDrawPoint.
		float x = event.getX() - currentDrawPoint.x;
		float y = event.getY() - currentDrawPoint.y;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mPath.reset();
			mPath.moveTo(x, y);
			// This tiny segment makes a tap without movement still leave a round dot.
			mPath.lineTo(x + 0.1f, y);
		} else {
			mPath.lineTo(x, y);
		}
		mMaskPaint.setStrokeWidth(mPenSize);
		// The whole path since the last down event is drawn again at the current pen size. The
		// mask therefore accumulates every stroke, and a pen-size change redraws the current
		// stroke at the new width.
		new Canvas(mMask).drawPath(mPath, mMaskPaint);
		mHaveLine = true;
		invalidate();
		return true;
	}

	/** Repairs what the mask covers, then clears the mask. */
	public void pressDealMat() {
		// Without a stroke since the last new mask there is nothing to repair.
		if (mBackgroundBitmap == null || !mHaveLine) {
			return;
		}
		int w = mBackgroundBitmap.getWidth();
		int h = mBackgroundBitmap.getHeight();
		// Filtered scaling gives the stroke edges partial alpha. Because any alpha counts as a
		// hole, the repaired area reaches slightly past the painted edge.
		Bitmap mask = Bitmap.createScaledBitmap(mMask, w, h, true);
		int[] alpha = new int[w * h];
		mask.getPixels(alpha, 0, w, 0, 0, w, h);
		boolean[] hole = new boolean[w * h];
		for (int i = 0; i < alpha.length; i++) {
			hole[i] = (alpha[i] >>> 24) > 0;
		}
		int[] pixels = new int[w * h];
		mBackgroundBitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		inpaint(pixels, hole, w, h);
		mBackgroundBitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		// Rebuilding the display bitmap from the repaired picture is what makes the result
		// visible.
		calculateBitmapScale(currentType);
		newMask();
		invalidate();
	}

	/**
	 * Fills the hole ring by ring from its edge with the mean of the known neighbours, then
	 * smooths it towards the mean of its four neighbours (which the edge holds fixed). Only the
	 * box around the hole is visited.
	 */
	private static void inpaint(int[] p, boolean[] hole, int w, int h) {
		// When no pixel is a hole, x1 stays -1. The fill loop then never starts and the smoothing
		// loop runs zero rounds.
		int x0 = w, y0 = h, x1 = -1, y1 = -1;
		for (int i = 0; i < hole.length; i++) {
			if (hole[i]) {
				x0 = Math.min(x0, i % w);
				x1 = Math.max(x1, i % w);
				y0 = Math.min(y0, i / w);
				y1 = Math.max(y1, i / w);
			}
		}
		boolean[] known = new boolean[hole.length];
		for (int i = 0; i < hole.length; i++) {
			known[i] = !hole[i];
		}
		int[] sum = new int[4];
		// Each pass reads only known and marks new pixels in next, so the hole shrinks exactly one
		// ring per pass. For example, a stripe 5 pixels wide is filled in 3 passes: the two outer
		// columns, then the next two, then the middle.
		for (boolean more = x1 >= 0; more; ) {
			boolean[] next = known.clone();
			more = false;
			boolean filled = false;
			for (int y = y0; y <= y1; y++) {
				for (int x = x0; x <= x1; x++) {
					if (known[y * w + x]) {
						continue;
					}
					sum[0] = sum[1] = sum[2] = sum[3] = 0;
					for (int ny = Math.max(0, y - 1); ny <= Math.min(h - 1, y + 1); ny++) {
						for (int nx = Math.max(0, x - 1); nx <= Math.min(w - 1, x + 1); nx++) {
							if (known[ny * w + nx]) {
								add(sum, p[ny * w + nx]);
							}
						}
					}
					if (sum[3] > 0) {
						p[y * w + x] = mean(sum);
						next[y * w + x] = filled = true;
					} else {
						more = true;
					}
				}
			}
			known = next;
			// Pixels with no known pixel anywhere, such as those in a fully masked picture, keep
			// their old colours.
			more &= filled; // 没有已知像素时停下
		}
		// Pixels are updated in place, so a pixel already sees neighbours changed earlier in the
		// same round. Non-hole pixels never change and anchor the result.
		for (int round = 0; round < SMOOTH_ROUNDS && x1 >= 0; round++) {
			for (int y = y0; y <= y1; y++) {
				for (int x = x0; x <= x1; x++) {
					int i = y * w + x;
					if (hole[i]) {
						sum[0] = sum[1] = sum[2] = sum[3] = 0;
						// At the picture border only the neighbours that exist are averaged, for
						// example two at a corner.
						if (x > 0) add(sum, p[i - 1]);
						if (x < w - 1) add(sum, p[i + 1]);
						if (y > 0) add(sum, p[i - w]);
						if (y < h - 1) add(sum, p[i + w]);
						p[i] = mean(sum);
					}
				}
			}
		}
	}

	private static void add(int[] sum, int color) {
		// Only RGB is summed and mean() builds an opaque colour, so repaired pixels lose any alpha
		// they had.
		sum[0] += Color.red(color);
		sum[1] += Color.green(color);
		sum[2] += Color.blue(color);
		sum[3]++;
	}

	private static int mean(int[] sum) {
		// Adding half the count before dividing rounds to the nearest value. For example, a red
		// sum of 10 over 4 neighbours gives (10 + 2) / 4 = 3 rather than 2.
		int half = sum[3] / 2;
		return Color.rgb((sum[0] + half) / sum[3], (sum[1] + half) / sum[3], (sum[2] + half) / sum[3]);
	}

	/** Saves the picture into dir as a new JPEG and adds it to the media store. */
	public boolean pressSaveMat(String dir) {
		Bitmap picture = mBackgroundBitmap;
		if (picture == null) {
			return false;
		}
		// mkdirs leaves an existing directory alone; whether the save works is then judged only by
		// saveBitmap's result.
		new File(dir).mkdirs();
		String name = FileUtils.generateFileName(FileUtils.PREFIX_PICTURE, ".jpg");
		if (!BitmapUtil.saveBitmap(picture, dir, name)) {
			return false;
		}
		// The media scan runs only after a successful save.
		ImageUtil.scanImageFile(getContext(), dir, name);
		return true;
	}
}
