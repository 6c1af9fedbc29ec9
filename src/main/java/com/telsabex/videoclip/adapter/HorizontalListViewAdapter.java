/*
 * Shows the picture paths as thumbnails through the shared ImageLoader, in list order, with one
 * extra "add" cell at the end. The list reference can be swapped with setImgPath.
 */
package com.telsabex.videoclip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.camera.imageloader.ImageLoader;

import java.util.ArrayList;

/** The chosen pictures in a row, and after them an "add" cell. */
public class HorizontalListViewAdapter extends BaseAdapter {
	private final Context mContext;
	private ArrayList<String> mImgPath;

	public HorizontalListViewAdapter(Context context, ArrayList<String> imgPath) {
		mContext = context;
		mImgPath = imgPath;
	}

	public void setImgPath(ArrayList<String> imgPath) {
		mImgPath = imgPath;
	}

	@Override
	public int getCount() {
		// One more than the paths, so an empty list still shows the add cell at position 0.
		return mImgPath.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// The add cell has no item and returns null.
		return position < mImgPath.size() ? mImgPath.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.horizontal_list_item, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.img_list_item);
		if (position < mImgPath.size()) {
			// The stub replaces whatever a recycled view showed until the loader paints this path.
			image.setImageResource(R.drawable.ic_stub);
			ImageLoader.getInstance(ImageLoader.mThreadCount, ImageLoader.Type.LIFO).loadImage(mImgPath.get(position), image);
		} else {
			// The loader paints only when the view's tag still equals its path, so clearing the
			// tag stops a pending load from covering the add icon.
			image.setTag(null);
			image.setImageResource(R.drawable.add_picture);
		}
		return convertView;
	}
}
