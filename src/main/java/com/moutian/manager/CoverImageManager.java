package com.moutian.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.utils.L;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

/**
 * Store pictures by URL (loaded off the UI thread, kept in memory, answered on the UI thread), and the
 * chosen sticker, kept encrypted at ImageTempPath/saveStickName.
 */
public class CoverImageManager {
	public static String ImageTempPath = AllConstanceData.ImageTempPath;
	public static String saveStickName = "stick" + TemplateManager.SaveFileExs;
	private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(8 << 20) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public interface ImageCallback {
		/** bitmap is null when the picture could not be loaded. */
		void imageLoaded(Bitmap bitmap, String imageUrl);
	}

	/**
	 * Loads the picture at url, scaled to fit width x height (0, 0: its own size), and hands it to the
	 * callback on the UI thread.
	 */
	public void loadBitmapZone(Context context, final String url, final ImageCallback callback, final int width, final int height) {
		final String key = width + "x" + height + url;
		final Handler main = new Handler(Looper.getMainLooper());
		Bitmap cached = CACHE.get(key);
		if (cached != null) {
			callback.imageLoaded(cached, url);
			return;
		}
		POOL.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(url, width, height);
				if (bitmap != null) {
					CACHE.put(key, bitmap);
				}
				main.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoaded(bitmap, url);
					}
				});
			}
		});
	}

	private static Bitmap download(String url, int width, int height) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			in.close();
			byte[] data = out.toByteArray();
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null || width <= 0 || height <= 0) {
				return bitmap;
			}
			float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
			return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		} catch (IOException e) {
			L.l("loadBitmapZone " + url + ": " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Keeps the chosen sticker (PNG, encrypted) at ImageTempPath/saveStickName; a null bitmap is not kept. */
	public static void saveStickEncrypt(Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		try {
			TemplateManager.writeFile(new File(ImageTempPath, saveStickName), TemplateManager.aes(Cipher.ENCRYPT_MODE, png.toByteArray()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The sticker kept at path, or null when there is none. */
	public static Bitmap getStickEncrypt(String path) {
		try {
			byte[] png = TemplateManager.aes(Cipher.DECRYPT_MODE, TemplateManager.readFile(new File(path)));
			return BitmapFactory.decodeByteArray(png, 0, png.length);
		} catch (IOException e) {
			return null;
		}
	}
}
