/*
 * A RecyclerView adapter that shows each song's title in a row and passes clicks on the row or its
 * details button to the set listeners, with the holder's position at click time.
 */
package com.mc.ink.mcmusicplayer.adpter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mc.ink.mcmusicplayer.domain.Song;
import com.telsabex.videoclip.R;

import java.util.List;

/** Stands in for the music player library's song list: a row per song, its title and a details button. */
public class SongListAdpter extends RecyclerView.Adapter<SongListAdpter.SongHolder> {

	public interface OnClickListener {
		void onClick(View v, int i);
	}

	public interface OnDetailsButtonClickListener {
		void onClick(View v, int i);
	}

	private final List<Song> songs;
	private OnClickListener onClickListener;
	private OnDetailsButtonClickListener onDetailsButtonClickListener;

	public SongListAdpter(List<Song> songs) {
		this.songs = songs;
	}

	public void setOnClickListener(OnClickListener listener) {
		onClickListener = listener;
	}

	public void setOnDetailsButtonClickListener(OnDetailsButtonClickListener listener) {
		onDetailsButtonClickListener = listener;
	}

	@Override
	public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new SongHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.song_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(final SongHolder holder, int position) {
		holder.title.setText(songs.get(position).getTitle());
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onClickListener != null) onClickListener.onClick(v, holder.getAdapterPosition());
			}
		});
		holder.details.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onDetailsButtonClickListener != null) onDetailsButtonClickListener.onClick(v, holder.getAdapterPosition());
			}
		});
	}

	@Override
	public int getItemCount() {
		return songs.size();
	}

	static class SongHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final View details;

		SongHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.song_title);
			details = row.findViewById(R.id.song_details);
		}
	}
}
