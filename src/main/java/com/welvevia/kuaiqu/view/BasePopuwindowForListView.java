package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

import java.util.List;

/**
 * A popup over a list of data: the subclass takes what it needs first (beforeInitWeNeedSomeParams),
 * finds its views (initViews), wires them (initEvents) and finishes (init), all from the
 * constructor. A touch outside closes it.
 */
public abstract class BasePopuwindowForListView<T> extends PopupWindow {
	protected Context context;
	protected List<T> mDatas;

	public BasePopuwindowForListView(View contentView, int width, int height, boolean focusable, List<T> datas) {
		super(contentView, width, height, focusable);
		context = contentView.getContext();
		mDatas = datas;
		beforeInitWeNeedSomeParams();
		setBackgroundDrawable(new ColorDrawable(0));
		setTouchable(true);
		setOutsideTouchable(true);
		initViews();
		initEvents();
		init();
	}

	protected abstract void beforeInitWeNeedSomeParams(Object... params);

	public abstract void initViews();

	public abstract void initEvents();

	public abstract void init();

	public View findViewById(int id) {
		return getContentView().findViewById(id);
	}
}
