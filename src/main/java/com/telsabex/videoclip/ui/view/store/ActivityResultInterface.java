package com.telsabex.videoclip.ui.view.store;

/**
 * Hands the picture made by the template editor (its path) to the store screen.
 */
public interface ActivityResultInterface {
	void onActivityBack(String bitmapPath);
}
