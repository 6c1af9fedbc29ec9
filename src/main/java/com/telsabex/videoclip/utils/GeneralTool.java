package com.telsabex.videoclip.utils;

import java.io.File;

/**
 * Small conversions and file checks; a text that is no number gives 0.
 */
public class GeneralTool {
	public static float strToFloat(String str) {
		try {
			return Float.parseFloat(str);
		} catch (Exception e) {
			return 0;
		}
	}

	public static long stringToLong(String str) {
		try {
			return Long.parseLong(str);
		} catch (Exception e) {
			return 0;
		}
	}

	public static boolean isFileExist(String path) {
		return path != null && new File(path).exists();
	}
}
