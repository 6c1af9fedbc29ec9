package com.telsabex.videoclip.template.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.telsabex.videoclip.utils.ImageUtil;

/**
 * A TextView that draws its text in the font of a TTF file.
 */
public class TemplateTextView extends TextView {
	public TemplateTextView(Context context) {
		super(context);
	}

	public TemplateTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Draws the text in the font of the TTF file at fontPath (the default font when there is none). */
	public void setMyTypeface(String fontPath) {
		setTypeface(ImageUtil.getTypeface(fontPath));
	}
}
