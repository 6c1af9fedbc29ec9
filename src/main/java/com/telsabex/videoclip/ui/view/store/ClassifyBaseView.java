package com.telsabex.videoclip.ui.view.store;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsabex.videoclip.R;

/**
 * A section of a store page: the class name, a "更多" button (hidden when its text is empty) and a grid
 * of the class's items, as tall as its rows. ClassifyContentView shows sticks, TemplateContentView templates.
 */
public class ClassifyBaseView extends LinearLayout {
	private final TextView titleView;
	private final TextView moreView;
	protected final GridView gridView;
	private final String title;
	private final String moreText;
	private final int classId;

	ClassifyBaseView(Context context, String title, String moreText, int classId, int columns) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.classify_content_view, this, true);
		titleView = (TextView) findViewById(R.id.classify_title);
		moreView = (TextView) findViewById(R.id.classify_more);
		gridView = (GridView) findViewById(R.id.classify_grid);
		gridView.setNumColumns(columns);
		this.title = title;
		this.moreText = moreText;
		this.classId = classId;
	}

	public void setButtonClickListener(OnClickListener listener) {
		moreView.setOnClickListener(listener);
	}

	public void updateView() {
		titleView.setText(title);
		moreView.setText(moreText);
		moreView.setVisibility(TextUtils.isEmpty(moreText) ? View.GONE : View.VISIBLE);
	}

	public GridView getGridView() {
		return gridView;
	}

	public int getContentTag() {
		return classId;
	}

	/** A grid that takes the height of all its rows, for grids inside a scrolling page. */
	public static class FullGridView extends GridView {
		public FullGridView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
		}
	}
}
