package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes an animated GIF89a: start(out), the settings, addFrame() per frame, finish(). Each frame
 * gets its own 256-colour table (the most used colours of the frame) and LZW-coded pixels. Pixels
 * whose RGB equals the transparent colour (alpha is not looked at) are written as transparent.
 */
public class AnimatedGifEncoder {
	private OutputStream mOut;
	private boolean mStarted;
	private boolean mFirstFrame = true;
	private int mRepeat = -1; // no loop extension
	private int mDelay; // 1/100 s
	private Integer mTransparent;

	public boolean start(OutputStream os) {
		mOut = os;
		mFirstFrame = true;
		mStarted = os != null;
		if (mStarted) {
			writeString("GIF89a");
		}
		return mStarted;
	}

	/** Times to play the frames over; 0 = for ever. */
	public void setRepeat(int iter) {
		mRepeat = iter;
	}

	/** Delay of the next frames, ms. */
	public void setDelay(int ms) {
		mDelay = Math.round(ms / 10.0f);
	}

	public void setTransparent(int color) {
		mTransparent = color & 0xffffff;
	}

	public boolean addFrame(Bitmap frame) {
		if (frame == null || !mStarted) {
			return false;
		}
		int w = frame.getWidth();
		int h = frame.getHeight();
		int[] pixels = new int[w * h];
		frame.getPixels(pixels, 0, w, 0, 0, w, h);
		// index 0 is kept for the transparent colour
		int[] palette = new int[256];
		byte[] indexed = quantize(pixels, palette);
		if (mFirstFrame) {
			writeShort(w);
			writeShort(h);
			write(0); // no global colour table
			write(0);
			write(0);
			if (mRepeat >= 0) {
				write(0x21);
				write(0xff);
				write(11);
				writeString("NETSCAPE2.0");
				write(3);
				write(1);
				writeShort(mRepeat);
				write(0);
			}
			mFirstFrame = false;
		}
		// graphic control: restore to background after a transparent frame, so frames don't pile up
		write(0x21);
		write(0xf9);
		write(4);
		write(mTransparent != null ? (2 << 2) | 1 : 0);
		writeShort(mDelay);
		write(0);
		write(0);
		// image descriptor with a local table of 2^8 colours
		write(0x2c);
		writeShort(0);
		writeShort(0);
		writeShort(w);
		writeShort(h);
		write(0x80 | 7);
		for (int c : palette) {
			write(c >> 16 & 0xff);
			write(c >> 8 & 0xff);
			write(c & 0xff);
		}
		lzw(indexed);
		return true;
	}

	public boolean finish() {
		if (!mStarted) {
			return false;
		}
		mStarted = false;
		write(0x3b);
		try {
			mOut.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Palette from the 255 most used colours at 5 bits a channel (each the mean of its pixels);
	 * every pixel takes the nearest of them.
	 */
	private byte[] quantize(int[] pixels, int[] palette) {
		int[] count = new int[1 << 15];
		long[][] sum = new long[1 << 15][3];
		for (int p : pixels) {
			if (mTransparent != null && (p & 0xffffff) == mTransparent) {
				continue;
			}
			int k = bucket(p);
			count[k]++;
			sum[k][0] += p >> 16 & 0xff;
			sum[k][1] += p >> 8 & 0xff;
			sum[k][2] += p & 0xff;
		}
		Integer[] order = new Integer[count.length];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		final int[] c = count;
		Arrays.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return c[b] - c[a];
			}
		});
		int used = 1;
		for (; used < 256 && count[order[used - 1]] > 0; used++) {
			int k = order[used - 1];
			palette[used] = (int) (sum[k][0] / count[k]) << 16 | (int) (sum[k][1] / count[k]) << 8 | (int) (sum[k][2] / count[k]);
		}
		Map<Integer, Byte> nearest = new HashMap<Integer, Byte>();
		byte[] indexed = new byte[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			if (mTransparent != null && (p & 0xffffff) == mTransparent) {
				continue; // index 0
			}
			Byte idx = nearest.get(bucket(p));
			if (idx == null) {
				int best = 1;
				long bestD = Long.MAX_VALUE;
				for (int j = 1; j < used; j++) {
					int dr = (p >> 16 & 0xff) - (palette[j] >> 16 & 0xff);
					int dg = (p >> 8 & 0xff) - (palette[j] >> 8 & 0xff);
					int db = (p & 0xff) - (palette[j] & 0xff);
					long d = dr * dr + dg * dg + db * db;
					if (d < bestD) {
						bestD = d;
						best = j;
					}
				}
				idx = (byte) best;
				nearest.put(bucket(p), idx);
			}
			indexed[i] = idx;
		}
		return indexed;
	}

	private static int bucket(int p) {
		return (p >> 19 & 0x1f) << 10 | (p >> 11 & 0x1f) << 5 | (p >> 3 & 0x1f);
	}

	// LZW with 8-bit roots, codes of 9 to 12 bits, packed low bit first into sub-blocks of 255 bytes
	private byte[] mBlock = new byte[255];
	private int mBlockLen;
	private int mBits;
	private int mBitCount;

	private void lzw(byte[] indexed) {
		final int clear = 256;
		final int end = 257;
		write(8);
		mBlockLen = 0;
		mBits = 0;
		mBitCount = 0;
		Map<Integer, Integer> dict = new HashMap<Integer, Integer>();
		int next = 258;
		int width = 9;
		code(clear, width);
		int prefix = -1;
		for (byte b : indexed) {
			int k = b & 0xff;
			if (prefix < 0) {
				prefix = k;
				continue;
			}
			Integer known = dict.get(prefix << 8 | k);
			if (known != null) {
				prefix = known;
				continue;
			}
			code(prefix, width);
			if (next < 4096) {
				dict.put(prefix << 8 | k, next++);
				if (next > (1 << width) && width < 12) {
					width++;
				}
			} else {
				code(clear, width);
				dict.clear();
				next = 258;
				width = 9;
			}
			prefix = k;
		}
		if (prefix >= 0) {
			code(prefix, width);
			// the decoder adds an entry for this code too, and may widen before the end code
			if (next == (1 << width) && width < 12) {
				width++;
			}
		}
		code(end, width);
		if (mBitCount > 0) {
			block(mBits & 0xff);
		}
		flushBlock();
		write(0);
	}

	private void code(int code, int width) {
		mBits |= code << mBitCount;
		mBitCount += width;
		while (mBitCount >= 8) {
			block(mBits & 0xff);
			mBits >>>= 8;
			mBitCount -= 8;
		}
	}

	private void block(int b) {
		mBlock[mBlockLen++] = (byte) b;
		if (mBlockLen == 255) {
			flushBlock();
		}
	}

	private void flushBlock() {
		if (mBlockLen > 0) {
			write(mBlockLen);
			try {
				mOut.write(mBlock, 0, mBlockLen);
			} catch (IOException e) {
				mStarted = false;
			}
			mBlockLen = 0;
		}
	}

	private void write(int b) {
		try {
			mOut.write(b);
		} catch (IOException e) {
			mStarted = false;
		}
	}

	private void writeShort(int v) {
		write(v & 0xff);
		write(v >> 8 & 0xff);
	}

	private void writeString(String s) {
		for (int i = 0; i < s.length(); i++) {
			write(s.charAt(i));
		}
	}
}
