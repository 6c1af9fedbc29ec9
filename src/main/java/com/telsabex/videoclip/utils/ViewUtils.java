/*
 * Builds a two-button message dialog and shows short toasts from a text or a string resource.
 */
package com.telsabex.videoclip.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

/**
 * Dialog and toast helpers.
 */
public class ViewUtils {

	/** A message dialog with a negative and a positive button; the caller shows it. */
	public static AlertDialog createAlertDialog(Context context, String message,
			String negativeText, DialogInterface.OnClickListener negativeListener,
			String positiveText, DialogInterface.OnClickListener positiveListener) {
		// Ends with create and never calls show; a null listener leaves that button only
		// dismissing the dialog.
		return new AlertDialog.Builder(context)
				.setMessage(message)
				.setNegativeButton(negativeText, negativeListener)
				.setPositiveButton(positiveText, positiveListener)
				.create();
	}

	public static void showToastShort(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * resId must name a string resource; an unknown id throws Resources.NotFoundException.
	 */
	public static void showToastShort(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
