/* Stand-in for the media picker library (vn.tungdx.mediapicker), which no registry serves: a MediaStore picker and a crop screen, with only the members the app calls. */
package vn.tungdx.mediapicker.imageloader;

import android.net.Uri;
import android.widget.ImageView;

/** Shows a picture by Uri in an ImageView. */
public interface MediaImageLoader {
	void displayImage(Uri uri, ImageView imageView);
}
