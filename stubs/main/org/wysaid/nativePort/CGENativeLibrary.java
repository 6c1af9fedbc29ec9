/*
 * Plain stand-in for the CGE engine's native library (org.wysaid, an Android native image-filter engine that
 * is not rebuilt here): keeps the image-load callback that the app registers; no native filter asks for images.
 */
package org.wysaid.nativePort;

import android.graphics.Bitmap;

public class CGENativeLibrary {
	static LoadImageCallback loadImageCallback;
	static Object callbackArg;

	public interface LoadImageCallback {
		Bitmap loadImage(String name, Object arg);

		void loadImageOK(Bitmap bmp, Object arg);
	}

	public static void setLoadImageCallback(LoadImageCallback callback, Object arg) {
		loadImageCallback = callback;
		callbackArg = arg;
	}
}
