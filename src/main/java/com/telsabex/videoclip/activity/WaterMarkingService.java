/*
 * Turns start intents into FFmpeg watermark runs and reports them through broadcasts, one
 * notification and getters that bound clients call. Each start carries a serialized
 * WaterMarkingCmd that yields the argument list and the output path. For videos, a pool thread
 * runs the command and a main-looper handler reads the native clock to work out the percent. The
 * handler also reacts when the run finishes or stops: it scans the output, saves a preview frame
 * or deletes the files, and then broadcasts. mWaterMarkingCmd, mOutFilePath, state and mPercent
 * are shared between the entry points and the handler, and each new start overwrites them.
 */
package com.telsabex.videoclip.activity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.ffmpegcmd.FFmpegCmd;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.manager.WaterMarkingCmd;
import com.telsabex.videoclip.utils.ImageUtil;
import com.telsabex.videoclip.utils.L;
import com.telsabex.videoclip.utils.MyConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs FFmpeg watermark commands. Picture jobs run directly in onStartCommand on the main thread.
 * Video jobs run on the executor while the main-thread handler polls progress and broadcasts to
 * the actions the caller passed in and to the ACTION_WATERMARKING_* ones. State goes IDLE to WORKING on the first progress tick, WORKING
 * to DONE on finish, and back to IDLE on cancel.
 */
public class WaterMarkingService extends Service {

    private static final String TAG = WaterMarkingService.class.getSimpleName();

    /**
     * Its value, TYPE_SOFT_DECODE or TYPE_HARD_DECODE, decides whether a picture command runs at
     * all.
     */
    public static final String IS_HARD_DECODE = "is_hard_decode"; // 硬件解码
    public static final String KEY_VIDEO_DURATION = "key_video_duration";
    /**
     * These three extras carry the action names the caller wants its update, done and cancel
     * broadcasts sent under.
     */
    public static final String KEY_ACTION_UPDATE = "key_action_update"; // 接收广播地址
    public static final String KEY_ACTION_DONE = "key_action_done"; // 接收广播地址
    public static final String KEY_ACTION_CANCEL = "key_action_cancel"; // 接收广播地址
    /**
     * Fixed actions that every video update, finish and cancel is also broadcast under, so the
     * task list can hear jobs it did not start.
     */
    public static final String ACTION_WATERMARKING_DONE = "action_watermarking_done";
    public static final String ACTION_WATERMARKING_CANCEL = "action_watermarking_cancel";
    public static final String ACTION_WATERMARKING_UPDATE = "action_watermarking_update";

    /**
     * KEY_CMD holds a serialized WaterMarkingCmd; KEY_CMD_CANCEL set to true turns the start into
     * a stop request for the running video.
     */
    public static final String KEY_CMD = "key_cmd"; // 命令
    public static final String KEY_CMD_TYPE = "key_cmd_type"; // 命令类型
    public static final String KEY_CMD_CANCEL = "key_cmd_cancel"; // 取消制作
    public static final String TYPE_PICTURE = "type_picture"; // 图片
    public static final String TYPE_VIDEO = "type_video"; // 视频
    public static final String TYPE_SOFT_DECODE = "type_soft_decode"; // 软件解码
    public static final String TYPE_HARD_DECODE = "type_hard_decode"; // 硬件解码

    public static final String IMG_VIDEO_ACTION_WATERMARKING_UPDATE = "iamge_video_action_watermarking_update";
    public static final String IMG_VIDEO_ACTION_WATERMARKING_DONE = "image_video_action_watermarking_done";
    public static final String IMG_VIDEO_ACTION_WATERMARKING_CANCEL = "image_video_action_watermarking_cancel";


    /**
     * Progress and done notifications share this id, so each one replaces the last and
     * clearNotification removes whichever is showing.
     */
    private static final int NOTIFICATION_ID = 10086;

    private static final int MSG_UPDATE = 100;
    private static final int MSG_FINISH = 101;
    private static final int MSG_CANCEL = 102;
    /**
     * A delay in milliseconds between progress polls, not a message code.
     */
    private static final int MSG_UPDATE_DELAYED = 1000;

