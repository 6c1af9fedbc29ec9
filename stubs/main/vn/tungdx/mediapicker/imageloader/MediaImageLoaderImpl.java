/* Stand-in for the media picker library (vn.tungdx.mediapicker), which no registry serves: a MediaStore picker and a crop screen, with only the members the app calls. */
package vn.tungdx.mediapicker.imageloader;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/** MediaImageLoader over universal-image-loader. */
public class MediaImageLoaderImpl implements MediaImageLoader {

	public MediaImageLoaderImpl(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
		}
	}

	@Override
	public void displayImage(Uri uri, ImageView imageView) {
		ImageLoader.getInstance().displayImage(uri.toString(), imageView);
	}
}
