/*
 * Shows each Document of the caller's list as one row (title, author, date, read count) and passes
 * taps and long presses on a row to optional listeners. The adapter keeps the list it is given
 * rather than a copy, so changes to it appear once the adapter is notified. Each ViewHolder wires
 * its own row view to the listeners.
 */
package com.moutian.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.moutian.model.Document;
import com.telsabex.videoclip.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Rows of the article list. Clicks report the row's layout position, which counts the list's
 * header rows.
 */
public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

	public interface MyItemClickListener {
		void onItemClick(View view, int position);
	}

	public interface MyItemLongClickListener {
		void onItemLongClick(View view, int position);
	}

	private ArrayList<Document> documents;
	private MyItemClickListener clickListener;
	private MyItemLongClickListener longClickListener;

	public MyAdapter(ArrayList<Document> documents) {
		this.documents = documents;
	}

	public void setOnItemClickListener(MyItemClickListener listener) {
		clickListener = listener;
	}

	public void setOnItemLongClickListener(MyItemLongClickListener listener) {
		longClickListener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.document_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		Document document = documents.get(position);
		holder.title.setText(document.getTitle());
		holder.author.setText(document.getAuthor());
		String time = document.getCreate_time();
		try {
			// create_time is read as seconds since the epoch and multiplied by 1000 for Date's
			// milliseconds, then formatted in the device's time zone. A null or non-numeric value
			// makes parseLong throw NumberFormatException, so the raw text is shown instead.
			time = new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(time) * 1000));
		} catch (NumberFormatException e) {
			// shown as given
		}
		holder.time.setText(time);
		// The click count is followed by the "阅读" suffix; a null count would show as "null".
		holder.click.setText(document.getClick() + "阅读");
	}

	@Override
	public int getItemCount() {
		return documents.size();
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
		TextView title, author, time, click;

		ViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.document_title);
			author = (TextView) view.findViewById(R.id.document_author);
			time = (TextView) view.findViewById(R.id.document_time);
			click = (TextView) view.findViewById(R.id.document_click);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// A tap with no listener set is ignored.
			if (clickListener != null) clickListener.onItemClick(v, getLayoutPosition());
		}

		@Override
		public boolean onLongClick(View v) {
			// Returning false when no listener is set lets the long press go unhandled. Returning
			// true after reporting it consumes the press, so no tap follows it.
			if (longClickListener == null) return false;
			longClickListener.onItemLongClick(v, getLayoutPosition());
			return true;
		}
	}
}
