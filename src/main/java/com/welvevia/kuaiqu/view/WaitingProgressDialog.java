/*
 * Builds a cancelable dialog that shows a message beside a spinning image, using the
 * waiting_dialog style and the waiting_progress_dialog layout.
 */
package com.welvevia.kuaiqu.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvevia.kuaiqu.ui.R;

/** 有旋转等待状态的对话框 */
public class WaitingProgressDialog {

	/**
	 * The animation starts on the image before the dialog exists. The returned dialog is not
	 * shown, so the caller has to call show on it.
	 */
	public static Dialog createWaitingProgressDialog(Context context, String msg) {

		// 首先得到整个View
		View view = LayoutInflater.from(context).inflate(
				R.layout.waiting_progress_dialog, null);

		// 获取整个布局
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.dialog_view);

		// 页面中的img
		ImageView img = (ImageView) view.findViewById(R.id.img);
		TextView tipTextView = (TextView) view.findViewById(R.id.tipTextView);

		// 加载动画
		Animation waitingAnimation = AnimationUtils.loadAnimation(
				context, R.anim.waiting_progress_background);

		// 使用ImageView显示动画
		img.startAnimation(waitingAnimation);
		tipTextView.setText(msg); // 设置加载信息

		Dialog loadingDialog = new Dialog(context, R.style.waiting_dialog);// 创建自定义样式dialog

		loadingDialog.setCancelable(true);// 可以用“返回键”取消
		// The dialog_view layout, found inside the inflated view, becomes the dialog's content and
		// fills its window.
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));// 设置布局
		return loadingDialog;

	}
}
