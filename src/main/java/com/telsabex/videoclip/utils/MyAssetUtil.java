package com.telsabex.videoclip.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.telsabex.videoclip.data.AllConstanceData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the files that the app ships in its assets into the app's folder on the sdcard
 * (AllConstanceData.RootPath, same relative paths); a file already there is kept.
 */
public class MyAssetUtil {
	private final AssetManager mAssets;

	public MyAssetUtil(Context context) {
		mAssets = context.getAssets();
	}

	public void copy() throws IOException {
		copy("");
	}

	private void copy(String path) throws IOException {
		String[] names = mAssets.list(path);
		if (names == null) return;
		for (String name : names) {
			String child = path.isEmpty() ? name : path + "/" + name;
			String[] inner = mAssets.list(child);
			if (inner != null && inner.length > 0) {
				copy(child);
				continue;
			}
			File target = new File(AllConstanceData.RootPath, child);
			if (target.exists()) continue;
			target.getParentFile().mkdirs();
			InputStream in = mAssets.open(child);
			OutputStream out = new FileOutputStream(target);
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			out.close();
			in.close();
		}
	}
}
