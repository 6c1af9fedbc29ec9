package com.telsabex.videoclip.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.camera.imageloader.ImageLoader;
import com.telsabex.videoclip.ui.view.ViewHolder;

import java.io.File;
import java.util.List;

/**
 * The works grid of the me page: each cell shows the work (a video by its cover, saved beside it under the
 * name without ".mp4") with share and delete buttons; a tap previews it, a long press shows its path. What
 * the buttons do is left to the SelectInterface.
 */
public class FinishedMeAdapter extends MyAbstractAdapter<File> {
	private SelectInterface mSelectInterface;

	public interface SelectInterface {
		void deleteItem(File file);

		void shareItem(File file);

		void selectItem(File file);

		void onLongClickItem(File file);
	}

	public FinishedMeAdapter(Context context, List<File> datas, int itemLayoutId) {
		super(context, datas, itemLayoutId);
	}

	public void setSelectInterface(SelectInterface selectInterface) {
		mSelectInterface = selectInterface;
	}

	@Override
	public void convert(ViewHolder helper, final File item, int position) {
		String path = item.getPath();
		if (path.endsWith(".mp4")) {
			path = path.substring(0, path.length() - 4);
		}
		ImageView image = helper.getView(R.id.me_item_image);
		image.setImageDrawable(null);
		ImageLoader.getInstance(ImageLoader.mThreadCount, ImageLoader.Type.LIFO).loadImage(path, image);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectInterface.selectItem(item);
			}
		});
		image.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mSelectInterface.onLongClickItem(item);
				return true;
			}
		});
		helper.getView(R.id.me_item_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectInterface.shareItem(item);
			}
		});
		helper.getView(R.id.me_item_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSelectInterface.deleteItem(item);
			}
		});
	}
}
