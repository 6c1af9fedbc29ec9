/*
 * Binds a list of Stick entries to RecyclerView rows inflated from source_stick_item. Each row
 * shows one image sized by ResizableImageView. onCreateViewHolder inflates a row and hands its
 * holder the click listeners the adapter has at that moment. onBindViewHolder loads the entry's
 * thumbnail URL into the row's image view. setStickData swaps the backing list, and RecyclerView
 * re-reads the count and rows only after the adapter is notified of the change.
 */
package com.telsabex.douka.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telsabex.douka.R;
import com.telsabex.douka.model.Stick;
import com.telsabex.videoclip.camera.imageloader.ImageLoader;
import com.telsabex.videoclip.utils.L;

import java.util.ArrayList;

public class PictureAdapter extends RecyclerView.Adapter<PictureAdapter.ViewHolder> {
	public Context mContext;

	/**
	 * Null is allowed; getItemCount then returns zero.
	 */
	public ArrayList<Stick> datas = null;

	public MyStickItemClickListener mItemClickListener;
	public MyStickItemLongClickListener mItemLongClickListener;

	public String[] colorStr = {"#ff0000", "#ffff00", "#0000ff"};

	public PictureAdapter(ArrayList<Stick> datas) {
		this.datas = datas;
	}
	
	public void setStickData(ArrayList<Stick> datas) {
		this.datas = datas;
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnLongClickListener {
		public ResizableImageView mStickScreen;
		/**
		 * Fixed when the holder is built; later calls to setOnItemClickListener affect only
		 * holders created afterwards.
		 */
		private MyStickItemClickListener mListener;
		private MyStickItemLongClickListener mLongClickListener;

		public ViewHolder(View itemView, MyStickItemClickListener listener, MyStickItemLongClickListener longlistener) {
			super(itemView);
			mStickScreen = (ResizableImageView) itemView.findViewById(R.id.stick_screen);
			this.mListener = listener;
			this.mLongClickListener = longlistener;
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (mListener != null) {
				// Passes the list the adapter holds at tap time, so after setStickData the
				// listener gets the new list together with this row's position.
				mListener.onItemStickClick(v, getPosition(), datas);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			if (mLongClickListener != null) {
				mLongClickListener.onItemStickLongClick(v, getPosition(), datas);
			}
			// Always consumes the long press, so the click handler does not also run for that
			// touch.
			return true;
		}
	}

	@Override
	public PictureAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		mContext = parent.getContext();
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.source_stick_item, parent, false);
		return new PictureAdapter.ViewHolder(view, mItemClickListener, mItemLongClickListener);
	}

	public interface MyStickItemClickListener {
		public void onItemStickClick(View view, int postion, ArrayList<Stick> datas);
	}

	public interface MyStickItemLongClickListener {
		public void onItemStickLongClick(View view, int postion, ArrayList<Stick> datas);
	}

	public void setOnItemClickListener(MyStickItemClickListener listener) {
		this.mItemClickListener = listener;
	}

	public void setOnItemLongClickListener(MyStickItemLongClickListener listener) {
		this.mItemLongClickListener = listener;
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		// Only the image is bound, because the row has no text views to fill.
		ImageLoader.getInstance(ImageLoader.mThreadCount, ImageLoader.Type.LIFO).loadImage(datas.get(position).getRealThumbnailUrl(),
				viewHolder.mStickScreen);
	}
	
	private void loadImageAll(final String path, final ImageView imageview) {
		// Starts a new thread for each call, only to issue the load request.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ImageLoader.getInstance(ImageLoader.mThreadCount, ImageLoader.Type.LIFO).loadImage(path, imageview);
			}
		}).start();
	}

	@Override
	public int getItemCount() {
		if (datas == null) {
			return 0;
		} else {
			L.l("======size:" + datas.size());
			return datas.size();
		}
	}

}
