/*
 * Plain stand-in for the CGE engine's camera preview view (see CGENativeLibrary): a GLSurfaceView with no
 * camera behind it; pictures come back null, settings are kept.
 */
package org.wysaid.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import org.wysaid.camera.CameraInstance;

public class CameraGLSurfaceView extends GLSurfaceView {
	private boolean backForward = true;
	private String filterConfig;
	private float filterIntensity = 1;
	private String flashMode;

	public interface OnCreateCallback {
		void createOver(boolean success);
	}

	public interface TakePictureCallback {
		void takePictureOK(Bitmap bmp);
	}

	public interface ReleaseOKCallback {
		void releaseOK();
	}

	public CameraGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void presetCameraForward(boolean isBackForward) {
		backForward = isBackForward;
	}

	public void setOnCreateCallback(OnCreateCallback callback) {
		callback.createOver(false);
	}

	public void setFilterWithConfig(String config) {
		filterConfig = config;
	}

	public void setFilterIntensity(float intensity) {
		filterIntensity = intensity;
	}

	public void switchCamera() {
		backForward = !backForward;
	}

	public boolean isCameraBackForward() {
		return backForward;
	}

	public void setFlashLightMode(String mode) {
		flashMode = mode;
	}

	public void focusAtPoint(float x, float y, Camera.AutoFocusCallback callback) {
		// Answers at once with false and a null Camera, so callers must not use that argument; the
		// framework's autofocus passes the Camera and answers only once focusing ends.
		callback.onAutoFocus(false, null);
	}

	public CameraInstance cameraInstance() {
		return CameraInstance.getInstance();
	}

	public void presetRecordingSize(Camera.Size pictureSize, Camera.Size previewSize) {
	}

	public void switchCameraSizeSize(Camera.Size pictureSize, Camera.Size previewSize) {
	}

	public void release(ReleaseOKCallback callback) {
		if (callback != null) callback.releaseOK();
	}

	public void takeShot(TakePictureCallback callback, boolean noFilter) {
		callback.takePictureOK(null);
	}

	public void takePicture(TakePictureCallback callback, Camera.ShutterCallback shutter, String config, float intensity, boolean isFrontMirror) {
		callback.takePictureOK(null);
	}
}
