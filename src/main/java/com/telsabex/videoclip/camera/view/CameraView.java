package com.telsabex.videoclip.camera.view;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.telsabex.videoclip.utils.L;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The preview of the device camera (android.hardware.Camera). The camera is opened with the view
 * and again when the surface comes back, released when the surface goes; the chosen picture size
 * and flash mode are kept here and set on each camera opened.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

	/** Stored by ordinal: keep the order. */
	public enum FlashMode {
		ON, OFF, AUTO, TORCH
	}

	private static final String[] FLASH_PARAMETERS = { Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF,
			Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_TORCH };

	private Camera mCamera;
	private int mCameraId;
	private FlashMode mFlashMode = FlashMode.OFF;
	private Camera.Size mPictureSize;
	private SurfaceHolder mSurface;

	public CameraView(Context context) {
		super(context);
		getHolder().addCallback(this);
		openCamera();
	}

	private void openCamera() {
		try {
			mCamera = Camera.open(mCameraId);
		} catch (RuntimeException e) {// no camera, or no permission for it
			L.l("camera " + mCameraId + ": " + e);
			mCamera = null;
			return;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		// the screen stands upright; a front camera's preview is mirrored
		mCamera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? (360 - info.orientation) % 360 : info.orientation);
		setPictureSize(mPictureSize);
		setFlashMode(mFlashMode);
	}

	private void startPreview() {
		if (mCamera != null && mSurface != null) {
			try {
				mCamera.setPreviewDisplay(mSurface);
				mCamera.startPreview();
			} catch (IOException e) {
				L.l(e.toString());
			}
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurface = holder;
		if (mCamera == null) {
			openCamera();
		}
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurface = null;
		releaseCamera();
	}

	/** The picture sizes of the open camera; empty without one. */
	public List<Camera.Size> getPictureSizeList() {
		if (mCamera == null) {
			return new ArrayList<Camera.Size>();
		}
		List<Camera.Size> sizes = mCamera.getParameters().getSupportedPictureSizes();
		return sizes == null ? new ArrayList<Camera.Size>() : sizes;
	}

	/** Kept; set on the camera when it offers that size. */
	public void setPictureSize(Camera.Size size) {
		mPictureSize = size;
		if (mCamera != null && size != null && getPictureSizeList().contains(size)) {
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setPictureSize(size.width, size.height);
			mCamera.setParameters(parameters);
		}
	}

	/** Kept; set on the camera when it has that mode (a front camera often has no flash). */
	public void setFlashMode(FlashMode flashMode) {
		mFlashMode = flashMode;
		if (mCamera != null) {
			Camera.Parameters parameters = mCamera.getParameters();
			List<String> modes = parameters.getSupportedFlashModes();
			if (modes != null && modes.contains(FLASH_PARAMETERS[flashMode.ordinal()])) {
				parameters.setFlashMode(FLASH_PARAMETERS[flashMode.ordinal()]);
				mCamera.setParameters(parameters);
			}
		}
	}

	public FlashMode getFlashMode() {
		return mFlashMode;
	}

	/** To the next camera of the device (back and front); nothing with one camera. */
	public void switchCamera() {
		if (Camera.getNumberOfCameras() > 1) {
			releaseCamera();
			mCameraId = (mCameraId + 1) % Camera.getNumberOfCameras();
			openCamera();
			startPreview();
		}
	}

	/** The rotation that turns the camera's pictures upright on the screen. */
	public int getPictureRotation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		return info.orientation;
	}

	/** False when the camera can't take one (none, or still busy); else the JPEG reaches the callback, and the preview goes on. */
	public boolean takePicture(final Camera.PictureCallback jpeg) {
		if (mCamera == null) {
			return false;
		}
		try {
			mCamera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera camera) {
					startPreview();
					jpeg.onPictureTaken(data, camera);
				}
			});
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Focuses the running preview on the touched point (where the camera takes focus areas). */
	public void focus(MotionEvent event) {
		if (mCamera == null || mSurface == null || event.getAction() != MotionEvent.ACTION_UP) {
			return;
		}
		Camera.Parameters parameters = mCamera.getParameters();
		if (parameters.getMaxNumFocusAreas() > 0) {
			// focus areas run from -1000 to 1000 across the preview
			int x = (int) (event.getX() * 2000 / getWidth()) - 1000;
			int y = (int) (event.getY() * 2000 / getHeight()) - 1000;
			Rect area = new Rect(Math.max(x - 100, -1000), Math.max(y - 100, -1000), Math.min(x + 100, 1000), Math.min(y + 100, 1000));
			parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
			mCamera.setParameters(parameters);
		}
		mCamera.cancelAutoFocus();
		mCamera.autoFocus(null);
	}
}
