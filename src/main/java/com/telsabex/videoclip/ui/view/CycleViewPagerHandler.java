/*
 * Handler subclass that keeps the Context it is given and adds nothing else.
 */
package com.telsabex.videoclip.ui.view;

import android.content.Context;
import android.os.Handler;

public class CycleViewPagerHandler extends Handler {
	
	Context context;
	
	public CycleViewPagerHandler(Context context) {
		this.context = context;
	}

}
