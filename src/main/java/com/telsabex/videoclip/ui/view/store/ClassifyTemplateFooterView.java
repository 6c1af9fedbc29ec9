package com.telsabex.videoclip.ui.view.store;

import android.content.Context;

/**
 * The line under the last section of the template store.
 */
public class ClassifyTemplateFooterView extends ClassifyFooterView {

	public ClassifyTemplateFooterView(Context context) {
		super(context);
	}
}
