/*
 * Static bitmap helpers that share no state, so each call works on its own. They are a cheap blur
 * made by scaling down and back up, a file decode at a power-of-two sample size, a raw-resource
 * decode, and a save that picks PNG or JPEG from the file name.
 */
package com.telsabex.videoclip.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片工具：模糊背景、按尺寸缩小解码、从资源解码、保存到文件。
 */
public class BitmapUtil {

	private static final int MAX_SIZE = 1024; // 解码后的最大边长

	/** 缩小再放大到 width x height，得到模糊的背景图 */
	public static Bitmap blur(Context context, Bitmap bitmap, int width, int height) {
		// Example: 640x480 becomes 20x15 and is then stretched to the target size. The max(1, ...)
		// stops images under 32 pixels from giving a zero size.
		Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 32),
				Math.max(1, bitmap.getHeight() / 32), true);
		return Bitmap.createScaledBitmap(small, width, height, true);
	}

	/** 以 2 的幂缩小解码，使两边都不超过 MAX_SIZE */
	public static Bitmap revitionImageSize(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled; no pixels are
		// decoded.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Example: a 3000x2000 image needs sample 4, giving 750x500, since sample 2 would still
		// leave 1500 across.
		while (options.outWidth / sample > MAX_SIZE || options.outHeight / sample > MAX_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap getBitmapDecodeStreamFromId(Context context, int id) {
		InputStream is = context.getResources().openRawResource(id);
		try {
			return BitmapFactory.decodeStream(is);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** 保存到 directoryPath/picName（目录不存在则创建），.png 存 PNG，其余存 JPEG */
	public static boolean saveBitmap(Bitmap bitmap, String directoryPath, String picName) {
		File dir = new File(directoryPath);
		if (!dir.exists() && !dir.mkdirs()) {
			return false;
		}
		// The extension test ignores case, so "A.PNG" is saved as PNG; quality 100 has no effect
		// for PNG.
		Bitmap.CompressFormat format = picName.toLowerCase().endsWith(".png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		// try-with-resources closes the stream even when compress fails or throws.
		try (FileOutputStream out = new FileOutputStream(new File(dir, picName))) {
			return bitmap.compress(format, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
