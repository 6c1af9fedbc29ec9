/*
 * Adapts a list of sticks to grid cells. Each cell is inflated once and reused through a holder
 * stored in its tag. Thumbnails load asynchronously through CoverImageManager. The image view's id
 * holds the cell's position, so a late bitmap is applied only while the cell still shows that
 * position.
 */
package com.telsabex.videoclip.ui.view.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.moutian.goods.GoodsStick;
import com.moutian.manager.CoverImageManager;
import com.telsabex.videoclip.R;

import java.util.ArrayList;

/**
 * 适配器
 * 
 */
public class StickGridViewContentAdapter extends BaseAdapter {
	private LayoutInflater mInflater;

	private ArrayList<GoodsStick> bsList;
	private Context mContext;
	
	/**
	 * Passed unchanged as the size to every loadBitmapZone call; nothing here changes them.
	 */
	private int default_width = 0;
	private int default_height = 0;
	protected final CoverImageManager mExecutor = new CoverImageManager();

	public StickGridViewContentAdapter(Context mContext,
			ArrayList<GoodsStick> bsList) {
		this.mContext = mContext;
		this.mInflater = LayoutInflater.from(mContext);
		this.bsList = bsList;
	}

	@Override
	public int getCount() {
		// Assumes bsList is non-null; the constructor does not check it.
		return bsList.size();
	}

	public ArrayList<GoodsStick> getBsList() {
		return bsList;
	}

	@Override
	public Object getItem(int position) {
		return bsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position also serves as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		KindViewHolder mViewHolder = null;
		if (convertView == null) {
			mViewHolder = new KindViewHolder();
			// Inflated without a parent, so the layout attributes on the item layout's root are
			// not applied.
			convertView = mInflater.inflate(R.layout.classify_gridview_content_item, null);
			mViewHolder.coverImageView = (ImageView) convertView.findViewById(R.id.bookcover);
			mViewHolder.coverLayout = convertView.findViewById(R.id.coverlayout);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (KindViewHolder) convertView.getTag();
		}
		// The id records the position this view now shows, and loadThumb's callback compares
		// against it.
		mViewHolder.coverImageView.setId(position);
		if (bsList.get(position) != null) {
			// Only items with a non-null, non-empty thumbnail URL start a load, and that load
			// fetches the item's image URL.
			if (!"".equals(bsList.get(position).getThumbnail_url()) && bsList.get(position).getThumbnail_url() != null) {
				mViewHolder.coverLayout.setVisibility(View.VISIBLE);
				loadThumb(mContext , bsList,position,mViewHolder.coverImageView);
			}
		}else{
			// A null item shows its cover layout without starting a load.
			mViewHolder.coverLayout.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	
	
	/**
	 * Starts an asynchronous load of the item's image; the callback sets the bitmap only when it
	 * is non-null and the view's id still equals position.
	 */
	public void loadThumb(Context context,ArrayList<GoodsStick> bsList,final int position,final ImageView img) {
        mExecutor.loadBitmapZone(context, bsList.get(position).getImg_url(), new CoverImageManager.ImageCallback() {
            @Override
            public void imageLoaded(Bitmap bitmap, String imageUrl) {
                if (bitmap != null) {
                	// The view may have been recycled for another position meanwhile
                	if (img.getId() == position) {
	                	img.setImageBitmap(bitmap);
                	}
                }
            }
        },default_width,default_height);
    }

	public final class KindViewHolder {
		public ImageView coverImageView;
		public View coverLayout;
	}
}
