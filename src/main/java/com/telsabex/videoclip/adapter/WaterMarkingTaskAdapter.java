/*
 * Binds each WaterMarkingEntity to a row showing its name, percent text and progress bar, and
 * reports row taps to the listener by position. The list is held by reference, so the caller's
 * changes show once it notifies the adapter.
 */
package com.telsabex.videoclip.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.activity.WaterMarkingTasksActivity.WaterMarkingEntity;

import java.util.List;

/**
 * Rows of the watermark task list: the output's name and how far the job is (-1: not started).
 */
public class WaterMarkingTaskAdapter extends RecyclerView.Adapter<WaterMarkingTaskAdapter.TaskHolder> {

	public interface OnRecyclerViewListener {
		void onItemClick(int position);
	}

	private final List<WaterMarkingEntity> mList;
	private final OnRecyclerViewListener mListener;

	public WaterMarkingTaskAdapter(List<WaterMarkingEntity> list, OnRecyclerViewListener listener) {
		mList = list;
		mListener = listener;
	}

	@Override
	public TaskHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TaskHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_watermarking_task, parent, false));
	}

	@Override
	public void onBindViewHolder(final TaskHolder holder, int position) {
		WaterMarkingEntity entity = mList.get(position);
		// Not-started jobs (-1) show as 0%: -1 becomes 0, and 45 stays 45.
		int progress = Math.max(entity.getProgress(), 0);
		holder.name.setText(entity.getName());
		holder.percent.setText(progress + "%");
		holder.progressBar.setProgress(progress);
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read at click time, so a row that moved reports its current
				// index; RecyclerView gives NO_POSITION (-1) while the row is being removed.
				mListener.onItemClick(holder.getAdapterPosition());
			}
		});
	}

	@Override
	public int getItemCount() {
		return mList.size();
	}

	static class TaskHolder extends RecyclerView.ViewHolder {
		final TextView name;
		final TextView percent;
		final ProgressBar progressBar;

		TaskHolder(View itemView) {
			super(itemView);
			name = (TextView) itemView.findViewById(R.id.task_name);
			percent = (TextView) itemView.findViewById(R.id.task_percent);
			progressBar = (ProgressBar) itemView.findViewById(R.id.task_progress);
		}
	}
}
