/*
 * Binds the file grid for the picture screens through MyAbstractAdapter. The adapter owns the
 * selection list, which callers reach through getSelectArrayList to mark or unmark paths; convert
 * reads it to show each cell's tick.
 */
package com.telsabex.videoclip.adapter;

import android.content.Context;
import android.view.View;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.ui.view.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The picture grids: a thumbnail per file, ticked when its path is in the selection; a null file
 * is the camera cell.
 */
public class SelectWatermarkPictureAdapter extends MyAbstractAdapter<File> {
	/**
	 * Absolute paths of the selected files; the same list object is returned to callers, who edit
	 * it in place.
	 */
	private final ArrayList<String> mSelected = new ArrayList<String>();

	public SelectWatermarkPictureAdapter(Context context, List<File> datas, int itemLayoutId) {
		super(context, datas, itemLayoutId);
	}

	public List<File> getListData() {
		return mDatas;
	}

	public ArrayList<String> getSelectArrayList() {
		return mSelected;
	}

	@Override
	public void convert(ViewHolder helper, File item, int position) {
		if (item == null) {
			// A reused cell may have held a picture, so its tag is cleared before the camera icon
			// is shown.
			helper.getView(R.id.grid_image).setTag(null);
			helper.setImageResource(R.id.grid_image, R.drawable.camera_cell);
			helper.getView(R.id.grid_check).setVisibility(View.GONE);
			return;
		}
		// The stub covers a recycled cell's old picture until the file's thumbnail arrives.
		helper.setImageResource(R.id.grid_image, R.drawable.ic_stub);
		helper.setImageByUrl(R.id.grid_image, item.getAbsolutePath());
		helper.getView(R.id.grid_check).setVisibility(mSelected.contains(item.getAbsolutePath()) ? View.VISIBLE : View.GONE);
	}
}
