/*
 * Keeps the drawing tool's settings and the inpaint and video-save counters as ints in one private
 * SharedPreferences file. Each getter falls back to its own default when the key was never
 * written. Every read and write goes through getInt and setInt, which fetch the preferences anew
 * on each call. getScreenWidth reads the display metrics instead and touches no preference.
 */
package com.welvevia.kuaiqu.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * 画图工具的设置和试用次数，存在 SharedPreferences "kuaiqu_android" 中。
 */
public class KuaiquConfig {

	public static final int MAX_SAVE_VIDEO_COUNT = 3; // 免费保存次数

	private static final String NAME = "kuaiqu_android";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	private static int getInt(Context context, String key, int defValue) {
		return prefs(context).getInt(key, defValue);
	}

	private static void setInt(Context context, String key, int value) {
		// commit() writes synchronously on the calling thread, so the setter blocks until the file
		// is written; its boolean result is not passed on.
		prefs(context).edit().putInt(key, value).commit();
	}

	public static int getDrawToolStyle(Context context) {
		return getInt(context, "draw_tool_style", 0);
	}

	public static void setDrawToolStyle(Context context, int style) {
		setInt(context, "draw_tool_style", style);
	}

	/** 默认红色，是画图界面颜色菜单的六种颜色之一 */
	public static int getDrawToolColor(Context context) {
		return getInt(context, "draw_tool_color", Color.RED);
	}

	public static void setDrawToolColor(Context context, int color) {
		setInt(context, "draw_tool_color", color);
	}

	public static int getDrawToolPensize(Context context) {
		// An unset pen size reads as 10.
		return getInt(context, "draw_tool_pensize", 10);
	}

	public static void setDrawToolPensize(Context context, int pensize) {
		setInt(context, "draw_tool_pensize", pensize);
	}

	/** 0-255 */
	public static int getDrawToolAlpha(Context context) {
		return getInt(context, "draw_tool_alpha", 255);
	}

	public static void setDrawToolAlpha(Context context, int alpha) {
		setInt(context, "draw_tool_alpha", alpha);
	}

	/**
	 * The counters are only stored as given. Counting one more save is a get followed by a set,
	 * two separate calls with nothing joining them.
	 */
	public static int getInpaintSaveCount(Context context) {
		return getInt(context, "inpaint_save_count", 0);
	}

	public static void setInpaintSaveCount(Context context, int count) {
		setInt(context, "inpaint_save_count", count);
	}

	/** 是否评论过：setInpaintComment(context, 1) 记为评论过 */
	public static boolean getInpaintComment(Context context) {
		// Only the stored value 1 reads as true. Any other int reads as false, as does the default
		// 0 when the key is missing, so setInpaintComment(context, 2) still reads back false.
		return getInt(context, "inpaint_comment", 0) == 1;
	}

	public static void setInpaintComment(Context context, int comment) {
		setInt(context, "inpaint_comment", comment);
	}

	public static int getInpaintOpenTime(Context context) {
		return getInt(context, "inpaint_open_time", 0);
	}

	public static void setInpaintOpenTime(Context context, int times) {
		setInt(context, "inpaint_open_time", times);
	}

	public static int getRepaintVideoSaveCount(Context context) {
		return getInt(context, "repaint_video_save_count", 0);
	}

	public static void setRepaintVideoSaveCount(Context context, int count) {
		setInt(context, "repaint_video_save_count", count);
	}

	/**
	 * This is the current display width in pixels, which follows rotation, so it is read fresh on
	 * every call rather than stored.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
