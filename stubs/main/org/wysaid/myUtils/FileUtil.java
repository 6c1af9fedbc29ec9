/* Plain stand-in for the CGE engine's file helper (see CGENativeLibrary): its folder on external storage, a text file. */
package org.wysaid.myUtils;

import android.os.Environment;

import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
	public static String getPath() {
		return Environment.getExternalStorageDirectory() + "/libCGE";
	}

	public static void saveTextContent(String text, String filename) {
		try (FileOutputStream out = new FileOutputStream(filename)) {
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
