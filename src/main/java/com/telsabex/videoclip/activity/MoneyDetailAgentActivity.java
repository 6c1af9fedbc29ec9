/*
 * Shows the logged-in user's agent income records in a list, fetched off the main thread. onCreate
 * wires the views and back button, then initAgentOrderList starts a worker thread. That thread
 * posts BEGIN_LOADING, calls AgentManager with the user's name and web token, and posts
 * END_LOADING carrying the result. mHandler toggles the progress bar and passes the list to
 * updateListView, which installs a fresh MoneyDetailListAdapter, so the worker thread itself never
 * touches a view.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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

import com.moutian.manager.AgentManager;
import com.moutian.manager.CoverImageManager;
import com.moutian.manager.LoginUserManager;
import com.moutian.model.MoneyDetail;
import com.telsabex.videoclip.R;

import java.util.ArrayList;

public class MoneyDetailAgentActivity extends Activity {
    private Button backButton;
    private TextView titleTextView;
    private ListView listView;
    private ProgressBar loadingStickView;
    /**
     * Message codes shared by the worker thread and mHandler; each run sends BEGIN_LOADING before
     * END_LOADING, so the progress bar is shown before it is hidden.
     */
    private final int BEGIN_LOADING = 1;
    private final int END_LOADING = 2;
    private MoneyDetailListAdapter kindAdapter = null;

    /**
     * Created while the activity is constructed on the main thread, so it binds to the main looper
     * and handleMessage runs there; this is how the worker's results reach the views.
     */
    protected Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == END_LOADING) {
                loadingStickView.setVisibility(View.GONE);
                ArrayList<MoneyDetail> lists = (ArrayList<MoneyDetail>) msg.obj;
                updateListView(lists);
            } else if (msg.what == BEGIN_LOADING) {
                loadingStickView.setVisibility(View.VISIBLE);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_detail);
        listView = (ListView) this.findViewById(R.id.vipUserListView);
        // A transparent selector removes the default highlight when a row is pressed.
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        titleTextView = (TextView) this.findViewById(R.id.detail_title);
        loadingStickView = (ProgressBar) this.findViewById(R.id.loading_stick_detail_progress);
        backButton = (Button) this.findViewById(R.id.back_stick);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleTextView.setText("代理收入明细（最新）");

        initAgentOrderList();
    }

    /**
     * Each result replaces the adapter rather than changing the old one, so the list shows exactly
     * the latest fetch.
     */
    private void updateListView(ArrayList<MoneyDetail> lists) {
        kindAdapter = new MoneyDetailListAdapter(this, lists);
        listView.setAdapter(kindAdapter);
    }


    /*后台加载代理收入明细*/
    private void initAgentOrderList() {
        // The AgentManager call blocks, so it runs on a new thread and reports back only through
        // mHandler messages.
        new Thread(new Runnable() {

            @Override
            public void run() {
                Message msg1 = new Message();
                msg1.what = BEGIN_LOADING;
                // Sent before the blocking call so the spinner is visible while the fetch is in
                // progress.
                mHandler.sendMessage(msg1);

                final Message msg = new Message();
                msg.what = END_LOADING;
                ArrayList<MoneyDetail> listInfos = AgentManager.getUserMakeMoneyAgentList(LoginUserManager.getLogingUser().getUsername(), LoginUserManager.getLogingUser().getWebToken());
                msg.obj = listInfos;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /*简单的adapter 供listView用的*/
    public class MoneyDetailListAdapter extends BaseAdapter {
        private int default_width = 0;
        private int default_height = 0;
        protected final CoverImageManager mExecutor = new CoverImageManager();
        /**
         * Cached in each row's tag so recycled rows skip the four findViewById lookups.
         */
        public class KindViewHolder {
            public TextView number;
            public TextView name;
            public TextView total_money;
            public TextView update_time;
        }
        private ArrayList<MoneyDetail> bsList = new ArrayList<MoneyDetail>();
        private Context mContext;
        private LayoutInflater mInflater;

        public MoneyDetailListAdapter(Context context, ArrayList<MoneyDetail> lists) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            this.bsList = lists;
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
        public View getView(int position, View convertView, ViewGroup parent) {
            KindViewHolder holder = null;
            // A null convertView means no row is available for reuse, so one is inflated and its
            // holder stored as the tag; otherwise the holder from that earlier inflation is read
            // back.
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

            final MoneyDetail item = bsList.get(position);
            // Rows are numbered from 1: position 0 shows "1", position 4 shows "5"; appending the
            // empty string makes a String, so the text overload of setText is used rather than the
            // resource-id one.
            holder.number.setText(position + 1 + "");
            holder.name.setText(item.getName());
            holder.total_money.setText(item.getMoney());

            holder.update_time.setText(item.getTime());

            return convertView;
        }
    }
}
