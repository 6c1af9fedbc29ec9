package com.telsabex.videoclip.camera.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's one image loader: loads pictures (a local path or an http URL) into ImageViews on a
 * few worker threads, newest request first (LIFO) or in order (FIFO), with a memory cache. A view
 * reused for another path in the meantime keeps the newer one. With DisplayImageOptions it shows
 * their loading and failure pictures, reads from the net when fromNet is set, and hands the
 * picture to their displayer.
 */
public class ImageLoader {
	public static int mThreadCount = 3;

	public enum Type {
		FIFO, LIFO
	}

	private static ImageLoader mInstance;

	private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private final LinkedList<Runnable> mTasks = new LinkedList<Runnable>();
	private final ExecutorService mPool;
	private final Type mType;
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());

	private ImageLoader(int threadCount, Type type) {
		mPool = Executors.newFixedThreadPool(threadCount);
		mType = type;
	}

	public static synchronized ImageLoader getInstance(int threadCount, Type type) {
		if (mInstance == null) {
			mInstance = new ImageLoader(threadCount, type);
		}
		return mInstance;
	}

	public static ImageLoader getInstance(Context context) {
		return getInstance(mThreadCount, Type.LIFO);
	}

	public Bitmap getBitmapFromLruCache(String path) {
		return mCache.get(path);
	}

	/** A thumbnail, at most 512 px wide or high. */
	public void loadImage(final String path, final ImageView imageView) {
		if (path == null) {
			return;
		}
		load(path, imageView, null, path.startsWith("http"), 512);
	}

	/** At most 2048 px wide or high; cached only with cacheInMemory. */
	public void loadImage(String path, ImageView imageView, DisplayImageOptions options) {
		if (options.loadingRes != 0) {
			imageView.setImageResource(options.loadingRes);
		}
		load(path, imageView, options, options.fromNet, 2048);
	}

	private void load(final String path, final ImageView imageView, final DisplayImageOptions options,
			final boolean fromNet, final int maxSide) {
		imageView.setTag(path);
		Bitmap cached = mCache.get(path);
		if (cached != null) {
			show(cached, imageView, options);
			return;
		}
		synchronized (mTasks) {
			mTasks.add(new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap = decode(path, fromNet, maxSide);
					if (bitmap != null && (options == null || options.cacheInMemory)) {
						mCache.put(path, bitmap);
					}
					mUiHandler.post(new Runnable() {
						@Override
						public void run() {
							if (!path.equals(imageView.getTag())) {
								return;
							}
							if (bitmap != null) {
								show(bitmap, imageView, options);
							} else if (options != null && options.failRes != 0) {
								imageView.setImageResource(options.failRes);
							}
						}
					});
				}
			});
		}
		mPool.execute(new Runnable() {
			@Override
			public void run() {
				Runnable task;
				synchronized (mTasks) {
					task = mType == Type.LIFO ? mTasks.pollLast() : mTasks.pollFirst();
				}
				if (task != null) {
					task.run();
				}
			}
		});
	}

	private static void show(Bitmap bitmap, ImageView imageView, DisplayImageOptions options) {
		if (options != null && options.displayer != null) {
			options.displayer.display(bitmap, imageView);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	private static Bitmap decode(String path, boolean fromNet, int maxSide) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (fromNet) {
				InputStream in = new URL(path).openStream();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			}
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = 1;
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, options);
		} catch (Exception e) {
			return null;
		}
	}
}
