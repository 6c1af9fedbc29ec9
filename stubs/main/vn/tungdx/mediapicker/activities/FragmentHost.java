/* Stand-in for the media picker library (vn.tungdx.mediapicker), which no registry serves: a MediaStore picker and a crop screen, with only the members the app calls. */
package vn.tungdx.mediapicker.activities;

import vn.tungdx.mediapicker.imageloader.MediaImageLoader;

/** The activity that hosts the picker's fragments lends them its image loader. */
public interface FragmentHost {
	MediaImageLoader getImageLoader();
}
