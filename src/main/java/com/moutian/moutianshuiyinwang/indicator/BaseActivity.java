/*
 * Fixes the setup order of every screen. onCreate sets mContext and inflates the subclass's
 * layout, then calls initView, initData and initListener. Views therefore exist before data fills
 * them, and listeners attach last.
 */
package com.moutian.moutianshuiyinwang.indicator;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * A screen in four steps: its layout, then initView, initData and initListener.
 */
public abstract class BaseActivity extends AppCompatActivity {
	protected Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any init step, so all three may use mContext.
		mContext = this;
		setContentView(getContentViewLayoutID());
		initView();
		initData();
		initListener();
	}

	protected abstract int getContentViewLayoutID();

	protected abstract void initView();

	protected abstract void initData();

	protected abstract void initListener();
}
