/*
 * A centred grey text line showing the store footer string.
 */
package com.telsabex.videoclip.ui.view.store;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.telsabex.videoclip.R;

/**
 * The line under the last section of the sticker store.
 */
public class ClassifyFooterView extends TextView {

	public ClassifyFooterView(Context context) {
		super(context);
		setText(R.string.store_footer);
		setTextColor(Color.GRAY);
		setGravity(Gravity.CENTER);
		// Converts 16 density-independent pixels to pixels: at density 2.0 this gives 32 px of top
		// and bottom padding.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		setPadding(0, padding, 0, padding);
	}
}
