package com.telsabex.videoclip.ui.view;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A dialog showing the layout of getLayoutId(), handed to init once inflated.
 */
public abstract class BaseDialogFragment extends DialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getLayoutId(), container, false);
		init(view);
		return view;
	}

	protected abstract void init(View contentView);

	protected abstract int getLayoutId();
}
