package com.telsabex.videoclip.camera.utils;

import android.content.Context;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** File helpers of the picture screens. */
public class FileOperateUtil {

	/** A name from the time, to the millisecond, with the given extension (".png"). */
	public static String createFileNmae(String extension) {
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date()) + extension;
	}

	/** Deletes the file and its row in the media store; false when it could not be deleted. */
	public static boolean deleteSourceFile(String path, Context context) {
		boolean deleted = new File(path).delete();
		context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Media.DATA + "=?", new String[] { path });
		return deleted;
	}
}
