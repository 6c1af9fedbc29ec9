package com.telsabex.videoclip.utils;

import android.content.Context;

import com.telsabex.videoclip.data.AllConstanceData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Copies the files that the app ships in its assets (the assets/ entries of its own package, not the
 * system's) into the app's folder on the sdcard, AllConstanceData.RootPath, under the same relative paths;
 * a file already there is kept.
 */
public class MyAssetUtil {
	private final String mPackagePath;

	public MyAssetUtil(Context context) {
		mPackagePath = context.getPackageCodePath();
	}

	public void copy() throws IOException {
		ZipFile apk = new ZipFile(mPackagePath);
		try {
			for (Enumeration<? extends ZipEntry> entries = apk.entries(); entries.hasMoreElements(); ) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory() || !entry.getName().startsWith("assets/")) continue;
				File target = new File(AllConstanceData.RootPath, entry.getName().substring("assets/".length()));
				if (target.exists()) continue;
				target.getParentFile().mkdirs();
				InputStream in = apk.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
				out.close();
				in.close();
			}
		} finally {
			apk.close();
		}
	}
}
