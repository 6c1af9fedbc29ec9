/*
 * Holds one inflated adapter row and caches its child views by id, so repeated binding avoids
 * findViewById. get inflates a new holder for a null convertView. Otherwise it takes the holder
 * stored in that view's tag and updates its position. Callers then reach children through getView
 * or the chained setters.
 */
package com.telsabex.videoclip.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsabex.videoclip.camera.imageloader.ImageLoader;

public class ViewHolder {
	private final SparseArray<View> mViews;
	private int mPosition;
	private View mConvertView;

	private ViewHolder(Context context, ViewGroup parent, int layoutId, int position) {
		this.mPosition = position;
		this.mViews = new SparseArray<View>();
		// Inflated against parent for its layout params but not attached; the adapter returns
		// getConvertView instead.
		mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// setTag
		mConvertView.setTag(this);
	}

	/**
	 * 拿到一个ViewHolder对象
	 */
	public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position) {

		if (convertView == null) {
			return new ViewHolder(context, parent, layoutId, position);
		}
		// A non-null convertView must have come from getConvertView, since only those views carry
		// a ViewHolder tag.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.mPosition = position;
		return holder;
	}

	public View getConvertView() {
		return mConvertView;
	}

	/**
	 * 通过viewId获取控件
	 */
	public <T extends View> T getView(int viewId) {

		View view = mViews.get(viewId);
		// The first lookup of an id searches the row's view tree and stores the result for later
		// calls.
		if (view == null) {
			view = mConvertView.findViewById(viewId);
			mViews.put(viewId, view);
		}
		// Unchecked cast: a mismatch between the view and the caller's expected type surfaces as a
		// ClassCastException at the caller's assignment.
		return (T) view;
	}

	public ViewHolder setText(int viewId, String text) {
		TextView tv = getView(viewId);
		tv.setText(text);
		return this;
	}

	public ViewHolder setImageResource(int viewId, int resId) {
		ImageView view = getView(viewId);
		view.setImageResource(resId);
		return this;
	}

	public ViewHolder setImageBitmap(int viewId, Bitmap bmp) {
		ImageView view = getView(viewId);
		view.setImageBitmap(bmp);
		return this;
	}

	/**
	 * 根据URL加载图片，LIFO顺序
	 *
	 * @param viewId    控件的ID
	 * @param url       图片的地址
	 */
	public ViewHolder setImageByUrl(int viewId, String url) {
		// Uses the app's loader in LIFO order, so the most recently requested rows are loaded
		// first.
		ImageLoader.getInstance(ImageLoader.mThreadCount, ImageLoader.Type.LIFO)
				.loadImage(url, (ImageView) getView(viewId));
		return this;
	}

	public int getPosition() {
		return mPosition;
	}
}
