/*
 * Album screen built on the picture-selection activity it extends. The confirm button becomes a
 * share button that shows the selection count, and the preview button follows the selection.
 * Camera shots go to a timestamped file and, on success, are added to the shared image list and
 * the grid. Confirm shares every selected path through a chooser, and preview passes the paths to
 * the preview screen.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.data.GetImageFolderSingleInstance;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AblumActivity extends SelectOriginalPicturesActivity {

	@Override
	public void initView() {
		super.initView();
		//设置title
		mPictureTitleTextView = (TextView) findViewById(R.id.picture_title);
		mPictureTitleTextView.setText(getResources().getString(R.string.ablum_name));
		btnComfirm.setText(getResources().getString(R.string.share_name));
	}
	
	@Override
	public void InitData() {
		super.InitData();
		// This runs after the parent's data setup, so a selection the adapter already holds shows
		// at once. With 3 selected, the button reads the share label plus "(3)".
		if(mAdapter.getSelectArrayList().size()>0){
			btnComfirm.setText(getResources().getString(R.string.share_name)+"("+mAdapter.getSelectArrayList().size()+")");
			btnReviewImages.setEnabled(true);
		}
	}

	@Override
	public void onAdapterItemClick(int selectCount) {
		// This receives the new selection count. Zero restores the plain share label and disables
		// preview.
		if(selectCount>0){
			btnComfirm.setText(getResources().getString(R.string.share_name)+"("+selectCount+")");
			btnReviewImages.setEnabled(true);
		}else{
			btnComfirm.setText(getResources().getString(R.string.share_name));
			btnReviewImages.setEnabled(false);
		}
	}

	@Override
	public void onCameraEnter()
	{		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
		
		// The file name is the current time in milliseconds plus "_img.jpg". The path is kept in
		// the field so that onActivityResult can find the photo when the camera returns.
		m_strCameraImgPathName = AllConstanceData.ImageTempPath + File.separator + (System.currentTimeMillis() + "_img.jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(m_strCameraImgPathName)));
		
		startActivityForResult(intent, RESULT_FROM_TAG);
	}
	/**
	 * This is left at its default of 0, and the same value is both sent as the request code and
	 * checked on return.
	 */
	private int RESULT_FROM_TAG;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == RESULT_FROM_TAG && resultCode == Activity.RESULT_OK)
		{
			// A canceled capture skips this block. The photo goes to index 0 of the shared image
			// list but to index 1 of the grid list, after the grid's first entry.
			GetImageFolderSingleInstance.Instance(this).getImgListFile().add(0, new File(m_strCameraImgPathName));
			mGridViewDataList.add(1, new File(m_strCameraImgPathName));
			mAdapter.setData(mGridViewDataList);
			mAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	private void sharePicsFromListString(List<String> listFiles){
		ArrayList<Uri> imageUris = new ArrayList<Uri>();  
		for (int i = 0; i < listFiles.size(); i++) {  
		    imageUris.add(Uri.fromFile(new File(listFiles.get(i))));  
		}  
		Intent share = new Intent();  
		share.setAction(Intent.ACTION_SEND_MULTIPLE);  
		share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);  
		share.setType("image/*");  
		startActivity(Intent.createChooser(share, "分享图片"));  
	}
	TextView mPictureTitleTextView ;
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back_multimg)
		{
			finish();
		}
		else if(v.getId() == R.id.picture_sure){
			sharePicsFromListString(mAdapter.getSelectArrayList());
		}
		else if(v.getId() == R.id.btn_review_images){
			Intent mIntent = new Intent(this, PicturesPreviewActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putStringArrayList("SELECT_LIST", mAdapter.getSelectArrayList());
			mIntent.putExtra("VALUE", mBundle);
			startActivity(mIntent);
		}
		else if (v.getId() == R.id.all_pics_layout)
		{
			if (mListImageDirPopupWindow != null)
			{
				mListImageDirPopupWindow.setAnimationStyle(R.style.anim_popup_dir);
				mListImageDirPopupWindow.showAsDropDown(mBottomLy, 0, 0);
	
				// 设置背景颜色变暗
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = .3f;
				getWindow().setAttributes(lp);
			}
		}
	
	}
}
