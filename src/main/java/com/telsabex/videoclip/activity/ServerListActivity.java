/*
 * Base of screens that load the logged-in user's rows from the server into a ListView. Subclasses
 * give title() and a blocking load(user). onCreate shows the title and, when LoginUserManager has
 * no user, hides the progress bar and stops with a toast. Otherwise it runs load on a new thread,
 * turns each MoneyDetail into a map of number, name, money and time, and binds a SimpleAdapter on
 * the main thread.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.moutian.manager.LoginUserManager;
import com.moutian.model.MoneyDetail;
import com.moutian.model.SYWUser;
import com.telsabex.videoclip.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of the logged-in user's rows from the server, in the layout of the income lists: the
 * agent's VIP users, the user's invite codes and the users invited. Logged out, nothing is asked.
 */
abstract class ServerListActivity extends Activity {

	abstract String title();

	/** Blocking: runs off the main thread. */
	abstract ArrayList<MoneyDetail> load(SYWUser user);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_money_detail);
		((TextView) findViewById(R.id.detail_title)).setText(title());
		findViewById(R.id.back_stick).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		final ProgressBar progress = (ProgressBar) findViewById(R.id.loading_stick_detail_progress);
		final ListView listView = (ListView) findViewById(R.id.vipUserListView);
		// With no logged-in user, load is never called.
		final SYWUser user = LoginUserManager.getLogingUser();
		if (user == null) {
			progress.setVisibility(View.GONE);
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<MoneyDetail> list = load(user);
				final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
				// The loop needs a non-null list from load; an empty one leaves the list empty
				// once the progress bar is hidden.
				for (MoneyDetail item : list) {
					Map<String, String> row = new HashMap<String, String>();
					// Numbered from 1 by the rows built so far, so the third item gets "3".
					row.put("number", rows.size() + 1 + "");
					row.put("name", item.getName());
					row.put("money", item.getMoney());
					row.put("time", item.getTime());
					rows.add(row);
				}
				// Views are touched only on the main thread; the adapter's keys and view ids pair
				// up by position.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.setVisibility(View.GONE);
						listView.setAdapter(new SimpleAdapter(ServerListActivity.this, rows, R.layout.money_detail_list_item,
								new String[]{"number", "name", "money", "time"},
								new int[]{R.id.make_money_number, R.id.name, R.id.total_make_money, R.id.make_money_time}));
					}
				});
			}
		}).start();
	}
}
