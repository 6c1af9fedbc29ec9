/*
 * Lists the creators of the hot-source list in a RecyclerView. The adapter holds mDoukaList
 * itself, so loadDouka adds into that same list on the main thread and calls notifyDataSetChanged
 * instead of handing over a new list.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.telsabex.douka.manager.DoushangFactoryManager;
import com.telsabex.douka.model.Douka;
import com.telsabex.douka.view.DoushangAdapter;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.utils.L;

import java.util.ArrayList;

/**
 * The hot-source entry (抖印迹): the creators of the server's hot-source list, one row each.
 */
public class DouyinMainActivity extends Activity {
	/**
	 * Final and shared with the adapter; it is changed only inside runOnUiThread.
	 */
	private final ArrayList<Douka> mDoukaList = new ArrayList<Douka>();
	private DoushangAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_black(this);
		setContentView(R.layout.activity_douyin_main);
		findViewById(R.id.back_douyin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		RecyclerView list = (RecyclerView) findViewById(R.id.douka_list);
		list.setLayoutManager(new LinearLayoutManager(this));
		mAdapter = new DoushangAdapter(mDoukaList);
		list.setAdapter(mAdapter);
		loadDouka();
	}

	/** Fetches the first page off the main thread; nothing changes when the server gives no page. */
	private void loadDouka() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Called with 1 and 20 for the first page; no later page is requested anywhere in
				// this activity.
				String result = DoushangFactoryManager.getDoukaPageFromSource(1, 20);
				final ArrayList<Douka> page = result == null ? null : DoushangFactoryManager.parserDoukaList(result);
				// A null response or a null parse leaves the list as it was, with no message to
				// the user.
				if (page == null) return;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// addAll runs on the main thread so the adapter never sees the list change
						// while it lays out rows.
						mDoukaList.addAll(page);
						mAdapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}
}
