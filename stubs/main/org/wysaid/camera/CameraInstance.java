/*
 * Plain stand-in for the CGE engine's camera holder (see CGENativeLibrary): no camera is opened, so it knows
 * no sizes.
 */
package org.wysaid.camera;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

public class CameraInstance {
	private static final CameraInstance instance = new CameraInstance();

	public static CameraInstance getInstance() {
		return instance;
	}

	public Camera.Size calculatePerfectSizeForPreview(Camera.Size pictureSize, List<Camera.Size> previewSizes) {
		return pictureSize;
	}

	public ArrayList<String> getAllSupportedSizeListString() {
		return new ArrayList<String>();
	}

	public List<Camera.Size> getAllSupportedPictureSize() {
		return new ArrayList<Camera.Size>();
	}

	public List<Camera.Size> getAllSupportedPreviewSize() {
		return new ArrayList<Camera.Size>();
	}

	public void setFocusMode(String focusMode) {
	}
}
