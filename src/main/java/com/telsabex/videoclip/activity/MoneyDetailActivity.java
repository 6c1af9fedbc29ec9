/*
 * Shows the logged-in user's coin earnings as a numbered list. initMoneyList fetches the records
 * on a worker thread and posts BEGIN_LOADING and then END_LOADING to mHandler. On the UI thread,
 * the handler shows the spinner, and later hides it and binds a new adapter over the fetched list.
 * The adapter reuses row views through a holder stored in each row's tag.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.moutian.manager.CoinManager;
import com.moutian.manager.CoverImageManager;
import com.moutian.manager.LoginUserManager;
import com.moutian.model.MoneyDetail;
import com.telsabex.videoclip.R;

import java.util.ArrayList;

/**
 * 钱币明细
 *
 */
public class MoneyDetailActivity extends Activity {
	/**
	 * Message codes that select the branches in mHandler; the two values must differ.
	 */
	private final int BEGIN_LOADING = 1;
	private final int END_LOADING = 2;

	private ProgressBar loadingStickView;

	private MoneyDetailListAdapter kindAdapter = null;
	private ListView listView;
	private Button backButton;
	private TextView titleTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_money_detail);

		listView = (ListView) findViewById(R.id.vipUserListView);
		// A transparent selector, so tapping a row shows no highlight.
		listView.setSelector(new ColorDrawable(0));
		titleTextView = (TextView) findViewById(R.id.detail_title);
		loadingStickView = (ProgressBar) findViewById(R.id.loading_stick_detail_progress);
		backButton = (Button) findViewById(R.id.back_stick);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Called after the views are bound, because the handler messages it posts use
		// loadingStickView and listView.
		initMoneyList();
	}

	private void updateListView(ArrayList<MoneyDetail> list) {
		kindAdapter = new MoneyDetailListAdapter(this, list);
		listView.setAdapter(kindAdapter);
	}

	/**
	 * BEGIN_LOADING is posted before the fetch starts, so the spinner is shown while the call
	 * blocks the worker thread. The user name and token come from whoever is logged in when the
	 * thread runs.
	 */
	private void initMoneyList(){
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message msg = new Message();
				msg.what = BEGIN_LOADING;
				mHandler.sendMessage(msg);

				Message msg1 = new Message();
				msg1.what = END_LOADING;
				ArrayList<MoneyDetail> makeMoneyList = CoinManager.getUserMakeMoneyList(LoginUserManager.getLogingUser().getUsername(), LoginUserManager.getLogingUser().getWebToken());
				msg1.obj = makeMoneyList;
				mHandler.sendMessage(msg1);
			}
		}).start();
	}

	/**
	 * Created on the UI thread, so its branches may touch views; END_LOADING carries the fetched
	 * list in msg.obj.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == END_LOADING) {
				loadingStickView.setVisibility(View.GONE);
				ArrayList<MoneyDetail> list = (ArrayList<MoneyDetail>) msg.obj;
				updateListView(list);
			} else if (msg.what == BEGIN_LOADING) {
				loadingStickView.setVisibility(View.VISIBLE);
			}
		}
	};


	/**
	 * Adapter over a fixed list; each load replaces the whole adapter rather than changing its
	 * data.
	 */
	public class MoneyDetailListAdapter extends BaseAdapter {

		private int default_width = 0;
		private int default_height = 0;

		protected final CoverImageManager mExecutor = new CoverImageManager();
		private ArrayList<MoneyDetail> bsList = new ArrayList<MoneyDetail>();
		private LayoutInflater mInflater;
		private Context mContext;

		public MoneyDetailListAdapter(Context context, ArrayList<MoneyDetail> bsList) {
			this.mContext = context;
			this.mInflater = LayoutInflater.from(context);

			// Keeps the given list itself in place of the empty default; the list must be non-null
			// because getCount reads its size.
			this.bsList = bsList;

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
		public View getView(final int position, View convertView, ViewGroup parent) {
			KindViewHolder holder = null;
			// New rows are inflated and their four TextViews cached in a holder; recycled rows
			// take the holder from their tag.
			if (convertView == null) {
				holder = new KindViewHolder();
				convertView = mInflater.inflate(R.layout.money_detail_list_item, null);
				holder.number = (TextView) convertView.findViewById(R.id.make_money_number);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.total_money = (TextView) convertView.findViewById(R.id.total_make_money);
				holder.update_time = (TextView) convertView.findViewById(R.id.make_money_time);
				convertView.setTag(holder);
			} else {
				holder = (KindViewHolder) convertView.getTag();
			}

			MoneyDetail item = bsList.get(position);
			// Shows a 1-based rank: position 0 evaluates as (0 + 1) + "" and displays "1".
			holder.number.setText(position + 1 + "");
			holder.name.setText(item.getName());
			holder.total_money.setText(item.getMoney());
			holder.update_time.setText(item.getTime());

			return convertView;

		}

		public class KindViewHolder {
			public TextView number;
			public TextView total_money;
			public TextView update_time;
			public TextView name;
		}
	}
}
