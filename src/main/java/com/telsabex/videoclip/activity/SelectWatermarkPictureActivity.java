/*
 * Lets the user pick one picture from a grid, either from all pictures or from one folder, and
 * returns its path to the caller. initView wires the views and reads the caller's tag, then
 * InitData adds an "all pictures" entry, fills the grid and builds the folder popup. Tapping the
 * header shows the popup and dims the window. Choosing a folder calls selected, which rebuilds the
 * adapter and closes the popup; closing it restores full opacity.
 */
package com.telsabex.videoclip.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.adapter.SelectWatermarkPictureAdapter;
import com.telsabex.videoclip.data.ImageFloder;
import com.telsabex.videoclip.utils.MyConfig;
import com.welvevia.kuaiqu.view.ListImageDirPopupwindow;

import java.io.File;
import java.util.List;

public class SelectWatermarkPictureActivity extends CommonGridViewActivity
		implements ListImageDirPopupwindow.OnImageDirSelected {
	
	private Button mBackShuiyinButton;
	/**
	 * Replaced in initView by the "activity_tag" extra, which may be null; the item click handler
	 * compares with the literal on the left, so null simply matches no tag.
	 */
	private String mTagString = "";
	protected RelativeLayout all_pics_layout;
	protected TextView btnChooseDir;
	/**
	 * Stays null until InitData builds it, which is why onClick checks it before use.
	 */
	protected ListImageDirPopupwindow mListImageDirPopupWindow;

	@Override
	public void initView() {
		setContentView(R.layout.shuiyin_main_activity);
		mGridView = (GridView) findViewById(R.id.select_gridview);
		mBackShuiyinButton = (Button) findViewById(R.id.back_shuiyin);
		myBackgroundLayout = (RelativeLayout) findViewById(R.id.select_water_layout);
		btnChooseDir = (TextView) findViewById(R.id.btn_choose_dir);
		all_pics_layout = (RelativeLayout) findViewById(R.id.all_pics_layout);
		all_pics_layout.setOnClickListener(this);
		Intent intent = getIntent();
		if(intent != null)
		{
			mTagString = intent.getStringExtra("activity_tag");
		}
		
		mBackShuiyinButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				File pictureFile = mAdapter.getListData().get(position);
				String photoPath = pictureFile.getAbsolutePath();
				// The caller must read the path in two steps: first the "All_Shuiyin" bundle, then
				// its "Shuiyin_Path" string.
				Bundle bundle = new Bundle();
				bundle.putString("Shuiyin_Path", photoPath);
				intent.putExtra("All_Shuiyin", bundle);
				// All three known tags set the same RESULT_OK result; with any other or absent tag
				// the activity finishes without calling setResult.
				if("camera".equalsIgnoreCase(mTagString))
				{
					setResult(RESULT_OK, intent);
				}
				else if("video".equalsIgnoreCase(mTagString))
				{
					setResult(RESULT_OK, intent);
				}
				else if("img".equalsIgnoreCase(mTagString))
				{
					setResult(RESULT_OK, intent);
				}
				finish();
			}
		});
	}

	@Override
	protected void InitData() {
		super.InitData();
		
		// Builds a synthetic folder for every picture, read right after super.InitData() so
		// mGridViewDataList must be filled by then. With an empty list it has count 0 and no cover
		// image.
		ImageFloder allpicsDir = new ImageFloder();
		allpicsDir.setName(this.getResources().getString(R.string.all_pictures));
		allpicsDir.setCount(mGridViewDataList.size());
		if(mGridViewDataList.size()>0)
			allpicsDir.setFirstImagePath(mGridViewDataList.get(0).getAbsolutePath());
		// Inserted at index 0 so it heads the folder list; selected recognises it by its name.
		mImageFloders.add(0,allpicsDir);
		
		mAdapter = new SelectWatermarkPictureAdapter(this, mGridViewDataList,
				R.layout.grid_item);
		mGridView.setAdapter(mAdapter);
		
		/**
		 * 初始化展示文件夹的popupWindw
		 */
		mListImageDirPopupWindow = new ListImageDirPopupwindow(
		WindowManager.LayoutParams.MATCH_PARENT, (int) (MyConfig
		.getScreenHeight(this) * 0.7), mImageFloders,
		LayoutInflater.from(this)
		.inflate(R.layout.list_dir, null));

		// The popup above is 70% of the screen height, e.g. 1920 px gives 1344 px. Every
		// dismissal, including the one in selected, runs this listener.
		mListImageDirPopupWindow
		.setOnDismissListener(new PopupWindow.OnDismissListener()
		{
			@Override
			public void onDismiss()
			{
				WindowManager.LayoutParams lp = getWindow()
				.getAttributes();
				// Undoes the 0.3 dimming applied in onClick when the popup was shown.
				lp.alpha = 1.0f;
				getWindow().setAttributes(lp);
			}
		});
		// 设置选择文件夹的回调
		mListImageDirPopupWindow.setOnImageDirSelected(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all_pics_layout:
			if (mListImageDirPopupWindow == null)
			{
				return;
			}
			// 为了让动画与popupwindow齐头并进
			mListImageDirPopupWindow.setAnimationStyle(R.style.anim_popup_dir);
			mListImageDirPopupWindow.showAsDropDown(all_pics_layout, 0, 0);

			// 设置背景颜色变暗
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// The window stays dimmed until the popup's dismiss listener resets alpha to 1.0.
			lp.alpha = .3f;
			getWindow().setAttributes(lp);
			break;
		default:
			break;
		}
	}
	@Override
	public void selected(ImageFloder floder)
	{
		// Matches the synthetic entry by comparing its localized name, ignoring case, and shows
		// the full list sorted again.
		if(floder.getName().equalsIgnoreCase(this.getResources().getString(R.string.all_pictures)))
		{
			collectionsSort(mGridViewDataList);
			mAdapter = new SelectWatermarkPictureAdapter(this, mGridViewDataList,
					R.layout.grid_item);
			mGridView.setAdapter(mAdapter);
		}
		else
		{
			// Other folders are listed from their directory, so the grid shows that folder's files
			// sorted.
			List<File> folderFiles = getArrayListFromDirPath(floder.getDir());
			collectionsSort(folderFiles);
			mAdapter = new SelectWatermarkPictureAdapter(this, folderFiles,
					R.layout.grid_item);
			mGridView.setAdapter(mAdapter);
		}
		
		btnChooseDir.setText(floder.getName());
		// Dismissing also triggers the listener that restores the window's opacity.
		mListImageDirPopupWindow.dismiss();
	}

}
