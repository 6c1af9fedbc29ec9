package com.telsabex.videoclip.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The file path behind a Uri handed to the app.
 */
public class MyUriUtils {

	/**
	 * A file Uri gives its path; a content Uri the file its provider names in the _data column.
	 * Null when there is none.
	 */
	public static String getPathBellowKITKAT_FromUri(Context context, Uri uri, Intent intent) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
		} catch (Exception e) {
			// the provider has no _data column
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	/** The file path behind the Uri that a picker handed back in the intent. */
	public static String getAbsolutePathFromUri(Context context, Intent intent) {
		return getPathBellowKITKAT_FromUri(context, intent.getData(), intent);
	}

	public static String getFilePathByUri(Context context, Uri uri) {
		return getPathBellowKITKAT_FromUri(context, uri, null);
	}
}
