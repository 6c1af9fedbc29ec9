/*
 * Scans the media store for JPEG and PNG images on a background thread and caches two results. One
 * is a list of folders, each with its image count and newest image; the other is a flat list of
 * every image in those folders, sorted newest first. The first Instance call stores the Context
 * and starts the scan. HasFinishScan turns true only after the current scan appends its results,
 * so callers poll getFinishFlag before reading the lists. flashInit swaps in fresh lists and
 * rescans. All state is static and shared.
 */
package com.telsabex.videoclip.data;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.telsabex.videoclip.utils.L;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 需要单例实现的，请在这处添加。
 *
 */
public class GetImageFolderSingleInstance {
	/**
	 * Set only by the first Instance call; later calls ignore their argument.
	 */
	private static Context mContext;
	/**
	 * volatile so a write from the scan thread is seen by threads polling getFinishFlag.
	 */
	private static volatile boolean HasFinishScan = false;

	private static GetImageFolderSingleInstance instance;

	public static GetImageFolderSingleInstance Instance(Context context) {
		if (instance == null) {
			instance = new GetImageFolderSingleInstance();
			mContext = context;
			instance.initImages(mContext);
		}
		return instance;
	}
	
	//=========================================变量开始=====================================================
	private static ArrayList<ImageFloder> mImageFolders = new ArrayList<ImageFloder>();// 图片文件夹列表
	private static List<File> mImgs = new ArrayList<File>();
	// =========================================方法开始=====================================================
	public static boolean getFinishFlag(){
		return HasFinishScan;
	}
	private void setFinishFlag(boolean flag){
		HasFinishScan = flag;
	}
	/**
	 * Returns the live list; the scan thread appends to it later, and after flashInit it is no
	 * longer the current list.
	 */
	public ArrayList<ImageFloder> getImageFolderArrayList() {
		return mImageFolders;
	}

	public synchronized List<File> getImgListFile() {
		return mImgs;
	}

	/**
	 * 刷新初始化列表
	 */
	public synchronized void flashInit() {
		// Replacing the lists instead of clearing them means a scan still running keeps writing
		// into the old lists it captured.
		mImageFolders = new ArrayList<ImageFloder>();
		mImgs = new ArrayList<File>();		
		HasFinishScan=false;
		this.initImages(mContext);
	}

