package com.telsabex.videoclip.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stands in for the device's media store (Robolectric has none): a mounted external storage and a
 * "media" content provider that keeps rows of images, video and audio in SQLite, one table per kind,
 * with the columns its callers name. install() is called by the tests and the window runner.
 */
public class DeviceMedia extends ContentProvider {
	private SQLiteDatabase db;

	public static DeviceMedia install() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		warmUpGraphics();
		return Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
	}

	/**
	 * Decodes one picture on this (main) thread: Robolectric's native graphics set up their JNI
	 * classes on first use, and image loader threads doing that all at once can abort the JVM.
	 */
	private static void warmUpGraphics() {
		try {
			File f = File.createTempFile("warm", ".png");
			FileOutputStream out = new FileOutputStream(f);
			Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			BitmapFactory.decodeFile(f.getPath());
			f.delete();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The media scanner's "scan_file" call (made for a file:// camera output): the file gets its row. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, arg);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row));
		return out;
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		return true;
	}

	/** images, video or audio, from content://media/external/<kind>/media[/id]. */
	private String table(Uri uri, String[] columns) {
		List<String> seg = uri.getPathSegments();
		String table = seg.size() > 1 ? seg.get(1) : "files";
		db.execSQL("create table if not exists " + table + " (_id integer primary key)");
		Cursor c = db.rawQuery("pragma table_info(" + table + ")", null);
		List<String> have = new ArrayList<String>();
		while (c.moveToNext()) have.add(c.getString(1));
		c.close();
		for (String col : columns) {
			if (col.matches("\\w+") && !have.contains(col)) {
				db.execSQL("alter table " + table + " add column " + col);
				have.add(col);
			}
		}
		return table;
	}

	private static String byId(Uri uri, String selection) {
		List<String> seg = uri.getPathSegments();
		if (seg.size() < 4) return selection;
		String id = "_id=" + Long.parseLong(seg.get(3));
		return selection == null ? id : id + " and (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		String table = table(uri, projection == null ? new String[0] : projection);
		// the columns a selection or order names exist on a device even while no row has been stored
		table(uri, (selection + " " + order).replaceAll("\\b(null|and|or|not|like|in|is|asc|desc)\\b|[^a-z_]+", " ").trim().split(" +"));
		return db.query(table, projection, byId(uri, selection), args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri, values.keySet().toArray(new String[0]));
		return ContentUris.withAppendedId(uri, db.insert(table, null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete(table(uri, new String[0]), byId(uri, selection), args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		String table = table(uri, values.keySet().toArray(new String[0]));
		return db.update(table, values, byId(uri, selection), args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** A row's file (its _data), as openInputStream/openOutputStream on a media Uri reach it. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		Cursor c = query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		if (path == null) throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
	}
}
