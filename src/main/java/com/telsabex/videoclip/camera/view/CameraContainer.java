package com.telsabex.videoclip.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.telsabex.videoclip.ui.view.ImgWaterMarkImageView;
import com.telsabex.videoclip.ui.view.VerticalSeekBar;

import java.util.List;

/**
 * The camera screen's picture area: the camera preview, the watermark view over it (which also
 * shows a taken picture, fitted) and the watermark's alpha bar at the right. A taken picture
 * reaches the listener upright, as a bitmap.
 */
public class CameraContainer extends FrameLayout {

	public interface TakePictureListener {
		void onTakePictureEnd(Bitmap bitmap);

		void onAnimtionEnd(Bitmap bitmap, boolean sticker);

		void onTakePictureWithWatermarkEnd(ImgWaterMarkImageView waterMarkView, Bitmap bitmap);
	}

	private final CameraView mCameraView;
	private final ImgWaterMarkImageView mWaterMarkImageView;
	private final VerticalSeekBar mVerticalAlphaSeekBar;

	public CameraContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCameraView = new CameraView(context);
		addView(mCameraView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mWaterMarkImageView = new ImgWaterMarkImageView(context);
		mWaterMarkImageView.setEditable(true);
		addView(mWaterMarkImageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mVerticalAlphaSeekBar = new VerticalSeekBar(context);
		mVerticalAlphaSeekBar.setMax(100);
		addView(mVerticalAlphaSeekBar, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				(int) (200 * getResources().getDisplayMetrics().density), Gravity.RIGHT | Gravity.CENTER_VERTICAL));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (oldw == 0 && oldh == 0) {// the watermark starts in the middle
			mWaterMarkImageView.setCenterPoint(new PointF(w / 2f, h / 2f));
		}
	}

	public VerticalSeekBar getVerticalAlphaSeekBar() {
		return mVerticalAlphaSeekBar;
	}

	public ImgWaterMarkImageView getWaterMarkImageView() {
		return mWaterMarkImageView;
	}

	/** The folder of the screen's pictures; the screen saves them itself, so nothing here needs it. */
	public void setRootPath(String rootPath) {
	}

	public List<Camera.Size> getPictureSizeList() {
		return mCameraView.getPictureSizeList();
	}

	public void setSelectedsize(Camera.Size size) {
		mCameraView.setPictureSize(size);
	}

	public void setFlashMode(CameraView.FlashMode flashMode) {
		mCameraView.setFlashMode(flashMode);
	}

	public CameraView.FlashMode getFlashMode() {
		return mCameraView.getFlashMode();
	}

	public void switchCamera() {
		mCameraView.switchCamera();
	}

	public void onCameraFocus(MotionEvent event) {
		mCameraView.focus(event);
	}

	/** False when no picture can be taken; else the listener hears of it when the camera delivers it. */
	public boolean takePicture(final TakePictureListener listener) {
		return mCameraView.takePicture(new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				int rotation = mCameraView.getPictureRotation();
				if (bitmap != null && rotation != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotation);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
				if (bitmap != null) {
					listener.onTakePictureWithWatermarkEnd(mWaterMarkImageView, bitmap);
				}
				listener.onTakePictureEnd(bitmap);
			}
		});
	}
}
