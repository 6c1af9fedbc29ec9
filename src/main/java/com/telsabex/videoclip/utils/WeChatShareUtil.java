package com.telsabex.videoclip.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

/**
 * Shares a picture or a file to WeChat (a friend, or the moments for a picture) through WeChat's own
 * share screens; without WeChat on the device it says so.
 */
public class WeChatShareUtil {
	static final String WECHAT = "com.tencent.mm";
	static final String TO_FRIEND = "com.tencent.mm.ui.tools.ShareImgUI";
	static final String TO_MOMENTS = "com.tencent.mm.ui.tools.ShareToTimeLineUI";

	/** Sends the file to a WeChat friend. */
	public static void shareFile(Activity activity, File file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		send(activity, intent, TO_FRIEND);
	}

	/** Asks whether the picture goes to a friend or to the moments, then sends it with the text. */
	public static void showShareDialog(final Activity activity, final String text, Bitmap bitmap, final Uri imageUri) {
		new AlertDialog.Builder(activity).setItems(new String[]{"微信好友", "微信朋友圈"}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, imageUri);
				intent.putExtra(Intent.EXTRA_TEXT, text);
				intent.putExtra("Kdescription", text);
				send(activity, intent, which == 0 ? TO_FRIEND : TO_MOMENTS);
			}
		}).show();
	}

	private static void send(Activity activity, Intent intent, String screen) {
		intent.setComponent(new ComponentName(WECHAT, screen));
		if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
			Toast.makeText(activity, "未安装微信", Toast.LENGTH_SHORT).show();
			return;
		}
		activity.startActivity(intent);
	}
}
