package com.telsabex.videoclip.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

/**
 * The app's settings, kept in SharedPreferences: the current watermark (type, path, text, colours,
 * alpha in percent, font), decode mode, camera options, tip counters and the last chosen ranges.
 */
public class MyConfig {
	private static final String PREF_NAME = "my_config";

	public static final int WATERMARK_TYPE_WORD = 0;
	public static final int WATERMARK_TYPE_PICTURE = 1;
	public static final int WATERMARK_TYPE_TEMPLATE = 2;
	public static final int WATERMARK_TYPE_STICK = 3;
	public static final int WATERMARK_TYPE_VIDEO = 4;

	public static final int BOTTOM_SQURE_WIDTH = 120;
	public static final int BOTTOM_SQURE_HEIGHT = 120;
	/** How many times a long-press tip is shown in all. */
	public static final int Long_Pressed_Max = 3;

	/** Height in px that picture and stick watermarks are scaled to; kept for this run only. */
	private static int sImgWatermarkHeight = 200;

	private static SharedPreferences sp(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	private static int getInt(Context context, String key, int def) {
		return sp(context).getInt(key, def);
	}

	private static void putInt(Context context, String key, int value) {
		sp(context).edit().putInt(key, value).apply();
	}

	private static String getString(Context context, String key, String def) {
		return sp(context).getString(key, def);
	}

	private static void putString(Context context, String key, String value) {
		sp(context).edit().putString(key, value).apply();
	}

	// 当前水印
	public static int getDefaultWatermarkWatermarkType(Context context) {
		return getInt(context, "watermark_type", WATERMARK_TYPE_WORD);
	}

	public static void setDefaultWatermarkWatermarkType(Context context, int type) {
		putInt(context, "watermark_type", type);
	}

	public static String getDefaultWatermarkPath(Context context) {
		return getString(context, "watermark_path", "");
	}

	public static void setDefaultWatermarkPath(Context context, String path) {
		putString(context, "watermark_path", path);
	}

	public static String getDefaultWatermarkText(Context context) {
		return getString(context, "watermark_text", "优剪辑");
	}

	public static void setDefaultWatermarkTex(Context context, String text) {
		putString(context, "watermark_text", text);
	}

	public static int getDefaultWatermarkColor(Context context) {
		return getInt(context, "watermark_color", 0xffffffff);
	}

	public static void setDefaultWatermarkColor(Context context, int color) {
		putInt(context, "watermark_color", color);
	}

	/** 0: no background. */
	public static int getDefaultWatermarkBackgroundColor(Context context) {
		return getInt(context, "watermark_background_color", 0);
	}

	public static void setDefaultWatermarkBackgroundColor(Context context, int color) {
		putInt(context, "watermark_background_color", color);
	}

	public static int getDefaultWatermarkShadowColor(Context context) {
		return getInt(context, "watermark_shadow_color", 0xff000000);
	}

	public static void setDefaultWatermarkShadowColor(Context context, int color) {
		putInt(context, "watermark_shadow_color", color);
	}

	public static void setDefaultIsColorBackground(Context context, boolean isColor) {
		sp(context).edit().putBoolean("is_color_background", isColor).apply();
	}

	/** Percent, 0..100. */
	public static int getDefaultWatermarkAlpha(Context context) {
		return getInt(context, "watermark_alpha", 100);
	}

	public static void setDefaultWatermarkAlpha(Context context, int alpha) {
		putInt(context, "watermark_alpha", alpha);
	}

	/** Path of the watermark font; "/Default" is the system font. */
	public static String getDefaultTypeface(Context context) {
		return getString(context, "watermark_font", "/Default");
	}

	public static String getDefautlFontPath(Context context) {
		return getDefaultTypeface(context);
	}

	public static void setDefautWaterFontTypeface(Context context, String fontPath) {
		putString(context, "watermark_font", fontPath);
	}

	public static int getImgWatermarkHeight() {
		return sImgWatermarkHeight;
	}

	public static void setImgWatermarkHeight(int height) {
		sImgWatermarkHeight = height;
	}

	public static void setDefaultCurrentModel(Context context, String templatePath) {
		putString(context, "current_model", templatePath);
	}

	// 解码方式：0 软解码，1 硬解码
	public static boolean getIsHardDecode(Context context) {
		return getInt(context, "is_hard_decode", 0) == 1;
	}

	public static void setIsHardDecode(Context context, int isHardDecode) {
		putInt(context, "is_hard_decode", isHardDecode);
	}

	// 相机
	public static void setIsCameraPicture(Context context, int isPicture) {
		putInt(context, "is_camera_picture", isPicture);
	}

	/** A FlashMode ordinal; -1 until one is chosen. */
	public static int getDefaultFashMode(Context context) {
		return getInt(context, "flash_mode", -1);
	}

	public static void setDefaultFashMode(Context context, int mode) {
		putInt(context, "flash_mode", mode);
	}

	public static boolean getCameraSettingQuickShutter(Context context) {
		return sp(context).getBoolean("camera_quick_shutter", false);
	}

	public static void setCameraSettingQuickShutter(Context context, boolean quick) {
		sp(context).edit().putBoolean("camera_quick_shutter", quick).apply();
	}

	public static boolean getCameraSettingSaveOrigin(Context context) {
		return sp(context).getBoolean("camera_save_origin", false);
	}

	public static void setCameraSettingSaveOrigin(Context context, boolean save) {
		sp(context).edit().putBoolean("camera_save_origin", save).apply();
	}

	// 提示次数、保存次数、好评
	public static int getLongPressedCount(Context context) {
		return getInt(context, "long_pressed_count", 0);
	}

	public static void setLongPressedCount(Context context, int count) {
		putInt(context, "long_pressed_count", count);
	}

	public static int getLongPressedListItemCount(Context context) {
		return getInt(context, "long_pressed_list_item_count", 0);
	}

	public static void setLongPressedListItemCount(Context context, int count) {
		putInt(context, "long_pressed_list_item_count", count);
	}

	public static int getRepaintPictureSaveCount(Context context) {
		return getInt(context, "repaint_picture_save_count", 0);
	}

	public static void setRepaintPictureSaveCount(Context context, int count) {
		putInt(context, "repaint_picture_save_count", count);
	}

	public static boolean getRepaintComment(Context context) {
		return getInt(context, "repaint_comment", 0) == 1;
	}

	public static void setRepaintComment(Context context, int comment) {
		putInt(context, "repaint_comment", comment);
	}

	public static int getNewVersionCode(Context context) {
		return getInt(context, "version_code", 0);
	}

	public static void setNewVersion(Context context, int versionCode) {
		putInt(context, "version_code", versionCode);
	}

	// 屏幕尺寸
	public static void initScreenWidthHeight(Activity activity, Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		putInt(context, "screen_width", dm.widthPixels);
		putInt(context, "screen_height", dm.heightPixels);
	}

	public static int getScreenWidth(Context context) {
		return getInt(context, "screen_width", context.getResources().getDisplayMetrics().widthPixels);
	}

	public static int getScreenHeight(Context context) {
		return getInt(context, "screen_height", context.getResources().getDisplayMetrics().heightPixels);
	}

	// 截取范围（视频：秒，音频：毫秒）
	public static int getCurrentVideoMin(Context context) {
		return getInt(context, "current_video_min", 0);
	}

	public static void setCurrentVideoMin(Context context, int min) {
		putInt(context, "current_video_min", min);
	}

	public static int getCurrentVideoMax(Context context) {
		return getInt(context, "current_video_max", 0);
	}

	public static void setCurrentVideoMax(Context context, int max) {
		putInt(context, "current_video_max", max);
	}

	public static int getCurrentAudioMin(Context context) {
		return getInt(context, "current_audio_min", 0);
	}

	public static int getCurrentAudioMax(Context context) {
		return getInt(context, "current_audio_max", 0);
	}
}
