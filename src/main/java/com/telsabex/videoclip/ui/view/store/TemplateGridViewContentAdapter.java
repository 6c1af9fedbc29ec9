/*
 * Binds templates to grid cells, reusing cell views through KindViewHolder. Each bind starts the
 * preview load through CoverImageManager and tags the cover view with the URL, so a late result
 * for a reused cell is dropped. The button follows the template's download tag, with 0 raised to 2
 * when the template file already exists. Tag 1 shows the disabled progress text, 2 the edit button
 * that calls the edit listener, and anything else the download button that calls the download
 * listener.
 */
package com.telsabex.videoclip.ui.view.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.moutian.goods.GoodsStaticTemplate;
import com.moutian.manager.CoverImageManager;
import com.telsabex.videoclip.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Template cells: the preview (loaded by URL), the name and a button that downloads the template file
 * (where a download listener is set), shows its progress, or, once the file is kept, opens the template
 * in the editor.
 */
public class TemplateGridViewContentAdapter extends BaseAdapter {
	private final Context mContext;
	private ArrayList<GoodsStaticTemplate> bsList;
	/**
	 * One loader per adapter, shared by all of its cells.
	 */
	private final CoverImageManager mExecutor = new CoverImageManager();
	private MyItemEditButtonClickListener editListener;
	private MyItemButtonClickListener downloadListener;

	public interface MyItemEditButtonClickListener {
		void clickEditButton(String templatePath);
	}

	public interface MyItemButtonClickListener {
		void clickDownloadButton(String realUrl, String name);
	}

	public TemplateGridViewContentAdapter(Context context, ArrayList<GoodsStaticTemplate> bsList) {
		this.mContext = context;
		this.bsList = bsList;
	}

	public ArrayList<GoodsStaticTemplate> getBsList() {
		return bsList;
	}

	/**
	 * Only swaps the list; the grid is not notified here, so the caller has to call
	 * notifyDataSetChanged.
	 */
	public void setBsList(ArrayList<GoodsStaticTemplate> bsList) {
		this.bsList = bsList;
	}

	public void setMyItemEditButtonClickListener(MyItemEditButtonClickListener listener) {
		editListener = listener;
	}

	public void setMyItemButtonClickListener(MyItemButtonClickListener listener) {
		downloadListener = listener;
	}

	@Override
	public int getCount() {
		return bsList.size();
	}

	@Override
	public Object getItem(int position) {
		return bsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		KindViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.template_gridview_content_item, parent, false);
			holder = new KindViewHolder();
			holder.coverImageView = (ImageView) convertView.findViewById(R.id.template_cover);
			holder.nameTextView = (TextView) convertView.findViewById(R.id.template_name);
			holder.actionTextView = (TextView) convertView.findViewById(R.id.template_action);
			convertView.setTag(holder);
		} else {
			holder = (KindViewHolder) convertView.getTag();
		}
		final GoodsStaticTemplate template = bsList.get(position);
		holder.nameTextView.setText(template.getName());
		final ImageView cover = holder.coverImageView;
		// Clearing first stops a reused cell from showing the previous template's cover while the
		// new one loads.
		cover.setImageDrawable(null);
		cover.setTag(template.getPreviewUrl());
		if (template.getPreviewUrl() != null) {
			mExecutor.loadBitmapZone(mContext, template.getPreviewUrl(), new CoverImageManager.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap bitmap, String imageUrl) {
					// The cell may have been rebound to another template since this load began, so
					// the bitmap is shown only if its URL still matches the view's tag.
					if (bitmap != null && imageUrl.equals(cover.getTag())) {
						cover.setImageBitmap(bitmap);
					}
				}
			}, 0, 0);
		}
		int tag = template.getDownloadTag();
		// Example: a template with tag 0 whose file already exists at its absolute path is shown
		// as tag 2, with the edit button.
		if (tag == 0 && new File(template.getStaticTemplateAbsolutePath()).isFile()) {
			tag = 2;
		}
		TextView action = holder.actionTextView;
		// where nothing downloads (the store's sections and class pages), a template not yet downloaded has no button
		action.setVisibility(tag == 0 && downloadListener == null ? View.GONE : View.VISIBLE);
		// While downloading, the button is disabled and shows progress from currentValue.
		action.setEnabled(tag != 1);
		if (tag == 1) {
			action.setText(mContext.getString(R.string.store_downloading, template.currentValue));
			// Drops any click listener a recycled cell still carries from an earlier bind.
			action.setOnClickListener(null);
		} else if (tag == 2) {
			action.setText(R.string.store_edit);
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (editListener != null) {
						editListener.clickEditButton(template.getStaticTemplateAbsolutePath());
					}
				}
			});
		} else {
			action.setText(R.string.store_download);
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (downloadListener != null) {
						downloadListener.clickDownloadButton(template.getRealUrl(), template.getName());
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * Public so that NavigatorTemplateFragment can reach a tapped cell's cover view through the
	 * view's tag.
	 */
	public final class KindViewHolder {
		public ImageView coverImageView;
		TextView nameTextView;
		TextView actionTextView;
	}
}
