/*
 * Stand-in for the XRecyclerView library, which no registry serves: a RecyclerView whose adapter
 * is wrapped with a pull-to-refresh header row at position 0, then the added header views, then
 * the items, then a load-more footer row. So an item's layout position counts the header rows,
 * as the callers expect. The headers show text, not the library's animated progress styles.
 */
package com.jcodecraeer.xrecyclerview;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class XRecyclerView extends RecyclerView {

	public interface LoadingListener {
		void onRefresh();

		void onLoadMore();
	}

	private static final int TYPE_REFRESH = -1;
	private static final int TYPE_FOOTER = -2;
	/** Added header i has type TYPE_HEADER - i; the items keep their own (non-negative) types. */
	private static final int TYPE_HEADER = -3;

	private final List<View> headers = new ArrayList<View>();
	private final TextView refreshHeader;
	private final TextView footer;
	private final int refreshHeight;
	private WrapAdapter wrap;
	private LoadingListener listener;
	private boolean refreshing, loadingMore, noMore;
	private float lastY = -1;
	private int pulled;

	public XRecyclerView(Context context) {
		this(context, null);
	}

	public XRecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public XRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		refreshHeight = (int) (50 * context.getResources().getDisplayMetrics().density);
		refreshHeader = row(context);
		footer = row(context);
		show(refreshHeader, 0, "下拉刷新");
		show(footer, 0, "");
	}

	private static TextView row(Context context) {
		TextView v = new TextView(context);
		v.setGravity(Gravity.CENTER);
		v.setTextColor(0xff888888);
		return v;
	}

	/** Sets the row's height in its own layout params, which hold its place in the list. */
	private static void show(TextView v, int height, String text) {
		ViewGroup.LayoutParams params = v.getLayoutParams();
		if (params == null) params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		params.height = height;
		v.setLayoutParams(params);
		v.setText(text);
	}

	public void setLoadingListener(LoadingListener listener) {
		this.listener = listener;
	}

	/** The library's refresh indicator styles; this stand-in shows text instead. */
	public void setRefreshProgressStyle(int style) {
	}

	/** The library's load-more indicator styles; this stand-in shows text instead. */
	public void setLoadingMoreProgressStyle(int style) {
	}

	public void setArrowImageView(int resId) {
		refreshHeader.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	}

	public void addHeaderView(View view) {
		headers.add(view);
		if (wrap != null) wrap.notifyDataSetChanged();
	}

	public void refreshComplete() {
		refreshing = false;
		pulled = 0;
		show(refreshHeader, 0, "下拉刷新");
	}

	public void loadMoreComplete() {
		loadingMore = false;
		if (!noMore) show(footer, 0, "");
	}

	public void setIsnomore(boolean noMore) {
		this.noMore = noMore;
		loadingMore = false;
		if (noMore) show(footer, ViewGroup.LayoutParams.WRAP_CONTENT, "没有更多了");
		else show(footer, 0, "");
	}

	@Override
	public void setAdapter(Adapter adapter) {
		wrap = new WrapAdapter(adapter);
		if (getLayoutManager() instanceof GridLayoutManager) {
			final GridLayoutManager grid = (GridLayoutManager) getLayoutManager();
			grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					return wrap.getItemViewType(position) < 0 ? grid.getSpanCount() : 1;
				}
			});
		}
		super.setAdapter(wrap);
	}

	/** Pulling down at the top opens the refresh header; released past its height, it refreshes. */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE && lastY >= 0 && listener != null && !refreshing
				&& refreshHeader.getParent() != null) {
			pulled = Math.max(0, pulled + (int) (e.getRawY() - lastY) / 2);
			show(refreshHeader, pulled, pulled >= refreshHeight ? "释放立即刷新" : "下拉刷新");
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			lastY = -1;
			if (!refreshing && pulled >= refreshHeight && listener != null) {
				refreshing = true;
				show(refreshHeader, refreshHeight, "正在刷新...");
				listener.onRefresh();
			} else if (!refreshing) {
				refreshComplete();
			}
			return super.onTouchEvent(e);
		}
		lastY = e.getRawY();
		return super.onTouchEvent(e);
	}

	/** Scrolling down to the last item shows the footer and asks for more. */
	@Override
	public void onScrolled(int dx, int dy) {
		super.onScrolled(dx, dy);
		if (dy <= 0 || listener == null || wrap == null || refreshing || loadingMore || noMore || getChildCount() == 0) return;
		if (getChildAdapterPosition(getChildAt(getChildCount() - 1)) >= wrap.getItemCount() - 2) {
			loadingMore = true;
			show(footer, ViewGroup.LayoutParams.WRAP_CONTENT, "正在加载...");
			listener.onLoadMore();
		}
	}

	private class WrapAdapter extends Adapter<ViewHolder> {
		private final Adapter<ViewHolder> items;

		@SuppressWarnings("unchecked")
		WrapAdapter(Adapter adapter) {
			items = adapter;
			items.registerAdapterDataObserver(new AdapterDataObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onItemRangeChanged(int start, int count) {
					notifyDataSetChanged();
				}

				@Override
				public void onItemRangeInserted(int start, int count) {
					notifyDataSetChanged();
				}

				@Override
				public void onItemRangeRemoved(int start, int count) {
					notifyDataSetChanged();
				}

				@Override
				public void onItemRangeMoved(int from, int to, int count) {
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getItemCount() {
			return 1 + headers.size() + items.getItemCount() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) return TYPE_REFRESH;
			if (position <= headers.size()) return TYPE_HEADER - (position - 1);
			int item = position - 1 - headers.size();
			return item < items.getItemCount() ? items.getItemViewType(item) : TYPE_FOOTER;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			if (type >= 0) return items.onCreateViewHolder(parent, type);
			View view = type == TYPE_REFRESH ? refreshHeader : type == TYPE_FOOTER ? footer : headers.get(TYPE_HEADER - type);
			ViewHolder holder = new ViewHolder(view) {
			};
			// one view per row: never pooled, so it is re-created only once it has left the list
			holder.setIsRecyclable(false);
			return holder;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			int item = position - 1 - headers.size();
			if (item >= 0 && item < items.getItemCount()) items.onBindViewHolder(holder, item);
		}
	}
}
