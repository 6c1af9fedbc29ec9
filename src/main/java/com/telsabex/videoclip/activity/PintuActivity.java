/*
 * Reuses the collage editor of CustomizeMainActivity, with the add-text button hidden and its own
 * title. The confirm button leaves edit mode and starts SaveBitmapToLocalTask. That task shows a
 * cancellable progress dialog, renders the collage with convertView2Bitmap off the main thread,
 * and then saves it as a PNG in OutWatermarkPicturePath. After a save the folder is rescanned and
 * the image-folder singleton is refreshed so the new file can be listed.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.camera.utils.FileOperateUtil;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.data.GetImageFolderSingleInstance;
import com.telsabex.videoclip.template.CustomizeMainActivity;
import com.telsabex.videoclip.utils.ImageUtil;

import java.io.File;
import java.lang.ref.WeakReference;

public class PintuActivity extends CustomizeMainActivity {

	private ProgressDialog mDialog;
	private AsyncTask saveAsyncTask;
	private TextView titleTextView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		btnAddTextView.setVisibility(View.GONE);
		btnConfirm.setOnClickListener(new ConfirmClickListener());
		
		titleTextView = (TextView) findViewById(R.id.model_title_name);
		titleTextView.setText(R.string.pintu_title);
	}
	
	/**
	 * Success is judged by saveScreenshot returning non-null; only then is the toast shown, the
	 * directory rescanned and the folder list reinitialised. A failed save shows nothing.
	 */
	private void saveCollageBitmap(Bitmap bitmap) {
		String fileName = FileOperateUtil.createFileNmae(".png");
		String localFilePath = AllConstanceData.OutWatermarkPicturePath + File.separator + fileName;
		if (ImageUtil.saveScreenshot(localFilePath, bitmap) != null) {
			Toast.makeText(this, "保存成功!", Toast.LENGTH_SHORT).show();
			ImageUtil.scanImageDir(this, AllConstanceData.OutWatermarkPicturePath);
			GetImageFolderSingleInstance.Instance(this).flashInit();
		}
	}
	
	
	/**
	 * Edit mode is switched off on the container before the task starts rendering.
	 */
	class ConfirmClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btnConfirm) {
				container.setIsEditMode(false);
				// Keeping the task in saveAsyncTask lets the dialog's cancel listener reach it.
				saveAsyncTask = new SaveBitmapToLocalTask(PintuActivity.this).execute();
			}
		}
	}
	
	/**
	 * 后台将拼图视图转换为图片并保存
	 */
	public class SaveBitmapToLocalTask extends AsyncTask<String, Void, Boolean>{

		WeakReference<Activity> reference;
		Context mContext;
		public SaveBitmapToLocalTask(Activity activity) {
			reference = new WeakReference<Activity>(activity);
			this.mContext = activity;
		}
		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// && binds tighter than ||, so a new dialog is built when none exists and the activity
			// is still referenced, or when the current one is not showing.
			if(reference.get() != null && mDialog == null || !mDialog.isShowing()) {
				mDialog = new ProgressDialog(PintuActivity.this);
				mDialog.setCancelable(true);
				mDialog.setTitle(mContext.getResources().getString(R.string.change_template_to_bitmap));
				mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// After cancel(true), AsyncTask runs onCancelled instead of onPostExecute.
						// mDialog then stays non-null but hidden, so the next run builds a new
						// dialog through the isShowing check.
						saveAsyncTask.cancel(true);
					}
				});
				mDialog.show();
			}
		}

		Bitmap previewBitmap;
		@Override
		protected Boolean doInBackground(String... params) {
			// The bitmap is kept in a field for onPostExecute, which saves it on the main thread.
			// An empty collage gives none.
			previewBitmap = convertView2Bitmap();
			return previewBitmap != null;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Clearing mDialog makes the next save build a fresh dialog.
			if(mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			if(result){
				saveCollageBitmap(previewBitmap);
			} else {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.covert_template_fail), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
