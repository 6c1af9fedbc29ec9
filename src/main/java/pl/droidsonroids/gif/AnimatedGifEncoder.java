package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes an animated GIF89a: start(out), the settings, addFrame() per frame, finish(). Each frame
 * gets its own 256-colour table (its colours by median cut) and LZW-coded pixels. Pixels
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
	 * Palette by median cut: the colours used (at 5 bits a channel) are split into up to 255 boxes,
	 * each time the box spread widest along one channel at its pixel median; a box's colour is the
	 * mean of its pixels.
	 */
	private byte[] quantize(int[] pixels, int[] palette) {
		final int[] count = new int[1 << 15];
		long[][] sum = new long[1 << 15][3];
		int used = 0;
		for (int p : pixels) {
			if (mTransparent != null && (p & 0xffffff) == mTransparent) {
				continue;
			}
			int k = bucket(p);
			if (count[k]++ == 0) {
				used++;
			}
			sum[k][0] += p >> 16 & 0xff;
			sum[k][1] += p >> 8 & 0xff;
			sum[k][2] += p & 0xff;
		}
		Integer[] keys = new Integer[used];
		for (int k = 0, n = 0; k < count.length; k++) {
			if (count[k] > 0) {
				keys[n++] = k;
			}
		}
		List<int[]> boxes = new ArrayList<int[]>(); // {from, to} in keys
		if (used > 0) {
			boxes.add(new int[] { 0, used });
		}
		while (boxes.size() < 255) {
			int[] widest = null;
			int axis = 0, spread = 0;
			for (int[] box : boxes) {
				for (int c = 0; c < 3; c++) {
					int min = 31, max = 0;
					for (int i = box[0]; i < box[1]; i++) {
						min = Math.min(min, channel(keys[i], c));
						max = Math.max(max, channel(keys[i], c));
					}
					if (max - min > spread) {
						spread = max - min;
						widest = box;
						axis = c;
					}
				}
			}
			if (widest == null) {
				break;
			}
			final int c = axis;
			Arrays.sort(keys, widest[0], widest[1], new Comparator<Integer>() {
				@Override
				public int compare(Integer a, Integer b) {
					return channel(a, c) - channel(b, c);
				}
			});
			long total = 0;
			for (int i = widest[0]; i < widest[1]; i++) {
				total += count[keys[i]];
			}
			int cut = widest[0] + 1;
			for (long half = count[keys[widest[0]]]; cut < widest[1] - 1 && half * 2 < total; cut++) {
				half += count[keys[cut]];
			}
			boxes.add(new int[] { cut, widest[1] });
			widest[1] = cut;
		}
		short[] index = new short[1 << 15];
		for (int b = 0; b < boxes.size(); b++) {
			long n = 0, r = 0, g = 0, bl = 0;
			for (int i = boxes.get(b)[0]; i < boxes.get(b)[1]; i++) {
				int k = keys[i];
				n += count[k];
				r += sum[k][0];
				g += sum[k][1];
				bl += sum[k][2];
				index[k] = (short) (b + 1);
			}
			palette[b + 1] = (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (bl / n);
		}
		byte[] indexed = new byte[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			if (mTransparent == null || (p & 0xffffff) != mTransparent) {
				indexed[i] = (byte) index[bucket(p)]; // else 0
			}
		}
		return indexed;
	}

	private static int channel(int bucket, int c) {
		return bucket >> (10 - 5 * c) & 0x1f;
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
