/*
 * Packs a WaterMarkingCmd and its options into Intent extras and starts WaterMarkingService with
 * them. A cancel is sent the same way, as a start Intent that carries a flag. The three start
 * overloads differ only in which extras they set. The picture overload adds a fixed type value.
 * The video overloads add the video length in milliseconds, and the last one also adds three
 * action names chosen by the caller.
 */
package com.telsabex.videoclip.manager;

import android.app.Activity;
import android.content.Intent;

import com.telsabex.videoclip.activity.WaterMarkingService;

public class MTWaterMarkingManager {

    //图片和视频水印
    public static void starWaterMarkingService(Activity activity, WaterMarkingCmd waterMarkingCmd,String isHardDecode) {
        Intent intent = new Intent(activity, WaterMarkingService.class);
        intent.putExtra("key_cmd",waterMarkingCmd);
        intent.putExtra("key_cmd_type", "type_picture");
        intent.putExtra("is_hard_decode",isHardDecode);
        activity.startService(intent);
    }

    //实时水印
    public static void starWaterMarkingService(Activity activity, WaterMarkingCmd waterMarkingCmd, int videoTotalTimeMills) {
        Intent intent = new Intent(activity, WaterMarkingService.class);
        intent.putExtra("key_cmd", waterMarkingCmd);
        intent.putExtra("key_video_duration", videoTotalTimeMills);
        activity.startService(intent);
    }

    //实时水印带监听
    public static void starWaterMarkingService(Activity activity, WaterMarkingCmd waterMarkingCmd, int videoTotalTimeMills, String actionUpdate, String actionDone, String actionCancel,String isHardDecode) {
        Intent intent = new Intent(activity, WaterMarkingService.class);
        intent.putExtra("key_cmd", waterMarkingCmd);
        intent.putExtra("key_video_duration", videoTotalTimeMills);
        intent.putExtra("key_action_update", actionUpdate);
        intent.putExtra("key_action_done", actionDone);
        intent.putExtra("key_action_cancel", actionCancel);
        intent.putExtra("is_hard_decode",isHardDecode);
        activity.startService(intent);
    }

    /**
     * Uses startService rather than stopService, so the cancel reaches the service as an Intent
     * with key_cmd_cancel set to true. If the service is not running, this call starts it.
     */
    public static void stopWaterMarkingService(Activity activity) {
        Intent intent = new Intent(activity, WaterMarkingService.class);
        intent.putExtra("key_cmd_cancel", true);
        activity.startService(intent);
    }

}
