package com.telsabex.videoclip.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Names of the files the app writes: a prefix telling their kind, the time, the extension. */
public class FileUtils {
	public static final String PREFIX_VIDEO = "VID_";
	public static final String PREFIX_PICTURE = "IMG_";
	public static final String PREFIX_PICTURE_DOWN = "DOWN_";
	public static final String PREFIX_CAMERA = "CAM_";

	/** For example ("IMG_", ".jpg") gives IMG_20261216093015123.jpg; the dot may be left out. */
	public static String generateFileName(String prefix, String extension) {
		String time = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
		return prefix + time + (extension.startsWith(".") ? extension : "." + extension);
	}
}
