package com.telsabex.videoclip.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Watermark pictures: the text watermark, alpha, merging a watermark into a photo, saving, and
 * telling the media store about new files.
 */
public class ImageUtil {

	/** Text size of the text watermark in dp. */
	private static final int TEXT_SIZE_DP = 24;

	/** Adds the file to the media store, so galleries list it. */
	public static void fileScan(Context context, String path) {
		MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
	}

	public static void scanImageFile(Context context, String dir, String fileName) {
		fileScan(context, dir + File.separator + fileName);
	}

	/** Adds every file of the folder to the media store. */
	public static void scanImageDir(Context context, String dir) {
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					fileScan(context, file.getPath());
				}
			}
		}
	}

	/**
	 * The text watermark: text (one row per line) in the colour and the font of the TTF file at
	 * typefacePath (the default font for "/Default" or no file), on bgColor (none when 0) or on
	 * background when given, with the shadow {dx, dy, radius, colour}, at alpha percent.
	 */
	public static Bitmap createBitmapFromBitmap(int color, int bgColor, float[] shadow, String text, int alpha,
			String typefacePath, Bitmap background, float dpi) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(TEXT_SIZE_DP * dpi / 160);
		paint.setTypeface(getTypeface(typefacePath));
		paint.setShadowLayer(shadow[2], shadow[0], shadow[1], (int) shadow[3]);
		String[] lines = text.split("\n");
		float width = 0;
		for (String line : lines) {
			width = Math.max(width, paint.measureText(line));
		}
		Paint.FontMetrics metrics = paint.getFontMetrics();
		float lineHeight = metrics.descent - metrics.ascent;
		int pad = (int) (shadow[2] + Math.max(Math.abs(shadow[0]), Math.abs(shadow[1])) + 4 * dpi / 160);
		Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(width) + 2 * pad,
				(int) Math.ceil(lineHeight * lines.length) + 2 * pad, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (background != null) {
			canvas.drawBitmap(background, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
		} else if (bgColor != 0) {
			canvas.drawColor(bgColor);
		}
		for (int i = 0; i < lines.length; i++) {
			canvas.drawText(lines[i], pad, pad + i * lineHeight - metrics.ascent, paint);
		}
		Bitmap result = getTransparentBitmap(bitmap, alpha);
		bitmap.recycle();
		return result;
	}

	/** The font of the TTF file at fontPath; the default font when there is none ("/Default") or it does not load. */
	public static Typeface getTypeface(String fontPath) {
		if (fontPath != null && new File(fontPath).isFile()) {
			try {
				return Typeface.createFromFile(fontPath);
			} catch (RuntimeException e) {
				// not a font
			}
		}
		return Typeface.DEFAULT;
	}

	/** A copy of the bitmap at alpha percent (0 invisible, 100 as it is); null for null. */
	public static Bitmap getTransparentBitmap(Bitmap src, int alpha) {
		if (src == null) {
			return null;
		}
		Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setAlpha(255 * alpha / 100);
		new Canvas(result).drawBitmap(src, 0, 0, paint);
		return result;
	}

	/** A copy of the photo with the watermark drawn at position (its top left corner, in photo pixels). */
	public static Bitmap createFinalBitmapByBitmap(Bitmap photo, Bitmap watermark, PointF position) {
		Bitmap result = photo.copy(Bitmap.Config.ARGB_8888, true);
		if (watermark != null) {
			new Canvas(result).drawBitmap(watermark, position.x, position.y, null);
		}
		return result;
	}

	/** Saves the bitmap as dir/fileName (PNG for a .png name, else JPEG) and recycles it; false when it fails. */
	public static boolean saveImgsAndOut(Bitmap bitmap, String dir, String fileName) {
		boolean saved = saveImgsAndOutNORecycle(bitmap, dir, fileName);
		bitmap.recycle();
		return saved;
	}

	public static boolean saveImgsAndOutNORecycle(Bitmap bitmap, String dir, String fileName) {
		return saveScreenshot(dir + File.separator + fileName, bitmap) != null;
	}

	/** Saves the bitmap at path (PNG for a .png name, else JPEG); the path, or null when it fails. */
	public static String saveScreenshot(String path, Bitmap bitmap) {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				boolean png = path.toLowerCase().endsWith(".png");
				if (!bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out)) {
					return null;
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return null;
		}
		return path;
	}
}
