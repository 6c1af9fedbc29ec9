package com.telsabex.videoclip.camera.utils;

import android.content.Context;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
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

	/** The folder of the given kind under rootPath: 2 the thumbnails of the camera's pictures, else rootPath itself. */
	public static String getFolderPath(Context context, int type, String rootPath) {
		return type == 2 ? rootPath + File.separator + "thumbnail" : rootPath;
	}

	/** The files of the folder ending with extension (".jpg"), newest first; null when there is no such folder. */
	public static List<File> listFiles(String folder, final String extension) {
		File[] files = new File(folder).listFiles();
		if (files == null) {
			return null;
		}
		List<File> found = new ArrayList<File>();
		for (File file : files) {
			if (file.isFile() && file.getName().endsWith(extension)) {
				found.add(file);
			}
		}
		Collections.sort(found, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		return found;
	}
}
