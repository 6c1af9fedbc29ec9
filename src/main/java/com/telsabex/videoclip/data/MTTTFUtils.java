package com.telsabex.videoclip.data;

import android.content.Context;

import com.telsabex.videoclip.data.GetFontTTFSingleInstance.FontInfo;
import com.telsabex.videoclip.utils.MyConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Checks on the fonts of the font list, and the copy that imports a font file.
 */
public class MTTTFUtils {

	/** The font's file is there and not empty. */
	public static boolean checkTTFExistInLocal(FontInfo fontInfo) {
		File file = new File(fontInfo.getFontAbsolutePath());
		return file.isFile() && file.length() > 0;
	}

	/** The font is the watermark font chosen in the settings. */
	public static boolean checkTTFisUsing(Context context, FontInfo fontInfo) {
		return fontInfo.getFontAbsolutePath().equalsIgnoreCase(MyConfig.getDefautlFontPath(context));
	}

	/** Copies the file (making the target's folder); the bytes copied, or -1 when it fails. */
	public static int copyFile(String fromPath, String toPath) {
		File to = new File(toPath);
		to.getParentFile().mkdirs();
		int total = 0;
		try {
			InputStream in = new FileInputStream(fromPath);
			try {
				OutputStream out = new FileOutputStream(to);
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; total += n) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			to.delete();
			return -1;
		}
		return total;
	}
}