	// 利用ContentProvider扫描手机中的图片，此方法在运行在子线程中，得到图片文件夹列表和按时间排序的图片列表
	private synchronized void initImages(final Context context) {
		L.l("=============go=begin==");
		// Without mounted storage no thread starts, so the finish flag stays false.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(context, "暂无外部存储。", Toast.LENGTH_SHORT).show();
			return;
		}
		// Captures the lists current at start so this scan's results land in them even if
		// flashInit swaps them meanwhile.
		final ArrayList<ImageFloder> folders = mImageFolders;
		final List<File> imgs = mImgs;
		new Thread(new Runnable() {
			public void run() {
				// 显示图片速度慢，使用新线程
				final ArrayList<ImageFloder> foundFolders = new ArrayList<ImageFloder>();
				final ArrayList<File> foundImages = new ArrayList<File>();
				Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				ContentResolver contentResolver = context.getContentResolver();
				// Rows are ordered by modification date, so folders are recorded in the order
				// their first matching image appears.
				Cursor cursor = contentResolver.query(imageUri, null, MediaStore.Images.Media.MIME_TYPE + "=? or "
						+ MediaStore.Images.Media.MIME_TYPE + "=?", new String[] { "image/jpeg", "image/png" },
						MediaStore.Images.Media.DATE_MODIFIED);
				Set<String> dirPaths = new HashSet<String>(); // 因为扫描图片是按照图片的路径扫描的，我们把所有的路径都存放在这里，好进行下一步的筛选图片文件夹的操作
				if (cursor != null) {
					while (cursor.moveToNext()) {
						// 获取图片的路径
						String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						// 获取该图片的父路径名
						File f = new File(path);
						// Skips media-store rows whose file no longer exists.
						if (!f.exists()) {
							continue;
						}
						File parentDir = new File(path).getParentFile();
						if (parentDir == null) {
							continue;
						}
						String dirPath = parentDir.getAbsolutePath();
						ImageFloder imageFloder = null;
						// 利用一个HashSet防止多次扫描同一个文件夹（不加这个判断，图片多起来还是相当恐怖的~~）
						if (dirPaths.contains(dirPath)) {
							continue;
						}
						// The folder listing also counts .gif files, though the query asked only
						// for JPEG and PNG. An unlistable folder (null) is not added to dirPaths,
						// so it is retried for each later image in it.
						final File[] folderFiles = getFilesFromDir(dirPath);
						if (folderFiles != null) {
							dirPaths.add(dirPath);
							// 初始化imageFloder
							imageFloder = new ImageFloder();
							imageFloder.setDir(dirPath);
							imageFloder.setFirstImagePath(lastFileModified(folderFiles));
							int picSize = folderFiles.length;
							imageFloder.setCount(picSize);
							// A folder can have zero matches when its images use a mixed-case
							// extension. For example, a.Jpg is returned by the query but rejected
							// by the name filter, so the folder is dropped.
							if (picSize > 0) {
								foundFolders.add(imageFloder);
							}
						}
					}
					cursor.close();
				}
				
				// Each kept folder is listed a second time to build the flat image list.
				for (int i = 0; i < foundFolders.size(); i++) {
					// 获取所有文件夹的图片
					List<File> folderImages = getArrayListFromDir(foundFolders.get(i).getDir());
					if (folderImages != null && folderImages.size() > 0) {
						foundImages.addAll(folderImages);
					}
				}
				if (foundImages != null) {
					GetImageFolderSingleInstance.this.collectionsSort(foundImages);
				}
				L.l("=============go=finish==");
				// A scan that a later flashInit replaced fills only its own lists and leaves the flag.
				folders.addAll(foundFolders);
				imgs.addAll(foundImages);
				// Only a scan whose lists are still the current ones marks the work finished.
				if (folders == mImageFolders) {
					setFinishFlag(true);//完成了读取！
				}
			}
		}).start();
	}

	//collection类对文件进行排序。(Timestamp)
	public synchronized void collectionsSort(List<File> fileList) {
		try {
			Collections.sort(fileList, new Comparator<File>() {
				public int compare(File file, File newFile) {
					if (file == null || newFile == null) {
						return -1;
					}
					if (file.lastModified() < newFile.lastModified()) {
						return 1;
					} else if (file.lastModified() == newFile.lastModified()) {
						return 0;
					} else {
						return -1;
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * File.listFiles returns null if the path is not a listable directory. The extension match
	 * accepts only all-lower or all-upper endings.
	 */
	private File[] getFilesFromDir(String dirPath) {
		File file = new File(dirPath);
		File[] fs = file.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				if (filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg")
						|| filename.endsWith(".gif") || filename.endsWith(".JPG") || filename.endsWith(".PNG")
						|| filename.endsWith(".JPEG") || filename.endsWith(".GIF")) {
					return true;
				}
				return false;
			}
		});
		return fs;
	}

	private List<File> getArrayListFromDir(String dirPath) {
		File file = new File(dirPath);
		if (file.exists()) {
			List<File> list = Arrays.asList(file.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					if (filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg")
							|| filename.endsWith(".gif") || filename.endsWith(".JPG") || filename.endsWith(".PNG")
							|| filename.endsWith(".JPEG") || filename.endsWith(".GIF")) {
						return true;
					}
					return false;
				}
			}));
			return list;
		} else {
			return null;
		}
	}

	/**
	 * Picks the largest lastModified; on a tie the earlier array entry wins. Returns null for an
	 * empty or null array.
	 */
	private String lastFileModified(File[] files) {
		if (files == null || files.length == 0) {
			return null;
		}
		File lastModifiedFile = files[0];
		for (int i = 1; i < files.length; i++) {
			if (lastModifiedFile.lastModified() < files[i].lastModified()) {
				lastModifiedFile = files[i];
			}
		}
		return lastModifiedFile.getAbsolutePath();
	}
}
