/*
 * Lists the watermark job that is running and lets the user stop it. After binding to
 * WaterMarkingService, a handler reads the service's file name and percent every 500 ms and shows
 * them as one list entry. Done and cancel broadcasts post a second message that stops the polling
 * and removes the entry. Tapping an entry confirms in a dialog, then sends the service a stop
 * request.
 */
package com.telsabex.videoclip.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.adapter.WaterMarkingTaskAdapter;
import com.telsabex.videoclip.template.BaseActivity;
import com.telsabex.videoclip.template.utils.LogUtil;
import com.telsabex.videoclip.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 水印任务列表
 */
public class WaterMarkingTasksActivity extends BaseActivity implements WaterMarkingTaskAdapter.OnRecyclerViewListener,
        View.OnClickListener {

    RecyclerView rv;
    Button btnBack;

    /**
     * Holds at most one entry, the service's current job, always at index 0.
     */
    List<WaterMarkingEntity> list;

    /**
     * Kept so onPause can dismiss a confirmation still showing.
     */
    AlertDialog dialog;

    WaterMarkingServiceConn conn = new WaterMarkingServiceConn();
    WaterMarkingService mWaterMarkingService;
    private UpdateBroadcastReceiver mUpdateBroadcastReceiver = new UpdateBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watermarking_tasks);

        // initViews must create the list and adapter before the service connects, because the
        // connection callback starts the polling handler that uses them.
        initViews();
        initDatas();
        bindService();
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Registered only while resumed, so done or cancel broadcasts sent while this screen is
        // paused are not seen here.
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(WaterMarkingService.ACTION_WATERMARKING_DONE);
        myIntentFilter.addAction(WaterMarkingService.ACTION_WATERMARKING_CANCEL);
        registerReceiver(mUpdateBroadcastReceiver, myIntentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != dialog) {
            dialog.dismiss();
            dialog = null;
        }

        unregisterReceiver(mUpdateBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeMessages(1);// the progress polling ends with the screen
        // Unbinds only if the connection has been made.
        unbindService();
    }

    /**
     * Both actions post message 2, which ends polling and clears the entry; the toast is the only
     * difference.
     */
    class UpdateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(WaterMarkingService.ACTION_WATERMARKING_DONE)) {

                ViewUtils.showToastShort(WaterMarkingTasksActivity.this, getResources().getString(R.string.task_finish));
                handler.sendEmptyMessage(2);
            } else if (intent.getAction().equals(WaterMarkingService.ACTION_WATERMARKING_CANCEL)) {
                ViewUtils.showToastShort(WaterMarkingTasksActivity.this, getResources().getString(R.string.task_cancel));
                handler.sendEmptyMessage(2);
            }
        }

    }

    // 刷新任务列表的进度显示
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages are dropped until the service is bound, and again after it disconnects.
            if (mWaterMarkingService == null)
                return;
            if (msg.what == 1) {
                removeMessages(1);

                // 更新数据
                if (list.size() == 0) {
                    // The entry is added even when no job runs, carrying the service's empty name
                    // and -1 percent.
                    WaterMarkingEntity entity = new WaterMarkingEntity();
                    entity.setName(mWaterMarkingService.getFileName());
                    entity.setProgress(mWaterMarkingService.getPercent());
                    list.add(entity);
                } else {
                    list.get(0).setProgress(mWaterMarkingService.getPercent());
                }
                rv.getAdapter().notifyDataSetChanged();

                // Polling stops rescheduling only once the percent reads exactly 100, or when
                // message 2 or onDestroy removes it.
                if (mWaterMarkingService.getPercent() != 100) {
                    sendEmptyMessageDelayed(1, 500);
                }
            } else if (msg.what == 2) {
                LogUtil.e("zzd","=====  Tasks===>>msg.what == 2");
                // Cancels any pending poll before the entry goes, so a late tick cannot add it
                // back.
                removeMessages(1);
                
                // 更新数据
                if (list.size() > 0) {
                    list.remove(0);
                }
                rv.getAdapter().notifyDataSetChanged();
            }
        }
    };

    private void initViews() {
        btnBack = (Button) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        rv = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        rv.setLayoutManager(llm);

        list = new ArrayList<WaterMarkingEntity>();
        WaterMarkingTaskAdapter adapter = new WaterMarkingTaskAdapter(list, this);
        rv.setAdapter(adapter);
    }

    private void initDatas() {
    }

    private void bindService() {
        Intent bindIntent = new Intent(this, WaterMarkingService.class);
        bindService(bindIntent, conn, BIND_AUTO_CREATE);
    }

    private void unbindService() {
        if (null != mWaterMarkingService) {
            unbindService(conn);
        }
    }

    public class WaterMarkingEntity {
        String name;
        int progress;

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * The position is ignored; the stop request goes to whatever video the service is running.
     */
    @Override
    public void onItemClick(int position) {
        // 停止水印任务
        dialog = ViewUtils.createAlertDialog(WaterMarkingTasksActivity.this,getResources().getString(R.string.stop_task),
                getResources().getString(R.string.cancel),null,getResources().getString(R.string.stop),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 当前正在处理的那个
                        Intent service = new Intent(WaterMarkingTasksActivity.this, WaterMarkingService.class);
                        service.putExtra(WaterMarkingService.KEY_CMD_CANCEL, true);
                        // Delivered through onStartCommand, where the KEY_CMD_CANCEL extra sends
                        // it down the stop branch.
                        startService(service);
                    }
                });
        dialog.show();
    }

    private class WaterMarkingServiceConn implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            WaterMarkingService.MyServiceBinder myServiceBinder = (WaterMarkingService.MyServiceBinder) binder;
            mWaterMarkingService = myServiceBinder.getService();
            // Polling starts as soon as the binder gives up the service instance.
            if (null != mWaterMarkingService)
                handler.sendEmptyMessage(1);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the handler ignore further messages.
            mWaterMarkingService = null;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            super.onBackPressed();
            break;
        }
    }
}
