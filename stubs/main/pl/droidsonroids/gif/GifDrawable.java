package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.bumptech.glide.gifdecoder.GifDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for android-gif-drawable's GifDrawable (the served AAR decodes with its own native
 * library): an animated GIF decoded in Java by Glide's GifDecoder (served) into framework Bitmaps.
 * Called members only.
 */
public class GifDrawable extends Drawable implements Animatable, Runnable {
	private final GifDecoder mDecoder;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap mFrame;
	private boolean mRunning;

	public GifDrawable(File file) throws IOException {
		mDecoder = new GifDecoder(new GifDecoder.BitmapProvider() {
			@Override
			public Bitmap obtain(int width, int height, Bitmap.Config config) {
				return Bitmap.createBitmap(width, height, config);
			}

			@Override
			public void release(Bitmap bitmap) {
			}
		});
		// read() closes the stream
		if (mDecoder.read(new FileInputStream(file), (int) file.length()) != GifDecoder.STATUS_OK || mDecoder.getFrameCount() == 0) {
			throw new IOException("not a GIF: " + file);
		}
		mDecoder.advance();
		mFrame = mDecoder.getNextFrame();
	}

	public int getNumberOfFrames() {
		return mDecoder.getFrameCount();
	}

	/** Sum of the frame delays, ms. */
	public int getDuration() {
		int duration = 0;
		for (int i = 0; i < mDecoder.getFrameCount(); i++) {
			duration += mDecoder.getDelay(i);
		}
		return duration;
	}

	/** A copy of frame index (frames are decoded in order, each over the one before). */
	public Bitmap seekToFrameAndGet(int index) {
		mDecoder.resetFrameIndex();
		Bitmap frame = null;
		for (int i = 0; i <= index; i++) {
			mDecoder.advance();
			frame = mDecoder.getNextFrame();
		}
		mFrame = frame;
		return frame.copy(Bitmap.Config.ARGB_8888, true);
	}

	@Override
	public void draw(Canvas canvas) {
		if (mFrame != null) {
			canvas.drawBitmap(mFrame, null, getBounds(), mPaint);
		}
	}

	/** The next frame, after the shown one's delay. */
	@Override
	public void run() {
		mDecoder.advance();
		mFrame = mDecoder.getNextFrame();
		invalidateSelf();
		if (mRunning) {
			scheduleSelf(this, SystemClock.uptimeMillis() + Math.max(20, mDecoder.getNextDelay()));
		}
	}

	@Override
	public void start() {
		if (!mRunning && mDecoder.getFrameCount() > 1) {
			mRunning = true;
			scheduleSelf(this, SystemClock.uptimeMillis() + Math.max(20, mDecoder.getNextDelay()));
		}
	}

	@Override
	public void stop() {
		mRunning = false;
		unscheduleSelf(this);
	}

	@Override
	public boolean isRunning() {
		return mRunning;
	}

	@Override
	public int getIntrinsicWidth() {
		return mDecoder.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mDecoder.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
