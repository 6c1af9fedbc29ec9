/*
 * Draws ten fixed colours as equal vertical strips across the view's width. When a touch lifts, it
 * maps the touch's x to the strip under it and hands that strip's colour to the listener.
 */
package com.telsabex.videoclip.template.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of colour swatches; touching one hands its colour to the listener.
 */
public class TemplateColorPickerView extends View {
	static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.RED, Color.parseColor("#fe7c09"), Color.YELLOW,
			Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.GRAY};
	private final Paint paint = new Paint();
	private MyOnClickListener listener;

	public interface MyOnClickListener {
		void backgroundColorChange(int color);
	}

	public TemplateColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnClickListener(MyOnClickListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = (float) getWidth() / COLORS.length;
		for (int i = 0; i < COLORS.length; i++) {
			paint.setColor(COLORS[i]);
			canvas.drawRect(i * w, 0, (i + 1) * w, getHeight(), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && listener != null && getWidth() > 0) {
			// Strip index from x: on a 500-pixel view, x = 120 gives 120 * 10 / 500 = 2, the third
			// colour. The clamp below keeps a lift outside the view on the first or last strip.
			int i = (int) (event.getX() * COLORS.length / getWidth());
			listener.backgroundColorChange(COLORS[Math.max(0, Math.min(COLORS.length - 1, i))]);
		}
		// Claims every touch, so the ACTION_UP of the gesture reaches this view after its down.
		return true;
	}
}
