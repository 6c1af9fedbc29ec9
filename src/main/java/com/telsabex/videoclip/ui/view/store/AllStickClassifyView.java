package com.telsabex.videoclip.ui.view.store;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The column of sections of a store page, one under the other.
 */
public class AllStickClassifyView extends LinearLayout {

	public AllStickClassifyView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public void addSubLayoutView(android.view.View view) {
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
}
