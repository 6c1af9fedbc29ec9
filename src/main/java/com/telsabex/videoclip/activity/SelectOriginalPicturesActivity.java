/*
 * Lets the user pick pictures from a grid whose first cell is a camera entry.
 * CommonGridViewActivity.onCreate calls initView before InitData, so views and listeners exist
 * when InitData builds the adapter, the all-pictures folder and the folder popup.
 * mGridViewDataList keeps a null at index 0 for the camera cell, and every list given to the
 * adapter keeps that null first. Ticked pictures live in the adapter's select list as absolute
 * paths, and onAdapterItemClick keeps the confirm label and the review button in step with its
 * size.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.adapter.SelectWatermarkPictureAdapter;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.data.GetImageFolderSingleInstance;
import com.telsabex.videoclip.data.ImageFloder;
import com.telsabex.videoclip.utils.MyConfig;
import com.welvevia.kuaiqu.view.ListImageDirPopupwindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks the pictures to work on: a grid of the device's pictures (a camera cell first) where taps
 * tick pictures, and a folder popup. The confirm button hands the ticked pictures to the picture
 * watermark screen ("actvity_tag" img_activity, which opens anew on them); for inpaint_activity a
 * tap returns that one picture (result 1, "image_path").
 */
public class SelectOriginalPicturesActivity extends CommonGridViewActivity
		implements ListImageDirPopupwindow.OnImageDirSelected {
	/**
	 * Request code of the camera intent, checked in onActivityResult.
	 */
	private static final int TAKE_PHOTO = 1;
	protected TextView btnComfirm;
	protected View btnReviewImages;
	protected View mBottomLy;
	protected TextView btnChooseDir;
	protected ListImageDirPopupwindow mListImageDirPopupWindow;
	/**
	 * Set just before the camera starts and read when it returns, because the photo arrives as a
	 * file at this path.
	 */
	protected String m_strCameraImgPathName;
	private String mTag;

	@Override
	public void initView() {
		setContentView(R.layout.activity_select_original_pictures);
		mGridView = (GridView) findViewById(R.id.select_gridview);
		myBackgroundLayout = (RelativeLayout) findViewById(R.id.select_water_layout);
		btnComfirm = (TextView) findViewById(R.id.picture_sure);
		btnReviewImages = findViewById(R.id.btn_review_images);
		mBottomLy = findViewById(R.id.all_pics_layout);
		btnChooseDir = (TextView) findViewById(R.id.btn_choose_dir);
		findViewById(R.id.back_multimg).setOnClickListener(this);
		btnComfirm.setOnClickListener(this);
		btnReviewImages.setOnClickListener(this);
		mBottomLy.setOnClickListener(this);
		// Decides what a tap on a picture does: "inpaint_activity" returns that one picture, any
		// other value ticks or unticks it.
		mTag = getIntent().getStringExtra("actvity_tag");
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = mAdapter.getListData().get(position);
				// A null entry is the camera cell at the head of the list.
				if (file == null) {
					onCameraEnter();
				} else if ("inpaint_activity".equals(mTag)) {
					// Result code 1 rather than RESULT_OK; the caller reads the path under
					// "image_path".
					setResult(1, new Intent().putExtra("image_path", file.getAbsolutePath()));
					finish();
				} else {
					ArrayList<String> selected = mAdapter.getSelectArrayList();
					// remove returns false when the path was not ticked, so one tap ticks a
					// picture and a second tap unticks it.
					if (!selected.remove(file.getAbsolutePath())) {
						selected.add(file.getAbsolutePath());
					}
					mAdapter.notifyDataSetChanged();
					onAdapterItemClick(selected.size());
				}
			}
		});
	}

	@Override
	public void InitData() {
		super.InitData();
		// A made-up folder for all pictures, put at the head of the popup list; selected() tells
		// it apart by its name.
		ImageFloder allpicsDir = new ImageFloder();
		allpicsDir.setName(getString(R.string.all_pictures));
		allpicsDir.setCount(mGridViewDataList.size());
		if (mGridViewDataList.size() > 0) {
			// Its cover is the newest picture; with no pictures it gets no cover.
			allpicsDir.setFirstImagePath(mGridViewDataList.get(0).getAbsolutePath());
		}
		mImageFloders.add(0, allpicsDir);
		// Inserted after the count and cover were taken, so the camera placeholder is neither
		// counted nor used as a cover.
		mGridViewDataList.add(0, null);
		mAdapter = new SelectWatermarkPictureAdapter(this, mGridViewDataList, R.layout.grid_item);
		Bundle img = getIntent().getBundleExtra("IMG");
		if (img != null) {
			// Ticks from an earlier visit come back in the "IMGLIST" list of the "IMG" bundle.
			mAdapter.getSelectArrayList().addAll(img.getStringArrayList("IMGLIST"));
		}
		mGridView.setAdapter(mAdapter);
		// Full width and 70% of the screen height, so on a 1920 px tall screen the popup is 1344
		// px.
		mListImageDirPopupWindow = new ListImageDirPopupwindow(WindowManager.LayoutParams.MATCH_PARENT,
				(int) (MyConfig.getScreenHeight(this) * 0.7), mImageFloders,
				LayoutInflater.from(this).inflate(R.layout.list_dir, null));
		mListImageDirPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Brings the window back to full alpha after it was dimmed when the popup opened.
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.alpha = 1.0f;
				getWindow().setAttributes(lp);
			}
		});
		mListImageDirPopupWindow.setOnImageDirSelected(this);
		// Sets the label for ticks restored from the intent, so 3 restored paths give the confirm
		// text followed by "(3)".
		onAdapterItemClick(mAdapter.getSelectArrayList().size());
	}

	/** The count of ticked pictures changed. */
	public void onAdapterItemClick(int selectCount) {
		// Zero shows the bare label and disables the review button.
		btnComfirm.setText(getString(R.string.picture_sure) + (selectCount > 0 ? "(" + selectCount + ")" : ""));
		btnReviewImages.setEnabled(selectCount > 0);
	}

	/** The camera cell: a photo into the temporary folder, added to the grid when taken. */
	public void onCameraEnter() {
		// mkdirs creates the folder if it is missing; the current millisecond time in the name
		// keeps photos from overwriting each other.
		new File(AllConstanceData.ImageTempPath).mkdirs();
		m_strCameraImgPathName = AllConstanceData.ImageTempPath + File.separator + System.currentTimeMillis() + "_img.jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(m_strCameraImgPathName)));
		// EXTRA_OUTPUT makes the camera write to this path, so the return reads
		// m_strCameraImgPathName rather than the result data.
		startActivityForResult(intent, TAKE_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
			// Also put first in the shared scan result, so other screens reading it see the new
			// photo.
			GetImageFolderSingleInstance.Instance(this).getImgListFile().add(0, new File(m_strCameraImgPathName));
			// Index 1 keeps the camera cell at 0 and puts the new photo first; setData then shows
			// the all-pictures list even if a single folder was being shown.
			mGridViewDataList.add(1, new File(m_strCameraImgPathName));
			mAdapter.setData(mGridViewDataList);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_multimg) {
			finish();
		} else if (v.getId() == R.id.picture_sure) {
			if ("img_activity".equals(mTag)) {
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("AllSelected", mAdapter.getSelectArrayList());
				Intent intent = new Intent(this, ImgMainActivity.class);
				intent.putExtra("All", bundle);
				// the picture screen that opened this one closes and opens again on the pictures
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			// With any other tag the screen closes without passing the ticks on.
			finish();
		} else if (v.getId() == R.id.btn_review_images) {
			Intent intent = new Intent(this, PicturesPreviewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("SELECT_LIST", mAdapter.getSelectArrayList());
			intent.putExtra("VALUE", bundle);
			startActivity(intent);
		} else if (v.getId() == R.id.all_pics_layout) {
			mListImageDirPopupWindow.setAnimationStyle(R.style.anim_popup_dir);
			// Shown below the bottom bar while the window is dimmed to 30% alpha; the dismiss
			// listener restores it.
			mListImageDirPopupWindow.showAsDropDown(mBottomLy, 0, 0);
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.alpha = .3f;
			getWindow().setAttributes(lp);
		}
	}

	@Override
	public void selected(ImageFloder floder) {
		List<File> files = mGridViewDataList;
		// The all-pictures folder reuses mGridViewDataList, which already holds the camera null;
		// any other folder is listed fresh, sorted newest first and given its own null head.
		if (!floder.getName().equalsIgnoreCase(getString(R.string.all_pictures))) {
			files = getArrayListFromDirPath(floder.getDir());
			collectionsSort(files);
			files.add(0, null);
		}
		mAdapter.setData(files);
		mAdapter.notifyDataSetChanged();
		btnChooseDir.setText(floder.getName());
		mListImageDirPopupWindow.dismiss();
	}
}
