/*
 * Binds a list of Video entries to RecyclerView rows inflated from source_video_item. Each row
 * gets the entry's description, and its cover URL is loaded into a ResizableImageView so the cover
 * keeps its aspect ratio. onCreateViewHolder inflates a row and passes it the adapter's current
 * click and long-click listeners, and onBindViewHolder fills the row for a position. getItemCount
 * sizes the list and treats a null list as empty. setVideoData swaps the list without notifying,
 * so callers must notify the adapter for the change to show.
 */
package com.telsabex.douka.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsabex.douka.R;
import com.telsabex.douka.model.Video;
import com.telsabex.videoclip.camera.imageloader.ImageLoader;
import com.telsabex.videoclip.utils.L;

import java.util.ArrayList;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {
	public Context mContext;

	/**
	 * Null is allowed until data arrives; the view then shows no rows.
	 */
	public ArrayList<Video> datas = null;

	public MyItemClickListener mItemClickListener;
	public MyItemLongClickListener mItemLongClickListener;

	public String[] colorStr = {"#ff0000", "#ffff00", "#0000ff"};

	public VideoAdapter(ArrayList<Video> datas) {
		this.datas = datas;
	}

	public void setVideoData(ArrayList<Video> datas) {
		this.datas = datas;
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnLongClickListener {
		public ResizableImageView mVideoScreen;
		public ResizableImageView mPlayView;
		public TextView mDescriptionView;
		/**
		 * Captured in the constructor, so listeners must be set on the adapter before rows are
		 * created in order to reach them.
		 */
		private MyItemClickListener mListener;
		private MyItemLongClickListener mLongClickListener;

		public ViewHolder(View itemView, MyItemClickListener listener, MyItemLongClickListener longlistener) {
			super(itemView);
			mVideoScreen = (ResizableImageView) itemView.findViewById(R.id.video_screen);
			mPlayView = (ResizableImageView) itemView.findViewById(R.id.video_play);
			mDescriptionView = (TextView) itemView.findViewById(R.id.description);
			this.mListener = listener;
			this.mLongClickListener = longlistener;
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (mListener != null) {
				// Reads the adapter's current list at tap time; the position indexes into that
				// list.
				mListener.onItemClick(v, getPosition(), datas);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			if (mLongClickListener != null) {
				mLongClickListener.onItemLongClick(v, getPosition(), datas);
			}
			// Returning true consumes the long press, so no click follows it.
			return true;
		}
	}

	@Override
	public VideoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		mContext = parent.getContext();
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.source_video_item, parent, false);
		return new VideoAdapter.ViewHolder(view, mItemClickListener, mItemLongClickListener);
	}

	public interface MyItemClickListener {
		public void onItemClick(View view, int postion, ArrayList<Video> datas);
	}

	public interface MyItemLongClickListener {
		public void onItemLongClick(View view, int postion, ArrayList<Video> datas);
	}

	public void setOnItemClickListener(MyItemClickListener listener) {
		this.mItemClickListener = listener;
	}

	public void setOnItemLongClickListener(MyItemLongClickListener listener) {
		this.mItemLongClickListener = listener;
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		// Each bind overwrites the recycled row's text and issues a new cover request for this
		// position.
		viewHolder.mDescriptionView.setText(datas.get(position).getDescription());
		ImageLoader.getInstance(ImageLoader.mThreadCount, ImageLoader.Type.LIFO).loadImage(datas.get(position).getCoverUrl(),
				viewHolder.mVideoScreen);
	}
	
	private void loadImageAll(final String path, final ImageView imageview) {
		// Each call starts its own thread that only issues the load request.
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
