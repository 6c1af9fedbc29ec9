package com.welvevia.kuaiqu.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * The crop calls of the kuaiqu screens, handed on to the android-crop library: pick a picture from
 * the gallery (request 9162), crop it in the library's crop screen into the output Uri (request
 * 6709, the box drawn by the user), read the output or the error from the result.
 */
public class Crop {
	public static final int REQUEST_PICK = com.soundcloud.android.crop.Crop.REQUEST_PICK;
	public static final int REQUEST_CROP = com.soundcloud.android.crop.Crop.REQUEST_CROP;
	public static final int RESULT_ERROR = com.soundcloud.android.crop.Crop.RESULT_ERROR;

	private final Uri source;
	private Uri output;
	private boolean square;

	public Crop(Uri source) {
		this.source = source;
	}

	public Crop output(Uri output) {
		this.output = output;
		return this;
	}

	/** true keeps the box square, false lets it take any shape. */
	public Crop setCropType(boolean square) {
		this.square = square;
		return this;
	}

	public void start(Activity activity) {
		com.soundcloud.android.crop.Crop crop = com.soundcloud.android.crop.Crop.of(source, output);
		if (square) {
			crop.asSquare();
		}
		crop.start(activity);
	}

	public static void pickImage(Activity activity) {
		com.soundcloud.android.crop.Crop.pickImage(activity);
	}

	public static Uri getOutput(Intent result) {
		return com.soundcloud.android.crop.Crop.getOutput(result);
	}

	public static Throwable getError(Intent result) {
		return com.soundcloud.android.crop.Crop.getError(result);
	}
}
