package com.umeng.fb;

import android.content.Context;

/**
 * Plain stand-in for the old Umeng feedback SDK (its service cannot be had): there are no
 * replies to fetch and no feedback screen to open.
 */
public class FeedbackAgent {

	public FeedbackAgent(Context context) {
	}

	public void sync() {
	}

	public void startFeedbackActivity() {
	}
}
