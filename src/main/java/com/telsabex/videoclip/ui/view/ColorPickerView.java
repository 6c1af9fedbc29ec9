/*
 * Draws a hue ring around a preview circle that shows the watermark title, with a vertical
 * gradient bar to its right, and turns touches on the ring or bar into a picked color. The color
 * goes to one of three paints (background, text or shadow), chosen by the flag from
 * setWhoUsePickerColorViewFlag, and the same flag picks which listener method reports it. Whether
 * a drag edits the ring or the bar is fixed by downInCircle and downInRect at ACTION_DOWN. onDraw
 * reloads the background color and alpha from MyConfig each frame, so the center fill shows the
 * stored value rather than the last touched one.
 */
package com.telsabex.videoclip.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.utils.ImageUtil;
import com.telsabex.videoclip.utils.MyConfig;

public class ColorPickerView extends View {
	private Paint mPaint;
	/**
	 * Radius of the ring's stroke centerline, in coordinates whose origin is (mWidth / 3, mHeight
	 * / 2); drawing and touch handling both use that origin.
	 */
	private float r;
	private Paint mCenterPaint; // 背景
	private Paint mCenterWordPaint; // 文字颜色
	private Paint mCenterShadowPaint; // 阴影颜色

	private int[] mCircleColors;
	private float centerRadius;
	/**
	 * Full-alpha outline while the finger is on the center circle; highlightCenterLittle gives a
	 * fainter outline once a press that began there drags off it.
	 */
	private boolean highlightCenter;
	private boolean highlightCenterLittle;
	private Paint mRectPaint;
	private Shader rectShader;
	/**
	 * Bar bounds in the same translated coordinates; top and bottom are -r and r, so the bar is as
	 * tall as the ring's centerline diameter.
	 */
	private float rectLeft;
	private float rectTop;
	private float rectRight;
	private float rectBottom;
	/**
	 * Black, the current target color, then white; only slot 1 changes, and only while a ring drag
	 * is active.
	 */
	private int[] mRectColors;
	private int mHeight;
	private int mWidth;
	private Paint mLinePaint;
	private boolean downInRect;
	/**
	 * Starts true so the first draw fills the bar's middle color from the current target paint;
	 * ACTION_UP clears it.
	 */
	private boolean downInCircle = true;
	private int whoUseFlag = 0;// 使用的人flag

	Context mContext;

	ColorPickerView colorView;

	MyOnClickListener myOnClickListener = null;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public ColorPickerView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	/**
	 * The three int arguments are not used.
	 */
	public ColorPickerView(Context context, int first, int second, int third) {
		super(context);
		mContext = context;
		init();
	}

