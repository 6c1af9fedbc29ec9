/* Stand-in for the media picker library (vn.tungdx.mediapicker), which no registry serves: a MediaStore picker and a crop screen, with only the members the app calls. */
package vn.tungdx.mediapicker;

/** Told of the cropped item by PhotoCropFragment (the hosting activity). */
public interface CropListener {
	void onSuccess(MediaItem item);
}
