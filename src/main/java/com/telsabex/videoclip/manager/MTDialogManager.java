/*
 * Shows the two dialogs of the watermark flow through one lazily created shared instance. One is a
 * settings dialog fragment that reports the user's choices through a listener the caller supplies.
 * The other is an alert about a watermarking job already running. Its two buttons either cancel
 * the job through MTWaterMarkingManager or open WaterMarkingTasksActivity. Each method needs a
 * live Activity, which provides the fragment manager, the strings and the start calls.
 */
package com.telsabex.videoclip.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.activity.WaterMarkingTasksActivity;
import com.telsabex.videoclip.ui.view.WatermarkSettingFragment;
import com.telsabex.videoclip.utils.ViewUtils;

public class MTDialogManager {
    private static MTDialogManager mInstance;

    private MTDialogManager() {

    }

    /**
     * Creates the instance on the first call without any locking, so calls are expected to come
     * from one thread, such as the main thread.
     */
    public static MTDialogManager getInstance() {
        if (mInstance == null) {
            mInstance = new MTDialogManager();
        }
        return mInstance;
    }

    //图片，视频打点水印弹出的对话框
    public void showWatermarkSettingDialog(final Activity activity, WatermarkSettingFragment.MyPopupWindowListenerInterface listener) {
        WatermarkSettingFragment dialog = new WatermarkSettingFragment();
        dialog.show(activity.getFragmentManager(), "watermarkSetting");
        // The listener is set after show(). That works because show() only commits a fragment
        // transaction, which runs later, so the listener is already in place when the dialog is
        // created.
        dialog.setMyPopupWindowListenerInterface(listener);
    }

    //实时水印弹出的对话框
    public void showCheckWaterMarkingTaskDialog(final Activity activity) {
        ViewUtils.createAlertDialog(activity,
                activity.getString(R.string.str_watermarking_task_in_background),
                activity.getString(R.string.str_watermarking_cancel_task),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MTWaterMarkingManager.stopWaterMarkingService(activity);
                    }
                },
                activity.getString(R.string.str_watermarking_view_task),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, WaterMarkingTasksActivity.class);
                        activity.startActivity(intent);
                    }
                }).show();
    }
}