	public void init() {
		// Size comes from screen width, not layout: a 1080px screen gives 810 by 405, which
		// setMinimumWidth/Height also store for onMeasure.
		int width = (int) (MyConfig.getScreenWidth(mContext) * 0.75);
		mHeight = width / 2;
		mWidth = width;
		setMinimumHeight(mHeight);
		setMinimumWidth(mWidth);
		mCircleColors = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };
		// Centered at (0,0) because onDraw translates the canvas to the ring center first; red at
		// both ends makes the hue wrap with no seam where the angle passes 0.
		Shader ringShader = new SweepGradient(0.0F, 0.0F, mCircleColors, null);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setShader(ringShader);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(70.0f);// 圆粗细
		// r is the stroke centerline, so the ring's outer edge lands on outerRadius. For a 1080px screen:
		// width=810, outerRadius=0.7*270=189, r=154, centerRadius=0.7*119=83.3.
		float outerRadius = 0.7f * (width / 3);
		r = outerRadius - 0.5F * mPaint.getStrokeWidth();
		mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);// 中心默认颜色
		mCenterPaint.setColor(MyConfig.getDefaultWatermarkBackgroundColor(mContext));
		mCenterPaint.setStrokeWidth(5.0F);
		// 70% of the ring's inner edge, which leaves a gap between the preview circle and the
		// ring.
		centerRadius = 0.7f * (r - mPaint.getStrokeWidth() / 2);

		mCenterWordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCenterWordPaint.setColor(MyConfig.getDefaultWatermarkColor(mContext));
		mCenterWordPaint.setShadowLayer(5.0F, 2.0F, 2.0F,
				MyConfig.getDefaultWatermarkShadowColor(mContext));

		mCenterShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCenterShadowPaint.setColor(MyConfig.getDefaultWatermarkShadowColor(mContext));

		mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mLinePaint.setColor(Color.parseColor("#72A1D1"));
		mLinePaint.setStrokeWidth(4.0F);
		mRectColors = new int[] { Color.BLACK, mCenterPaint.getColor(), Color.WHITE };
		mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRectPaint.setStrokeWidth(5.0F);
		// The bar starts 55px right of the ring's outer edge and is 50px wide: with an outer edge
		// of 189, left is 244 and right is 294.
		rectLeft = 55 + (r + 0.5F * mPaint.getStrokeWidth());
		rectTop = -r;
		rectRight = 105 + (r + 0.5F * mPaint.getStrokeWidth());
		rectBottom = r;
	}

	protected void onDraw(Canvas canvas) {
		int backgroundColor = MyConfig.getDefaultWatermarkBackgroundColor(mContext);
		mCenterPaint.setColor(backgroundColor);
		int transAlpha = MyConfig.getDefaultWatermarkAlpha(mContext);
		// Stored alpha is a percentage: 60 gives 255 * 60 / 100 = 153, with integer division.
		int alpha = 255 * transAlpha / 100;
		// A stored color of 0 draws no fill at all; the text still uses the scaled alpha.
		if (backgroundColor != 0) {
			mCenterPaint.setAlpha(alpha);
		} else {
			mCenterPaint.setAlpha(0);
		}
		mCenterWordPaint.setAlpha(alpha);

		canvas.translate(mWidth / 3, mHeight / 2);
		canvas.drawCircle(0.0F, 0.0F, centerRadius, mCenterPaint);// 绘制颜色块

		// 绘制水印文字；
		mCenterWordPaint.setTextSize(50);
		mCenterWordPaint.setTypeface(ImageUtil.getTypeface(MyConfig.getDefaultTypeface(mContext)));
		mCenterWordPaint.setShadowLayer(5.0F, 2.0F, 2.0F,
				MyConfig.getDefaultWatermarkShadowColor(mContext));
		// Text is measured at size 50, then rescaled so its width matches the circle's diameter: a
		// 200px width against a 166.6px diameter gives a factor 0.833 and size 41.6.
		int word_width = (int) mCenterWordPaint
				.measureText(AllConstanceData.DefaultTitleString);

		// 设置文字适应圆的大小
		float scale_word = centerRadius * 2 / word_width;

		mCenterWordPaint.setTextSize(50 * scale_word);

		word_width = (int) mCenterWordPaint
				.measureText(AllConstanceData.DefaultTitleString);

		Paint.FontMetricsInt fontMetrics = mCenterWordPaint.getFontMetricsInt();
		// Baseline at half the text height, plus the x offset of -width / 2, puts the text roughly
		// in the middle of the circle.
		int fontTotalHeight = (int) (fontMetrics.bottom - mCenterWordPaint.getFontMetrics().top);

		canvas.drawText(AllConstanceData.DefaultTitleString, -word_width / 2, +fontTotalHeight
				/ 2, mCenterWordPaint);

		if ((this.highlightCenter) || (this.highlightCenterLittle)) // 点击中心颜色块变色
		{
			// setAlpha changes the paint's color, so the color is saved here and restored after
			// the outline is drawn.
			int color = this.mCenterPaint.getColor();
			this.mCenterPaint.setStyle(Paint.Style.STROKE);
			if (this.highlightCenter) {
				this.mCenterPaint.setAlpha(255);
			} else if (this.highlightCenterLittle) {
				this.mCenterPaint.setAlpha(144);
			}
			// The outline sits one stroke width (5px) outside the fill, drawn with the same paint
			// switched to STROKE, then set back to FILL.
			canvas.drawCircle(0.0F, 0.0F, this.centerRadius
					+ this.mCenterPaint.getStrokeWidth(), this.mCenterPaint);// 绘制中心圆
			this.mCenterPaint.setStyle(Paint.Style.FILL);
			this.mCenterPaint.setColor(color);
		}
		canvas.drawOval(new RectF(-r, -r, r, r), mPaint); // 绘制色环圆

		// 当前选择的是哪一个；
		if (downInCircle) {
			if (getWhoUsePickerColorViewFlag() == AllConstanceData.SETTING_BACKGROUND_COLOR) { // 背景
				mRectColors[1] = mCenterPaint.getColor();
			} else if (getWhoUsePickerColorViewFlag() == AllConstanceData.SETTING_WORD_COLOR) {// 文字
				mRectColors[1] = mCenterWordPaint.getColor();
			} else if (getWhoUsePickerColorViewFlag() == AllConstanceData.SETTING_SHADOW_COLOR) {// 阴影
				mRectColors[1] = mCenterShadowPaint.getColor();
			}
		}

		// Rebuilt each frame because mRectColors[1] may have changed; it spans y from -r to r.
		rectShader = new LinearGradient(0, rectTop, 0, rectBottom, mRectColors,
				null, Shader.TileMode.MIRROR);
		mRectPaint.setShader(rectShader);
		canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, mRectPaint); // 绘制旁边条形块

		// Each frame line is offset by half its stroke width, so the frame sits just outside the
		// bar instead of over its edge.
		float f = mLinePaint.getStrokeWidth() / 2.0F;
		canvas.drawLine(rectLeft - f, rectTop - 2.0F * f, rectLeft - f, 2.0F * f
				+ rectBottom, this.mLinePaint);
		canvas.drawLine(rectLeft - 2.0F * f, rectTop - f, 2.0F * f + rectRight, rectTop
				- f, this.mLinePaint);
		canvas.drawLine(f + rectRight, rectTop - 2.0F * f, f + rectRight, 2.0F * f
				+ rectBottom, this.mLinePaint);
		canvas.drawLine(rectLeft - 2.0F * f, f + rectBottom, 2.0F * f + rectRight, f
				+ rectBottom, this.mLinePaint);
		super.onDraw(canvas);
	}

	public boolean onTouchEvent(MotionEvent event) {
		// Shifted by the same offset as the canvas translate in onDraw, so hit tests and color
		// math share one origin.
		float x = event.getX() - mWidth / 3;
		float y = event.getY() - mHeight / 2;
		boolean inColorRing = inColorCircle(x,
				y,
				r + mPaint.getStrokeWidth() / 2.0F,
				r - mPaint.getStrokeWidth() / 2.0F);
		boolean inCenterCircle = inCenter(x, y, centerRadius);
		boolean inColorRect = inRect(x, y);
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN: {
			downInCircle = inColorRing;
			downInRect = inColorRect;
			highlightCenter = inCenterCircle;
		}
		// ACTION_DOWN has no break, so a press picks a color right away.
		case MotionEvent.ACTION_MOVE: {
			if (downInCircle && inColorRing) {
				// 角度换算成 0~1 的位置
				float unit = (float) ((float) Math.atan2(y, x) / 6.283185307179586D);
				if (unit < 0.0F)
					unit += 1.0F;
				if (getWhoUsePickerColorViewFlag() == AllConstanceData.SETTING_BACKGROUND_COLOR) {
					mCenterPaint.setColor(interpCircleColor(mCircleColors, unit));
				} else if (getWhoUsePickerColorViewFlag() == AllConstanceData.SETTING_WORD_COLOR) {
					mCenterWordPaint.setColor(interpCircleColor(mCircleColors, unit));
				} else if (getWhoUsePickerColorViewFlag() == AllConstanceData.SETTING_SHADOW_COLOR) {
					mCenterShadowPaint.setColor(interpCircleColor(mCircleColors, unit));
				}

			} else if (downInRect && inColorRect) {
				if (getWhoUsePickerColorViewFlag() == AllConstanceData.SETTING_BACKGROUND_COLOR) {
					mCenterPaint.setColor(interpRectColor(mRectColors, y));
				} else if (getWhoUsePickerColorViewFlag() == AllConstanceData.SETTING_WORD_COLOR) {
					mCenterWordPaint.setColor(interpRectColor(mRectColors, y));
				} else if (getWhoUsePickerColorViewFlag() == AllConstanceData.SETTING_SHADOW_COLOR) {
					mCenterShadowPaint.setColor(interpRectColor(mRectColors, y));
				}
			}

			// Fires on every down and move event, even when the touch missed both controls and no
			// color changed.
			if (myOnClickListener != null) {
				if (getWhoUsePickerColorViewFlag() == AllConstanceData.SETTING_BACKGROUND_COLOR) {
					myOnClickListener.backgroundColorChange(mCenterPaint.getColor());
				} else if (getWhoUsePickerColorViewFlag() == AllConstanceData.SETTING_WORD_COLOR) {
					myOnClickListener.wordColorChange(mCenterWordPaint.getColor());
				} else if (getWhoUsePickerColorViewFlag() == AllConstanceData.SETTING_SHADOW_COLOR) {
					myOnClickListener.shadowerColorChange(mCenterShadowPaint.getColor());
				}
			}

			// A finger on the center after pressing there gives the full outline; a press that
			// started there and moved off gives the faint one; otherwise no outline.
			if (((highlightCenter) && (inCenterCircle)) || ((highlightCenterLittle) && (inCenterCircle))) {
				highlightCenter = true;
				highlightCenterLittle = false;
			} else if ((!highlightCenter) && (!highlightCenterLittle)) {
				highlightCenter = false;
				highlightCenterLittle = false;
			} else {
				highlightCenter = false;
				highlightCenterLittle = true;
			}
			invalidate();
			return true;
		}
		case MotionEvent.ACTION_UP: {
			// Lifting inside the center circle after pressing it reports the current color once
			// more.
			if (highlightCenter && inCenterCircle) {
				if (myOnClickListener != null) {
					if (getWhoUsePickerColorViewFlag() == AllConstanceData.SETTING_BACKGROUND_COLOR) {
						myOnClickListener.backgroundColorChange(mCenterPaint.getColor());
					} else if (getWhoUsePickerColorViewFlag() == AllConstanceData.SETTING_WORD_COLOR) {
						myOnClickListener.wordColorChange(mCenterWordPaint.getColor());
					} else if (getWhoUsePickerColorViewFlag() == AllConstanceData.SETTING_SHADOW_COLOR) {
						myOnClickListener.shadowerColorChange(mCenterShadowPaint.getColor());
					}
				}
			}
			if (downInCircle)
				downInCircle = false;
			if (downInRect)
				downInRect = false;
			if (highlightCenter)
				highlightCenter = false;
			if (highlightCenterLittle)
				highlightCenterLittle = false;
			invalidate();
			return true;
		}
		}

		return true;
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The fixed width and height go in as raw measure specs; their mode bits are zero
		// (UNSPECIFIED), so View sizes itself to the minimums set in init.
		super.onMeasure(mWidth, mHeight);
	}

	private boolean inRect(float x, float y) {
		return (x <= this.rectRight) && (x >= this.rectLeft)
				&& (y <= this.rectBottom)
				&& (y >= this.rectTop);
	}

	/**
	 * Spreads the seven colors evenly over 0 to 1: unit 0.25 gives p = 1.5, halfway between
	 * colors[1] and colors[2], with each channel interpolated by ave.
	 */
	private int interpCircleColor(int[] colors, float unit) {
		if (unit <= 0.0F) {
			return colors[0];
		}
		if (unit >= 1.0F) {
			return colors[(-1 + colors.length)];
		}
		float p = unit * (-1 + colors.length);
		int i = (int) p;
		float fraction = p - i;
		int startColor = colors[i];
		int endColor = colors[(i + 1)];
		return Color.argb(ave(Color.alpha(startColor), Color.alpha(endColor), fraction),
				ave(Color.red(startColor), Color.red(endColor), fraction),
				ave(Color.green(startColor), Color.green(endColor), fraction), ave(Color.blue(startColor),
						Color.blue(endColor), fraction));
	}

	// 上半段从第一个颜色过渡到中间颜色，下半段从中间颜色过渡到最后一个颜色
	private int interpRectColor(int[] colors, float y) {
		// Above the center, f maps -rectBottom..0 to 0..1; below, it maps 0..rectBottom to 0..1.
		// With rectBottom 154, y = -77 gives f = 0.5, halfway from black to the middle color.
		int startColor;
		int endColor;
		float f;
		if (y < 0.0F) {
			startColor = colors[0];
			endColor = colors[1];
			f = (y + rectBottom) / rectBottom;
		} else {
			startColor = colors[1];
			endColor = colors[2];
			f = y / this.rectBottom;
		}
		return Color.argb(ave(Color.alpha(startColor), Color.alpha(endColor), f),
				ave(Color.red(startColor), Color.red(endColor), f),
				ave(Color.green(startColor), Color.green(endColor), f),
				ave(Color.blue(startColor), Color.blue(endColor), f));
	}

	/**
	 * Linear blend of one 0 to 255 channel, rounded to the nearest int.
	 */
	private int ave(int start, int end, float fraction) {
		return start
				+ Math.round(fraction * (end - start));
	}

	/**
	 * π appears on both sides and cancels, so this is a strict squared-distance test; the edge
	 * itself counts as outside.
	 */
	private boolean inCenter(float x, float y, float radius) {
		return (x * x + y
				* y) * Math.PI < (double) radius * Math.PI * radius;
	}

	/**
	 * Both bounds are strict, so touches exactly on the ring's inner or outer edge are ignored.
	 */
	private boolean inColorCircle(float x, float y,
			float outRadius, float inRadius) {
		double d = (x * x + y * y) * Math.PI;

		return ((d < (double) outRadius * Math.PI * outRadius) && (d > (double) inRadius
				* Math.PI * inRadius));
	}

	public void setOnClickListener(MyOnClickListener myOnClickListener) {
		this.myOnClickListener = myOnClickListener;
	}

	/**
	 * Compared with AllConstanceData's SETTING_*_COLOR constants on every draw and touch; a flag
	 * matching none of them leaves all paints unchanged and sends no callbacks.
	 */
	public void setWhoUsePickerColorViewFlag(int flag) {
		whoUseFlag = flag;
	}

	public int getWhoUsePickerColorViewFlag() {
		return whoUseFlag;
	}

	/**
	 * Each event calls only the method that matches the current flag, passing the full ARGB color
	 * of that paint.
	 */
	public interface MyOnClickListener {
		public void backgroundColorChange(int backgroundcolor);// 背景颜色改变；

		public void wordColorChange(int wordcolor);// 文字颜色改变；

		public void shadowerColorChange(int shadowercolor);// 阴影颜色改变；
	}

}
