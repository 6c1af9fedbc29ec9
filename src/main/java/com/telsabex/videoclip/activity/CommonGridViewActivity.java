package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.telsabex.videoclip.adapter.SelectWatermarkPictureAdapter;
import com.telsabex.videoclip.data.GetImageFolderSingleInstance;
import com.telsabex.videoclip.data.ImageFloder;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the picture grids: initView() sets the layout, then InitData() takes the device's
 * pictures (newest first) and their folders from the media scan.
 */
public class CommonGridViewActivity extends Activity implements View.OnClickListener {
	protected GridView mGridView;
	protected RelativeLayout myBackgroundLayout;
	protected List<File> mGridViewDataList = new ArrayList<File>();
	protected List<ImageFloder> mImageFloders = new ArrayList<ImageFloder>();
	protected SelectWatermarkPictureAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		InitData();
	}

	public void initView() {
	}

	/** Waits up to 3 s for a scan still running (it runs on its own thread). */
	protected void InitData() {
		GetImageFolderSingleInstance images = GetImageFolderSingleInstance.Instance(this);
		for (int i = 0; i < 100 && !GetImageFolderSingleInstance.getFinishFlag(); i++) {
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				break;
			}
		}
		mGridViewDataList = new ArrayList<File>(images.getImgListFile());
		mImageFloders = new ArrayList<ImageFloder>(images.getImageFolderArrayList());
	}

	/** Newest first. */
	public void collectionsSort(List<File> files) {
		GetImageFolderSingleInstance.Instance(this).collectionsSort(files);
	}

	/** The pictures (jpg, jpeg, png, gif) in the folder. */
	public List<File> getArrayListFromDirPath(String dirPath) {
		File[] files = new File(dirPath).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().matches(".*\\.(jpg|jpeg|png|gif)");
			}
		});
		return files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
	}

	@Override
	public void onClick(View v) {
	}
}
