/*
 * Draws a row of tabs for a ViewPager's titles, with an underline that follows scrolling.
 * setViewPager hooks a page listener and builds the tabs. The listener stores the current page and
 * offset and scrolls the row, and onDraw reads those two fields to place the line. setViewPager
 * must come before addOnPageChangeListener and any rebuild, because both use the pager.
 */
package com.moutian.moutianshuiyinwang.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab row over a ViewPager: one tab per page title, a tap turns to that page, and a line under the
 * tab follows the pages as they scroll.
 */
public class TabPagerIndicator extends HorizontalScrollView {
	/** MODE_WRAP_EXPAND_SAME: each tab as wide as its title, the room left over shared out equally. */
	public enum IndicatorMode {
		MODE_WRAP_EXPAND_SAME
	}

	private final LinearLayout tabs;
	private final Paint paint = new Paint();
	private ViewPager pager;
	private int textColor = Color.WHITE;
	private int position;
	/**
	 * Fraction from 0 to 1 of the way from position toward the next page, as the pager reports it
	 * while scrolling.
	 */
	private float positionOffset;

	public TabPagerIndicator(Context context) {
		this(context, null);
	}

	public TabPagerIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Stretches the tab row to the view's width when the titles are narrower, so the tab
		// weights have spare room to share.
		setFillViewport(true);
		setHorizontalScrollBarEnabled(false);
		// Without this the scroll view skips onDraw, and the underline would never appear.
		setWillNotDraw(false);
		paint.setColor(Color.WHITE);
		tabs = new LinearLayout(context);
		addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager viewPager) {
		pager = viewPager;
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int page, float offset, int offsetPixels) {
				position = page;
				positionOffset = offset;
				View tab = tabs.getChildAt(page);
				if (tab != null) {
					// Keeps the current tab about a third of the width in from the left edge.
					// smoothScrollTo stops at the ends of the row.
					smoothScrollTo(tab.getLeft() - getWidth() / 3, 0);
				}
				// Redraws so onDraw moves the underline to the new page and offset.
				invalidate();
			}
		});
		notifyDataSetChanged();
	}

	/** Sets how the tabs share the width; notify rebuilds the tabs now. */
	public void setIndicatorMode(IndicatorMode mode, boolean notify) {
		// The mode is not stored. The only effect is a rebuild, and only once a pager is set.
		if (notify && pager != null) {
			notifyDataSetChanged();
		}
	}

	public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		pager.addOnPageChangeListener(listener);
	}

	public void setIndicatorColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public void setTextColor(int color) {
		textColor = color;
		for (int i = 0; i < tabs.getChildCount(); i++) {
			((TextView) tabs.getChildAt(i)).setTextColor(color);
		}
	}

	private void notifyDataSetChanged() {
		tabs.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		// 12 dp of side padding in pixels; for example, density 2.0 gives 24 px.
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, 0, padding, 0);
			tab.setTextColor(textColor);
			final int page = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(page);
				}
			});
			// WRAP_CONTENT with weight 1: each tab takes its title's width, and the spare width is
			// split equally among the tabs.
			tabs.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
		}
		// Places the underline on the pager's current page at once, instead of waiting for the
		// first scroll.
		position = pager.getCurrentItem();
		positionOffset = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View tab = tabs.getChildAt(position);
		if (tab == null) {
			return;
		}
		float left = tab.getLeft();
		float right = tab.getRight();
		View next = tabs.getChildAt(position + 1);
		// Between pages both ends slide toward the next tab; for example, left 0, next left 100
		// and offset 0.25 give left 25.
		if (next != null && positionOffset > 0) {
			left += (next.getLeft() - left) * positionOffset;
			right += (next.getRight() - right) * positionOffset;
		}
		// A 3 dp line along the bottom edge.
		float line = 3 * getResources().getDisplayMetrics().density;
		canvas.drawRect(left, getHeight() - line, right, getHeight(), paint);
	}
}
