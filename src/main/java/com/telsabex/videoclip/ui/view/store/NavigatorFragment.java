/*
 * A sticker store page that keeps its class id in its arguments and finds its grid and loading bar
 * in initView; initData then calls updateGrid. updateGrid shows the loading bar, fetches the
 * class's sticks from StickManager on a new thread and posts the list back to the main thread.
 * There the bar is hidden and a fresh adapter is set. A grid tap passes the tapped stick to
 * gridViewOnItemClickListener.
 */
package com.telsabex.videoclip.ui.view.store;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.moutian.goods.GoodsStick;
import com.moutian.manager.StickManager;
import com.moutian.moutianshuiyinwang.indicator.BaseFragment;
import com.telsabex.videoclip.R;

import java.util.ArrayList;

/**
 * A sticker store page of one class: a grid of all its sticks, loaded off the UI thread.
 */
public class NavigatorFragment extends BaseFragment {
	private static final String ARG_POSITION = "position";
	private static final String ARG_CLASS_ID = "class_id";
	private GridView gridView;
	private ProgressBar loading;
	private Context context;

	/**
	 * The position and class id travel in the arguments bundle; updateGrid reads the class id back
	 * from it.
	 */
	public static NavigatorFragment newInstance(Context context, int position, int classId) {
		NavigatorFragment fragment = new NavigatorFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_POSITION, position);
		args.putInt(ARG_CLASS_ID, classId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.navigator_fragment;
	}

	@Override
	protected void initView() {
		context = getActivity();
		gridView = (GridView) mView.findViewById(R.id.navigator_grid);
		loading = (ProgressBar) mView.findViewById(R.id.navigator_loading);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				StickGridViewContentAdapter adapter = (StickGridViewContentAdapter) gridView.getAdapter();
				// Until the first load finishes the grid has no adapter, so taps are ignored.
				if (adapter != null && gridViewOnItemClickListener != null) {
					gridViewOnItemClickListener.onClickGridView(adapter.getBsList().get(position));
				}
			}
		});
	}

	@Override
	protected void initData() {
		updateGrid();
	}

	/** Loads the class's sticks into the grid (once the page has its view). */
	public void updateGrid() {
		// Before initView has run there is no grid to fill, so an early call does nothing.
		if (gridView == null) {
			return;
		}
		final int classId = getArguments().getInt(ARG_CLASS_ID);
		// Views may be touched only on the main thread, so the result is posted through a handler
		// bound to the main looper.
		final Handler main = new Handler(Looper.getMainLooper());
		loading.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ArrayList<GoodsStick> list = StickManager.Instance(context).getSticksListFromClassId(classId);
				main.post(new Runnable() {
					@Override
					public void run() {
						loading.setVisibility(View.GONE);
						gridView.setAdapter(new StickGridViewContentAdapter(context, list));
					}
				});
			}
		}).start();
	}
}
