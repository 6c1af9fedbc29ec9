/*
 * Holds the item list and row layout for subclasses. getView gets the row's ViewHolder and passes
 * it with the item to convert, which each subclass fills, and returns the holder's view.
 */
package com.telsabex.videoclip.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telsabex.videoclip.ui.view.ViewHolder;

import java.util.List;

/**
 * A list adapter over one row layout: each row is bound through convert with its cached
 * ViewHolder.
 */
public abstract class MyAbstractAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected List<T> mDatas;
	protected final int mItemLayoutId;

	public MyAbstractAdapter(Context context, List<T> datas, int itemLayoutId) {
		mContext = context;
		mDatas = datas;
		mItemLayoutId = itemLayoutId;
	}

	/**
	 * Only swaps the reference; the adapter does not refresh itself here.
	 */
	public void setData(List<T> datas) {
		mDatas = datas;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, but getItem on it would throw.
		return mDatas == null ? 0 : mDatas.size();
	}

	@Override
	public T getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The holder is obtained for the recycled view, so convert must reset every view it uses.
		ViewHolder viewHolder = ViewHolder.get(mContext, convertView, parent, mItemLayoutId, position);
		convert(viewHolder, getItem(position), position);
		return viewHolder.getConvertView();
	}

	public abstract void convert(ViewHolder helper, T item, int position);
}
