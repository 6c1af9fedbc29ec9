package com.telsabex.videoclip.camera.imageloader.displayer;

import android.graphics.Bitmap;
import android.widget.ImageView;

/** Shows a loaded picture; a MatrixImageView fits it to the view when it is set. */
public class MatrixBitmapDisplayer {

	public void display(Bitmap bitmap, ImageView imageView) {
		imageView.setImageBitmap(bitmap);
	}
}
