/*
 * A singleton keeps one shared task list that loadImage fills and daemon worker threads drain,
 * taking the newest or the oldest task depending on the Type given when the loader was first
 * created. Each task decodes the preview, stores it in a byte-bounded LruCache and posts it to the
 * main thread. Because the cache key includes the file's modification time, a rewritten template
 * file is read again instead of being served from the cache.
 */
package com.telsabex.videoclip.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.LruCache;
import android.widget.ImageView;

import com.telsabex.videoclip.template.database.TemplateModel;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Shows the "preview" picture of a template's JSON file in an ImageView: read off the UI thread (the
 * newest request first with LIFO), kept in memory, and set only while the view is still tagged with
 * the template's name.
 */
public class TemplateJSONToBitmapLoader {
	public static int mThreadCount = 1;

	public enum Type {
		FIFO, LIFO
	}

	private static TemplateJSONToBitmapLoader instance;
	private final Type type;
	private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Bounded at 4 MiB of bitmap bytes counted by getByteCount; for example, a 512x512 ARGB_8888
	 * preview takes 1 MiB, so four of them fill the cache.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4 << 20) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private TemplateJSONToBitmapLoader(int threadCount, Type type) {
		this.type = type;
		for (int i = 0; i < threadCount; i++) {
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						Runnable task;
						synchronized (tasks) {
							// wait releases the lock until loadImage calls notify; an interrupt
							// ends this worker.
							while (tasks.isEmpty()) {
								try {
									tasks.wait();
								} catch (InterruptedException e) {
									return;
								}
							}
							// With LIFO the most recently requested view is served first.
							task = TemplateJSONToBitmapLoader.this.type == Type.LIFO ? tasks.removeLast() : tasks.removeFirst();
						}
						task.run();
					}
				}
			}, "template-preview");
			worker.setDaemon(true);
			worker.start();
		}
	}

	/**
	 * Only the first call's arguments count; later calls get the same loader whatever they pass.
	 */
	public static synchronized TemplateJSONToBitmapLoader getInstance(int threadCount, Type type) {
		if (instance == null) {
			instance = new TemplateJSONToBitmapLoader(threadCount, type);
		}
		return instance;
	}

	public void loadImage(Context context, final TemplateModel model, final ImageView imageView) {
		// A missing file gives the suffix "@0", because lastModified returns 0 for it.
		final String key = model.getTemplatePath() + "@" + new File(model.getTemplatePath()).lastModified();
		Bitmap cached = cache.get(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		synchronized (tasks) {
			tasks.add(new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap = preview(model.getTemplatePath());
					// A failed read caches nothing and leaves the view as it was, so the next
					// request tries again.
					if (bitmap == null) {
						return;
					}
					cache.put(key, bitmap);
					main.post(new Runnable() {
						@Override
						public void run() {
							// The view may have been reused for another template in the meantime,
							// so the picture is set only while the view's tag equals this
							// template's name; the caller must set that tag. The bitmap stays
							// cached either way.
							if (model.getTemplateName().equals(imageView.getTag())) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
				}
			});
			// One task was added, so waking one waiting worker is enough.
			tasks.notify();
		}
	}

	/** The "preview" picture of a template file, or null. */
	static Bitmap preview(String path) {
		try {
			FileInputStream in = new FileInputStream(path);
			byte[] data = new byte[(int) new File(path).length()];
			try {
				// read may return fewer bytes than asked, so the loop continues until the array is
				// full or the stream ends.
				for (int n = 0; n < data.length; ) {
					int r = in.read(data, n, data.length - n);
					if (r < 0) break;
					n += r;
				}
			} finally {
				in.close();
			}
			byte[] png = Base64.decode(new JSONObject(new String(data, "UTF-8")).getString("preview"), Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(png, 0, png.length);
		} catch (IOException | org.json.JSONException | IllegalArgumentException e) {
			// A missing file, bad JSON, a missing "preview" key or bad Base64 all give null here;
			// a PNG that can't be decoded gives null from decodeByteArray.
			return null;
		}
	}
}
