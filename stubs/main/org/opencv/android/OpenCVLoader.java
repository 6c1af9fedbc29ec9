/* Stand-in for OpenCV for Android's loader: there is no OpenCV native library here, so initDebug() answers false. */
package org.opencv.android;

public class OpenCVLoader {

	/** Would load the bundled OpenCV libraries; none exist here. */
	public static boolean initDebug() {
		return false;
	}
}
