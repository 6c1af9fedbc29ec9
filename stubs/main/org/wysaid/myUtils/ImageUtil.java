/* Plain stand-in for the CGE engine's image helper (see CGENativeLibrary): writes a bitmap as JPEG. */
package org.wysaid.myUtils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
	public static String saveBitmap(Bitmap bmp, String filename) {
		try (FileOutputStream out = new FileOutputStream(filename)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
			return filename;
		} catch (IOException e) {
			return null;
		}
	}
}
