package com.telsabex.videoclip.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The clip editor's file helpers: a picked Uri as a file path, and the works' pictures, kept as
 * <time>.png beside their <time>.mp4 in the works folder (youClip).
 */
public class ImageTool {

    private static File worksDir() {
        return new File(Environment.getExternalStorageDirectory(), "youClip");
    }

    /** The file path behind a file:, media store or media document Uri; null when there is none. */
    public static String getPath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String[] doc = DocumentsContract.getDocumentId(uri).split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                return Environment.getExternalStorageDirectory() + "/" + doc[1];
            }
            uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Long.parseLong(doc[1]));
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        try {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Saves the picture as a PNG named fileName in the works folder and adds it to the media store. */
    public static void saveImageToGallery(Context context, String fileName, Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        File file = new File(worksDir(), fileName);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        ImageUtil.fileScan(context, file.getPath());
    }

    /** The works' pictures, newest first. */
    public static ArrayList<String> getVideoImageList() {
        ArrayList<String> list = new ArrayList<String>();
        String[] names = worksDir().list();
        if (names != null) {
            Arrays.sort(names, Collections.reverseOrder());
            for (String name : names) {
                if (name.endsWith(".png")) {
                    list.add(new File(worksDir(), name).getPath());
                }
            }
        }
        return list;
    }
}
