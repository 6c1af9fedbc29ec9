package com.telsabex.videoclip.host;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stands in for the device's camera behind android.hardware.Camera, over Robolectric's
 * ShadowCamera (cameras come from ShadowCamera.addCameraInfo): the camera service refuses an app
 * without the CAMERA permission or a camera id the device lacks, and a picture is a real JPEG of
 * the set picture size (plain FRAME_RGB), handed to the callbacks later on the main looper, as
 * the device does. ShadowCamera alone hands an empty array.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
	public static final int FRAME_RGB = 0x3070b0;

	@RealObject
	private Camera mCamera;

	@Implementation
	protected static Camera open(int cameraId) {
		if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
				|| cameraId >= Camera.getNumberOfCameras()) {
			throw new RuntimeException("Fail to connect to camera service");
		}
		return ShadowCamera.open(cameraId);
	}

	@Implementation
	@Override
	protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
		Camera.Size size = mCamera.getParameters().getPictureSize();
		BufferedImage frame = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < size.width; x++) {
			for (int y = 0; y < size.height; y++) {
				frame.setRGB(x, y, FRAME_RGB);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(frame, "jpg", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		final byte[] data = out.toByteArray();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (shutter != null) {
					shutter.onShutter();
				}
				if (jpeg != null) {
					jpeg.onPictureTaken(data, mCamera);
				}
			}
		});
	}
}