    /**
     * The values getState reports; the transitions happen only in NotificationHandler.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_WORKING = 1;
    public static final int STATE_DONE = 2;

    /**
     * Video jobs and stop requests both run here, so a stop can execute while a job's
     * FFmpegCmd.run is still blocking another thread.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(5);
    /**
     * Built while the service is constructed on the main thread, so every message is handled on
     * the main looper, the same thread as the getters' callers in activities.
     */
    private NotificationHandler mHandler = new NotificationHandler();

    /**
     * The last command received; finish and cancel handling read its preview and watermark paths
     * from it.
     */
    private WaterMarkingCmd mWaterMarkingCmd;

    /**
     * -1 while no video is in progress, otherwise the percent from the latest poll.
     */
    private int mPercent = -1;

    //当前状态
    private int state = STATE_IDLE;
    /**
     * Created on the first bind and reused for later binds.
     */
    private MyServiceBinder binder;
    /**
     * Output of the most recent job, empty until the first one arrives.
     */
    private String mOutFilePath = "";

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        if (null == binder) {
            binder = new MyServiceBinder();
        }
        return binder;
    }

    /**
     * Hands bound clients in the same process the service instance itself, so they can call its
     * getters directly.
     */
    class MyServiceBinder extends Binder {
        public WaterMarkingService getService() {
            return WaterMarkingService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent, which is
        // skipped here.
        if (null != intent) {
            handleIntent(intent);
        }
        return START_STICKY;
    }

    protected void handleIntent(Intent intent) {
        // Anything not marked TYPE_PICTURE, stop requests included, goes down the video path.
        if (TYPE_PICTURE.equals(intent.getStringExtra(KEY_CMD_TYPE))) {
            // The picture command runs synchronously, so the main thread waits until FFmpeg
            // returns; no state, percent or broadcast is produced.
            if (intent.hasExtra(KEY_CMD)) {
                mWaterMarkingCmd = (WaterMarkingCmd) intent.getSerializableExtra(KEY_CMD);
                String cmd = mWaterMarkingCmd.toCmdString(this);
                mOutFilePath = mWaterMarkingCmd.getOutFilePath();
                // The command string is split on single spaces into the argument array
                // FFmpegCmd.run takes.
                String[] commands = cmd.split(" ");
                String isHardDecodeImage = (String) intent.getSerializableExtra(IS_HARD_DECODE);

                // The command runs only when the extra holds one of the two decode types; the
                // media scan below happens either way.
                if (TYPE_SOFT_DECODE.equals(isHardDecodeImage)) {
                    FFmpegCmd.run(commands);
                } else if (TYPE_HARD_DECODE.equals(isHardDecodeImage)) {
                    FFmpegCmd.run(commands);
                }
                ImageUtil.fileScan(this, mOutFilePath);
            }
        } else {
            L.l("==========video=====");
            onWaterMarkingVideo(intent);
        }
    }

    private void onWaterMarkingVideo(Intent intent) {
        // The native stop call runs on the pool so it does not block the main thread; a result of
        // 1 posts MSG_CANCEL.
        if (intent.getBooleanExtra(KEY_CMD_CANCEL, false)) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    int result = FFmpegCmd.nativeStopSave();
                    L.l("=====cancel result:" + result);
                    if (1 == result) {
                        mHandler.sendEmptyMessage(MSG_CANCEL);
                    }
                }
            });
        } else {
            mWaterMarkingCmd = (WaterMarkingCmd) intent.getSerializableExtra(KEY_CMD);
            String cmd = mWaterMarkingCmd.toCmdString(this);
            mOutFilePath = mWaterMarkingCmd.getOutFilePath();
            // A missing duration extra reads as 0 and returns before anything is submitted, which
            // also keeps the handler from dividing by zero; the command and output path are
            // already replaced by then.
            int videoDuration = intent.getIntExtra(KEY_VIDEO_DURATION, 0);
            String actionDone = intent.getStringExtra(KEY_ACTION_DONE);
            String actionUpdate = intent.getStringExtra(KEY_ACTION_UPDATE);
            String actionCancel = intent.getStringExtra(KEY_ACTION_CANCEL);
            if (videoDuration == 0) {
                return;
            }
            L.l("=========cmd:" + cmd);
            final String[] cmdValues = cmd.split(" ");
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    L.l("===========decode:" + MyConfig.getIsHardDecode(WaterMarkingService.this));
                    // Blocks the pool thread until encoding ends: 100 posts MSG_FINISH, 1 posts
                    // MSG_CANCEL, and any other result posts no message.
                    int result = FFmpegCmd.run(cmdValues);
                    L.l("======result:" + result);
                    if (100 == result) {
                        mHandler.sendEmptyMessage(MSG_FINISH);
                    } else if (1 == result) {
                        mHandler.sendEmptyMessage(MSG_CANCEL);
                    }
                }
            });
            // These writes happen on the main thread before MSG_UPDATE is sent, so the first tick
            // already sees this job's duration and action names.
            mHandler.setAllDuration(videoDuration);
            mHandler.setActionDone(actionDone);
            mHandler.setActionCancel(actionCancel);
            mHandler.setActionUpdate(actionUpdate);
            mHandler.sendEmptyMessage(MSG_UPDATE);
        }
    }

    public boolean isWaterMarking() {
        return state == STATE_WORKING;
    }

    public int getState() {
        return state;
    }

    /**
     * Between jobs this is -1, because finish and cancel both reset it.
     */
    public int getPercent() {
        return mPercent;
    }

    /**
     * Returns only the name part of the output path, or an empty string before any job.
     */
    public String getFileName() {
        if (!TextUtils.isEmpty(mOutFilePath)) {
            File file = new File(mOutFilePath);
            return file.getName();
        }
        return "";
    }

    /**
     * Holds the per-job duration and action names; each new video job overwrites them.
     */
    class NotificationHandler extends Handler {
        int allDuration = 0;
        String action_done = "";
        String action_cancel = "";
        String action_update = "";

        public void setAllDuration(int allDuration) {
            this.allDuration = allDuration;
        }

        public void setActionDone(String action_done) {
            this.action_done = action_done;
        }

        public void setActionCancel(String action_cancel) {
            this.action_cancel = action_cancel;
        }

        public void setActionUpdate(String action_update) {
            this.action_update = action_update;
        }

        public NotificationHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE) {
                removeMessages(MSG_UPDATE);
                state = STATE_WORKING;
                // The duration extra and nativeGetCurrTime must share a unit; with a current time
                // of 30 and a duration of 120, 30*100/120 gives 25, and integer division
                // truncates.
                int percent = (FFmpegCmd.nativeGetCurrTime() * 100) / allDuration;
                mPercent = percent;
                showNotification(percent);

                // Sends to the caller-supplied action and to ACTION_WATERMARKING_UPDATE, with the
                // value in the "percent" extra.
                Intent intent = new Intent(action_update);
                intent.putExtra("percent", percent);
                L.l("==========server percent:" + percent);
                sendBroadcasts(intent, ACTION_WATERMARKING_UPDATE);
                // The tick reschedules itself once a second until finish or cancel removes
                // MSG_UPDATE.
                sendEmptyMessageDelayed(MSG_UPDATE, MSG_UPDATE_DELAYED);
            } else if (msg.what == MSG_FINISH) {
                mPercent = -1;
                // Switches the shared notification to the done form, which opens
                // FinishedWatermarkActivity when tapped.
                showNotification(100);
                removeMessages(MSG_UPDATE);
                removeMessages(MSG_FINISH);
                state = STATE_DONE;
                ImageUtil.fileScan(WaterMarkingService.this, mOutFilePath);
                L.l("=================service img:" + mWaterMarkingCmd.getPreviewVideoImagePath());
                // Takes a frame from the finished output and writes it as the PNG preview at the
                // command's preview path.
                saveCurrentBitmap(getVideoBitmap(mOutFilePath), mWaterMarkingCmd.getPreviewVideoImagePath());
                L.l("==========actionDone:" + action_done);
                Intent intent = new Intent(action_done);
                sendBroadcasts(intent, ACTION_WATERMARKING_DONE);
            } else if (msg.what == MSG_CANCEL && state == STATE_WORKING) {
                // The stop call and the stopped job both post MSG_CANCEL; only the first counts.
                removeMessages(MSG_UPDATE);
                mPercent = -1;
                state = STATE_IDLE;
                // Deletes the partial output, the temporary watermark image and the preview. A
                // video mark is the user's own video and stays.
                removeFilesWhenTaskIsCancelled(mOutFilePath, mWaterMarkingCmd.getWatermarkType() == WaterMarkingCmd.PICTURE_AND_VIDEO
                        ? "" : mWaterMarkingCmd.getWaterMarkImgPath(), mWaterMarkingCmd.getPreviewVideoImagePath());
                Intent intent = new Intent(action_cancel);
                sendBroadcasts(intent, ACTION_WATERMARKING_CANCEL);
                // The ongoing progress notification is removed, since no done notification follows
                // a cancel.
                clearNotification();
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Sends to the caller's action and, for the task list, to the service's own one.
     */
    private void sendBroadcasts(Intent intent, String ownAction) {
        // The second broadcast is a copy that keeps extras such as percent; it is skipped when the
        // caller already used the service's own action, so nobody gets it twice.
        sendBroadcast(intent);
        if (!ownAction.equals(intent.getAction())) {
            sendBroadcast(new Intent(intent).setAction(ownAction));
        }
    }

    /**
     * Returns an empty string for a null bitmap or when the temp directory cannot be made.
     * Otherwise it returns filePath even if writing failed, because the IOException is only
     * printed.
     */
    public String saveCurrentBitmap(Bitmap bitmapNew, String filePath) {
        if (null == bitmapNew)
            return "";
        File file = new File(filePath);
        // Only AllConstanceData.ImageTempPath is created; the parent of filePath must already
        // exist.
        File tempPath = new File(AllConstanceData.ImageTempPath);
        // 如果目录不存在 创建目录
        if (!tempPath.exists()) {
            if (!tempPath.mkdirs())
                return "";

        }
        try {
            // If the file is already there, createNewFile leaves it alone and the stream below
            // truncates it.
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            bitmapNew.compress(Bitmap.CompressFormat.PNG, 100,
                    fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return filePath;
    }

    /**
     * Returns null for an empty path, otherwise a frame the retriever picks from the video.
     */
    private Bitmap getVideoBitmap(String videoPath) {
        if (TextUtils.isEmpty(videoPath)) {
            return null;
        }

        Uri uri = Uri.fromFile(new File(videoPath));// 声明Uri类
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(this, uri);
        Bitmap bitmap = retriever.getFrameAtTime();
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Each path is deleted only when it names an existing regular file; an empty path names none,
     * so its delete is skipped.
     */
    private void removeFilesWhenTaskIsCancelled(String outFilePath, String waterMarkImgPath, String previewPath) {
        File outFile = new File(outFilePath);
        if (null != outFile && outFile.exists() && outFile.isFile()) {
            outFile.delete();
        }
        File waterMarkImgFile = new File(waterMarkImgPath);
        if (null != waterMarkImgFile && waterMarkImgFile.exists() && waterMarkImgFile.isFile()) {
            waterMarkImgFile.delete();
        }
        File previewFile = new File(previewPath);
        if (previewFile.exists() && previewFile.isFile()) {
            previewFile.delete();
        }
    }

    private void showNotification(int progress) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.logo)
                .setContentTitle(getString(R.string.app_name));

        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo));

        // Below 100 the notification is ongoing with a determinate bar and opens the task list; at
        // 100 it auto-cancels and opens the finished screen.
        if (progress < 100) {
            builder.setContentText(String.format(getString(R.string.str_video_watermarking), progress + ""))
                    .setOngoing(true).setAutoCancel(false);
            builder.setProgress(100, progress, false);

            Intent resultIntent = new Intent(this, WaterMarkingTasksActivity.class);

            // Both branches use request code 0, but they target different activities, so the two
            // PendingIntents stay distinct.
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        } else {
            Intent resultIntent = new Intent(this, FinishedWatermarkActivity.class);

            PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentText(getString(R.string.str_video_watermarking_done))
                    .setOngoing(false).setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
        }

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    private void clearNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }
}
