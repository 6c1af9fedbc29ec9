/* Stand-in for the media picker library (vn.tungdx.mediapicker), which no registry serves: a MediaStore picker and a crop screen, with only the members the app calls. */
package vn.tungdx.mediapicker.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import vn.tungdx.mediapicker.CropListener;
import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;

/**
 * Shows the picked photo with a crop frame (a square when the aspect ratio is fixed, else the whole
 * photo) that the finger moves; "裁剪" writes the framed part to a PNG in the cache folder, sets it as the
 * item's cropped Uri and tells the activity, a CropListener.
 */
public class PhotoCropFragment extends Fragment {
	private MediaItem item;
	private MediaOptions options;
	private final RectF frame = new RectF();
	private final RectF shown = new RectF();
	private int photoWidth;
	private int photoHeight;

	public static PhotoCropFragment newInstance(MediaItem item, MediaOptions options) {
		PhotoCropFragment fragment = new PhotoCropFragment();
		Bundle args = new Bundle();
		args.putParcelable("item", item);
		args.putParcelable("options", options);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		item = getArguments().getParcelable("item");
		options = getArguments().getParcelable("options");
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(item.getPathOrigin(getActivity()), bounds);
		photoWidth = bounds.outWidth;
		photoHeight = bounds.outHeight;
		FrameLayout root = new FrameLayout(getActivity());
		root.setBackgroundColor(Color.BLACK);
		ImageView image = new ImageView(getActivity());
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		root.addView(image);
		((FragmentHost) getActivity()).getImageLoader().displayImage(Uri.fromFile(new File(item.getPathOrigin(getActivity()))), image);
		root.addView(new FrameView());
		Button crop = new Button(getActivity());
		crop.setText("裁剪");
		crop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				crop();
			}
		});
		root.addView(crop, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		return root;
	}

	/** Writes the framed part of the photo and hands the item on. */
	void crop() {
		Bitmap photo = BitmapFactory.decodeFile(item.getPathOrigin(getActivity()));
		if (photo == null || shown.width() <= 0) {
			Toast.makeText(getActivity(), "图片无法读取", Toast.LENGTH_SHORT).show();
			return;
		}
		float scale = photo.getWidth() / shown.width();
		int x = Math.max(0, Math.round((frame.left - shown.left) * scale));
		int y = Math.max(0, Math.round((frame.top - shown.top) * scale));
		int w = Math.min(photo.getWidth() - x, Math.round(frame.width() * scale));
		int h = Math.min(photo.getHeight() - y, Math.round(frame.height() * scale));
		File out = new File(getActivity().getCacheDir(), "crop_" + System.currentTimeMillis() + ".png");
		try {
			FileOutputStream stream = new FileOutputStream(out);
			Bitmap.createBitmap(photo, x, y, Math.max(1, w), Math.max(1, h)).compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.close();
		} catch (IOException e) {
			Toast.makeText(getActivity(), "裁剪失败", Toast.LENGTH_SHORT).show();
			return;
		}
		item.setUriCropped(Uri.fromFile(out));
		((CropListener) getActivity()).onSuccess(item);
	}

	/** The frame over the photo: placed when the view gets its size, moved by dragging. */
	class FrameView extends View {
		private final Paint paint = new Paint();
		private float lastX;
		private float lastY;

		FrameView() {
			super(getActivity());
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(3);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			if (photoWidth <= 0 || photoHeight <= 0) {
				return;
			}
			float scale = Math.min((float) w / photoWidth, (float) h / photoHeight);
			float sw = photoWidth * scale;
			float sh = photoHeight * scale;
			shown.set((w - sw) / 2, (h - sh) / 2, (w + sw) / 2, (h + sh) / 2);
			if (options != null && options.isFixAspectRatio()) {
				float side = Math.min(sw, sh);
				frame.set(shown.centerX() - side / 2, shown.centerY() - side / 2, shown.centerX() + side / 2, shown.centerY() + side / 2);
			} else {
				frame.set(shown);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawRect(frame, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// In this stub the frame can only be dragged and keeps its starting size; the
			// library's crop view also lets the user resize the crop window.
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				float dx = Math.max(shown.left - frame.left, Math.min(shown.right - frame.right, event.getX() - lastX));
				float dy = Math.max(shown.top - frame.top, Math.min(shown.bottom - frame.bottom, event.getY() - lastY));
				frame.offset(dx, dy);
				invalidate();
			}
			lastX = event.getX();
			lastY = event.getY();
			return true;
		}
	}
}
