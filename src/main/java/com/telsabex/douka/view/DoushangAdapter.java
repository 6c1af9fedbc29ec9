/*
 * Binds a list of Douka entries to RecyclerView rows inflated from doushang_item. Each row shows a
 * nickname, call name, source, city and a round thumbnail. RecyclerView calls onCreateViewHolder
 * to inflate a row and wire its click handlers, onBindViewHolder to fill it for a position, and
 * getItemCount to size the list. The click and long-click listeners are set on the adapter and
 * copied into each holder when it is created, so they must be set before rows are built. Taps are
 * passed on with the row position and the adapter's whole list.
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
import com.telsabex.douka.model.Douka;
import com.telsabex.videoclip.ui.view.CircleImageView;
import com.telsabex.videoclip.camera.imageloader.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DoushangAdapter extends RecyclerView.Adapter<DoushangAdapter.ViewHolder> {
	public Context mContext;

	/**
	 * May be null; getItemCount then reports zero rows, so nothing is bound.
	 */
	public ArrayList<Douka> datas = null;

	public MyItemClickListener mItemClickListener;
	public MyItemLongClickListener mItemLongClickListener;

	public String[] colorStr = {"#ff0000", "#ffff00", "#0000ff"};
	
	public DoushangAdapter(ArrayList<Douka> datas) {
		this.datas = datas;
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnLongClickListener {
		public CircleImageView mThumbImageView;
		public TextView mNickNameTextView;
		public TextView mCallNameTextView;
		public TextView mCityTextView;
		public TextView mSourceTextView;
		/**
		 * Copied from the adapter when the holder is built; a listener set on the adapter later
		 * does not reach this holder.
		 */
		private MyItemClickListener mListener;
		private MyItemLongClickListener mLongClickListener;

		public ViewHolder(View itemView, MyItemClickListener listener, MyItemLongClickListener longlistener) {
			super(itemView);
			mNickNameTextView = (TextView) itemView.findViewById(R.id.nickname);
			mCallNameTextView = (TextView) itemView.findViewById(R.id.call_name);
			mCityTextView = (TextView) itemView.findViewById(R.id.city);
			mSourceTextView = (TextView) itemView.findViewById(R.id.source);
			mThumbImageView = (CircleImageView) itemView.findViewById(R.id.thumb);
			this.mListener = listener;
			this.mLongClickListener = longlistener;
			itemView.setOnClickListener(this);
			itemView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (mListener != null) {
				// Reads datas from the adapter at tap time, so the listener gets whatever list the
				// adapter holds now, indexed by this row's position.
				mListener.onItemClick(v, getPosition(), datas);
			}
		}

		@Override
		public boolean onLongClick(View v) {
			if (mLongClickListener != null) {
				mLongClickListener.onItemLongClick(v, getPosition(), datas);
			}
			// Returning true consumes the long press, so no ordinary click is delivered for the
			// same touch.
			return true;
		}
	}

	@Override
	public DoushangAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		mContext = parent.getContext();
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.doushang_item, parent, false);
		return new DoushangAdapter.ViewHolder(view, mItemClickListener, mItemLongClickListener);
	}

	public interface MyItemClickListener {
		public void onItemClick(View view, int postion, ArrayList<Douka> datas);
	}

	public interface MyItemLongClickListener {
		public void onItemLongClick(View view, int postion, ArrayList<Douka> datas);
	}

	public void setOnItemClickListener(MyItemClickListener listener) {
		this.mItemClickListener = listener;
	}

	public void setOnItemLongClickListener(MyItemLongClickListener listener) {
		this.mItemLongClickListener = listener;
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {
		viewHolder.mNickNameTextView.setText(datas.get(position).getNickName());
		viewHolder.mCallNameTextView.setText(datas.get(position).getCallName());
		viewHolder.mSourceTextView.setText(datas.get(position).getSource());
		viewHolder.mCityTextView.setText(datas.get(position).getCity());
		// Tags the thumbnail with its row position as text before the image request for that row
		// is made, e.g. "4" for position 4.
		viewHolder.mThumbImageView.setTag("" + position);
		ImageLoader.getInstance(ImageLoader.mThreadCount, ImageLoader.Type.LIFO).loadImage(datas.get(position).getHeadImgUrl(), viewHolder
				.mThumbImageView);

	}
	
	private void loadImageAll(final String path, final ImageView imageview) {
		// Each call starts a fresh thread that only issues the load request, so the calling thread
		// does not make it.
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
			return datas.size();
		}
	}
	
	private String changeTime(String stampDate) {
		
		// The stamp is read as seconds and scaled to milliseconds, so "86400" becomes 86,400,000
		// ms, one day after the epoch. Text that is not a whole number makes Long.valueOf throw.
		Date date = new Date(Long.valueOf(stampDate) * 1000);
		// Keeps only the date, in the device's default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		
		return format.format(date);
	}
}
