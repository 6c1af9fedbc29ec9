/*
 * Shows each GoodsClass's name in a recycled row, in list order. The list is fixed at
 * construction.
 */
package com.telsabex.videoclip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.moutian.goods.GoodsClass;
import com.telsabex.videoclip.R;

import java.util.ArrayList;

/**
 * The names of the sticker classes in the class bar.
 */
public class HorizontalOriginalSecondClassAdapter extends BaseAdapter {
	private final Context mContext;
	private final ArrayList<GoodsClass> list;

	public HorizontalOriginalSecondClassAdapter(Context context, ArrayList<GoodsClass> list) {
		this.mContext = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the class's own id, not the position, so item listeners get the GoodsClass id
		// as their id argument.
		return list.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated only when there is no row to reuse.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.horizontal_second_class_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.second_class_name)).setText(list.get(position).getName());
		return convertView;
	}
}
