/*
 * Holds the shared storage paths, file names and menu flag values used across the app as mutable
 * static fields. Each derived path is built by string concatenation when the class is initialized,
 * so later reassigning RootPath does not change the paths already computed from it.
 */
package com.telsabex.videoclip.data;

import android.os.Environment;

public class AllConstanceData {
	//基本文件路径：
	public static String CurrentModelDefaultName = "current.json";
	public static String CurrentTemplateDefaultName = "current.st";
	public static String CurrentTemplateTempName = "temp.json";
	public static String APP_TAG = "VSCamera";
	public static String DefaultWatermarkString = "优剪辑";
	public static String DefaultTitleString = "@VSCamera";
	public static String RootPath = Environment.getExternalStorageDirectory() + "/优剪辑";  
	public static String RootPathE = Environment.getExternalStorageDirectory() + "/VSCamera";
	public static String DefaultSavePathPrefix = "";
	/**
	 * SavePath copies OutWatermarkPicturePath, which copies RootPath, so all three start as the
	 * same folder.
	 */
	public static String OutWatermarkPicturePath = AllConstanceData.RootPath;
	public static String SavePath = AllConstanceData.OutWatermarkPicturePath;
	public static String PicturePath = AllConstanceData.RootPath;
	public static String VideoPath = AllConstanceData.RootPath;
	public static String ImageTempPath = AllConstanceData.RootPath + "/Image";
	public static String ImageTempPathE = AllConstanceData.RootPathE + "/Image";
	public static String FontTypeFacePath = AllConstanceData.RootPath + "/Font";
	public static String FontOfficialTypeFacePath = AllConstanceData.FontTypeFacePath + "/official_ttf";
	public static String TemplatePath = AllConstanceData.RootPath + "/Template";
	public static String DefaultSystemFontPath = Environment.getExternalStorageDirectory() + "/font";
	/**
	 * Resolves to RootPath + "/Template/module".
	 */
	public static String MODEL_PATH = AllConstanceData.TemplatePath + "/module";
	
	//菜单常量
	public static int SETTING_BACKGROUND_COLOR = 1; //背景色
	/**
	 * 1 << 1 evaluates to 2, so background (1) and shadow (2) occupy separate bits, while word
	 * color is 0 and sets no bit.
	 */
	public static int SETTING_SHADOW_COLOR = 1 << 1; //阴影色
	public static int SETTING_WORD_COLOR = 0;//水印字体颜色
}
