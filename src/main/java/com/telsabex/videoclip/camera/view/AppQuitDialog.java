/*
 * The Builder gathers the title, message and each button's text and listener, then create inflates
 * the layout into a dialog with the waiting_dialog style. A button whose text was never set is
 * hidden; a shown button passes the dialog and a fixed button code to its listener.
 */
package com.telsabex.videoclip.camera.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telsabex.videoclip.R;

/**
 * The app's question dialog: a title, a message and up to two buttons (the back button and the
 * confirm button), each shown only when given.
 */
public class AppQuitDialog extends Dialog {

	public AppQuitDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private final Context mContext;
		private String mTitle;
		private String mMessage;
		private String mBackText;
		private String mConfirmText;
		private DialogInterface.OnClickListener mBackListener;
		private DialogInterface.OnClickListener mConfirmListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setBackButton(String text, DialogInterface.OnClickListener listener) {
			mBackText = text;
			mBackListener = listener;
			return this;
		}

		public Builder setConfirmButton(String text, DialogInterface.OnClickListener listener) {
			mConfirmText = text;
			mConfirmListener = listener;
			return this;
		}

		public AppQuitDialog create() {
			final AppQuitDialog dialog = new AppQuitDialog(mContext, R.style.waiting_dialog);
			View layout = LayoutInflater.from(mContext).inflate(R.layout.app_quit_dialog, null);
			((TextView) layout.findViewById(R.id.dialog_title)).setText(mTitle);
			((TextView) layout.findViewById(R.id.dialog_message)).setText(mMessage);
			// The back button passes BUTTON_POSITIVE to its listener and the confirm button passes
			// BUTTON_NEGATIVE, so listeners that check which must use these values.
			button(dialog, (Button) layout.findViewById(R.id.dialog_back), mBackText, mBackListener, DialogInterface.BUTTON_POSITIVE);
			button(dialog, (Button) layout.findViewById(R.id.dialog_confirm), mConfirmText, mConfirmListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * Same dialog as create.
		 */
		public Dialog createQuitDialog() {
			return create();
		}

		private static void button(final Dialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// A null text hides the button with GONE, so the other button can take the space.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With a null listener a click does nothing; the dialog is never dismissed
					// here, so a listener must close it itself.
					if (listener != null) {
						listener.onClick(dialog, which);
					}
				}
			});
		}
	}
}
