/*
 * Builds a banner ImageView from R.layout.view_banner and starts loading its picture from a URL.
 */
package com.telsabex.videoclip.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telsabex.videoclip.R;

public class ViewFactory {

	public static ImageView getImageView(Context context, String imageUrl) {
		// The view is inflated without being attached, so the caller must add it to a container.
		ImageView imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.view_banner, null,false);
		// Uses the universal image loader singleton, not the app's own ImageLoader.
		ImageLoader.getInstance().displayImage(imageUrl, imageView);
		return imageView;
	}

}
