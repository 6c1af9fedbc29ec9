/*
 * Builds the payment-method dialog. Builder collects a button label and a listener, and
 * create_buy_method makes a dialog whose whole content is one button. A tap passes the dialog and
 * BUTTON_NEGATIVE to the listener. The dialog is not dismissed here, so the listener has to close
 * it.
 */
package com.moutian.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

/**
 * The pay-method dialog: one button for WeChat pay.
 */
public class AppDialog extends Dialog {

	public AppDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String backText;
		private DialogInterface.OnClickListener backListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setBackButton(String text, DialogInterface.OnClickListener listener) {
			backText = text;
			backListener = listener;
			return this;
		}

		public Dialog create_buy_method() {
			final AppDialog dialog = new AppDialog(context);
			dialog.setTitle("选择支付方式");
			Button button = new Button(context);
			// A null or empty label falls back to 微信支付.
			button.setText(TextUtils.isEmpty(backText) ? "微信支付" : backText);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no listener set, a tap does nothing.
					if (backListener != null) backListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
			});
			dialog.setContentView(button);
			return dialog;
		}
	}
}
