/*
 * ShowMainPager is a ViewPager with paging by touch turned off. Its inner adapter builds a home
 * page and a "me" page. The home page holds two two-column grids, videos and stickers. Their pages
 * are fetched ten at a time on worker threads, then added to the shared lists on
 * mVideoPictureHandler, which notifies the adapters. The "me" page shows login details and a grid
 * of local work files. A worker thread compares that folder with mGridViewDataList and posts to
 * mMeGridViewHandler, which rebuilds the grid, and deletion runs through MyImgsProcessTask. Camera
 * actions report back through mHandler. Call setMainListener before the home page is built, and
 * setActivity before sharing a video.
 */
package com.telsabex.videoclip.ui.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.moutian.manager.LoginUserManager;
import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.telsabex.douka.VideoPlayActivity;
import com.telsabex.douka.manager.DoushangFactoryManager;
import com.telsabex.douka.model.Stick;
import com.telsabex.douka.model.Video;
import com.telsabex.douka.view.PictureAdapter;
import com.telsabex.douka.view.VideoAdapter;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.BuyVipActivity;
import com.telsabex.videoclip.activity.CameraActivity;
import com.telsabex.videoclip.activity.DocumentDetailActivity;
import com.telsabex.videoclip.LoginUserActivity;
import com.telsabex.videoclip.activity.MainTabActivity;
import com.telsabex.videoclip.activity.PicturesPreviewActivity;
import com.telsabex.videoclip.activity.SettingActivity;
import com.telsabex.videoclip.adapter.FinishedMeAdapter;
import com.telsabex.videoclip.camera.view.AppQuitDialog;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.data.GetImageFolderSingleInstance;
import com.telsabex.videoclip.model.ADInfo;
import com.telsabex.videoclip.utils.CameraUtils;
import com.telsabex.videoclip.utils.FileUtils;
import com.telsabex.videoclip.utils.L;
import com.telsabex.videoclip.utils.MyConfig;
import com.telsabex.videoclip.utils.SharedPreferencesUtils;
import com.yanzhenjie.permission.AndPermission;

import gdut.bsx.share2.Share2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.wysaid.camera.CameraInstance;
import org.wysaid.myUtils.FileUtil;
import org.wysaid.myUtils.ImageUtil;
import org.wysaid.myUtils.MsgUtil;
import org.wysaid.nativePort.CGENativeLibrary;
import org.wysaid.view.CameraGLSurfaceView;
import org.wysaid.view.CameraRecordGLSurfaceView;

public class ShowMainPager  extends ViewPager implements  VideoAdapter.MyItemClickListener,VideoAdapter.MyItemLongClickListener
    ,PictureAdapter.MyStickItemClickListener ,PictureAdapter.MyStickItemLongClickListener,
    FinishedMeAdapter.SelectInterface {

	/**
	 * Text file that takeVideo writes the path of each recording it starts into. The path is built
	 * from FileUtil.getPath() when the class loads.
	 */
	public static  String lastVideoPathFileName = FileUtil.getPath() + "/lastVideoPath.txt";
    
	/**
	 * Ad page index cycled by mVipHandler. It is static, so every instance shares one counter.
	 */
	static int mVipPageIndex;
	/**
	 * Values of msg.what read by mHandlerTitleImage. With UPDATE_TITLE_IMG, msg.obj carries the
	 * avatar bitmap.
	 */
	private static int UPDATE_TITLE_IMG = 1;
	private static int UPDATE_TITLE_IMAGE_DEFAULT = 2;
	private static int UPDATE_WEIXIN_USER = 3;

	private ViewGroup group;
	/**
	 * Page indicator dots recolored by GuidePageChangeListener. Any selected position must be a
	 * valid index into this array.
	 */
	private ImageView[] imageViews;
	private ViewPager vipAdsViewPager;
	private List<ImageView> vipAdsViews = new ArrayList<ImageView>();
	private Handler mVipHandler;

	/**
	 * The page last chosen through setCurrentItem(int) or built by instantiateItem.
	 * initLoginMeView and mHandlerTitleImage touch the "me" views only while it equals IS_ME.
	 */
	private int currentIndex = 0;
	public static final String TAG = "MAIN_PAGER";
	public static final int VIEW_COUNT = 3;
	public static final int IS_HOME = 0;
	public static final int IS_ME = 1;
	private Context mMainContext;
	private Activity mActivity;
	private View homeView;

	/**
	 * One-based page numbers for the two fetches. Pull-to-refresh resets them to 1, and load-more
	 * raises them before requesting.
	 */
	private int currentVideoPage = 1;
	private int currentStickPage = 1;
	
	private Button switchBtn;
	private Button flashBtn; //闪光灯
	private TextView takePhotoButton; //拍照
	private TextView takeCameraButton; //拍视频
	private SeekBar mSeekBar;
	private TextView mRecordTextView;
	private ImageView mHaveVideoImageView;
	private ImageView mHaveVideoPlayIconImageView;
	private ImageView mSizeImageView;
	
	/**
	 * Filter config last picked in the filter menu. takePhoto passes it on so the saved picture
	 * gets the same effect. It stays null until a thumbnail is tapped.
	 */
	private String mCurrentConfig;

	/**
	 * Full output path of the current recording. shortFileName holds the bare name. takeVideo
	 * regenerates both on every call.
	 */
	private String recordFilename;
	private String shortFileName;
	
	//列表结果API
	private XRecyclerView videoRecycleView;
	private XRecyclerView stickRecycleView;
	private VideoAdapter mVideoAdapter;
	private PictureAdapter mStickAdapter;
	private ArrayList<Video> videosList = new ArrayList<Video>();
	private ArrayList<Stick> sticksList = new ArrayList<Stick>();
	/**
	 * Set by mVideoPictureHandler just before updateView runs: the list index where the newest
	 * page begins, and how many items that page had.
	 */
	private int positionStart;
	private int stickPositionStart;
	private int itemCount;
	private int stickItemCount;
	/**
	 * Becomes false once a page arrives with fewer than 10 items. Load-more then shows a toast
	 * instead of fetching.
	 */
	private boolean canLoadMoreVideos = true;
	private boolean canLoadMoreSticks = true;

	//List items and variables
	private final int MSG_UPDATE_VIEWPAGER = 101;
	private List<ADInfo> infos = new ArrayList<ADInfo>();
	private String[] imageUrls = {
			"https://cdn.example/uploads/dssyxj_vip_ads/ads1.jpg",
			"https://cdn.example/uploads/dssyxj_vip_ads/ads2.jpg",
			"https://cdn.example/uploads/dssyxj_vip_ads/ads3.jpg"};


	public static final String LOG_TAG = "wysaid";

	/**
	 * mHandler code that reads the camera's supported sizes. It is always sent with a delay,
	 * giving the camera time to open.
	 */
	private final int GET_CAMERA_SURPPORT_SIZE = 5;
	private final int HAVE_DEAL_PICTURE_SUCCESS =6;

	private CameraRecordGLSurfaceView mCameraView;
	private List<Camera.Size> pictureSizeList;
	private List<Camera.Size> previewSizeList;
	private ArrayList<String> pictureSizeStringList;
	private RelativeLayout mTopTitleLayout;

	/**
	 * Values of msg.what for mHandler. The record codes drive the elapsed-time label while
	 * recording.
	 */
	public static final int BEGIN_RECORD = 1;
	public static final int UPDATE_RECORD = 2;
	public static final int END_RECORD = 3;
	public static final int UPDATE_VIDEO_IMAGEVIEW = 4;
	/**
	 * These hold System.currentTimeMillis() values, so they are milliseconds. Their difference is
	 * what convertLongTimeToStr formats.
	 */
	public long current_start_time_sec = 0;
	public long current_end_time_sec = 0;
	/**
	 * Set by BEGIN_RECORD and cleared by END_RECORD. UPDATE_RECORD reschedules itself only while
	 * this is true, so clearing it ends the timer loop.
	 */
	private boolean isRecord= false;


	private int index =0;
	/**
	 * Filter strength from 0.0 to 1.0, driven by the seek bar. It defaults to full strength.
	 */
	private float intensity = 1;

	//本地录制视频用
	private GridView mGridView;
	private FinishedMeAdapter mAdapter;
	/**
	 * Work files shown on the "me" page. It is created empty each time that page is built.
	 * startLoadWorks refills it and MyImgsProcessTask removes from it, both off the UI thread.
	 */
	protected List<File> mGridViewDataList;
	//provide for button
	private Button meSettingButton;
	private CircleImageView userCircleImageView;
	public static final int OPEN_FINISH_ACTIVITY = 0;
	private RelativeLayout user_login_info_layout;
	private RelativeLayout now_works_layout;
	private RelativeLayout loginLayout;
	private TextView userNameTextView;
	private TextView userNickNameTextView;
	private TextView userVipTimeTextView;
	private ImageView userVipImageView;
	private ImageView userTitleImageView;
	private ImageButton open_camera;
	private ProgressDialog pdialog;
	/**
	 * Selection reused by delete, share and preview. Each action clears it and puts in exactly one
	 * file.
	 */
	private List<File> mSelectedList = new ArrayList<File>();
	/**
	 * The open save-path dialog. It is kept in a field so the cancel listener can dismiss it and
	 * reset it to null.
	 */
	private Dialog dialog = null;
	private Bitmap userTitleImage = null;
	private final int GET_VIDEOS_BEGIN = 100;
	/**
	 * Values of msg.what for mVideoPictureHandler. arg1 carries the fetch's typeFlag, and obj
	 * carries the parsed page list.
	 */
	private final int GET_VIDEOS_SUCCESS = 101;
	private final int GET_STICKS_SUCCESS = 102;

	@SuppressLint("HandlerLeak")
	private Handler mMeGridViewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) { // 删除完成
				// The list was already trimmed on the background thread. Here the same list object
				// is handed to the adapter again, the progress dialog is closed, and the
				// empty-note visibility is updated.
				mAdapter.setData(mGridViewDataList);
				mAdapter.notifyDataSetChanged();
				pdialog.dismiss();
				GetImageFolderSingleInstance.Instance(mMainContext).flashInit();
				Toast.makeText(mMainContext, getResources().getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
				updateGridViewAndNote();
			} else if (msg.what == 0) { // 作品列表已重新加载
				// Rebuilds the grid adapter from scratch, so the new contents are also re-sorted
				// newest first.
				initMyData();
			}
		}
	};

    private MainTabActivity.MainListener myMainListener;

	public  Button hot_source_button  ; //热门视频
	private TextView video_text_view;
	private TextView picture_text_view;
	public  Button take_photo_button ; //拍照视频
	public  Button tech_button ; //技术支持
	public RelativeLayout quick_clip_layout;
	public LinearLayout water_video_layout;
	public LinearLayout repaint_video_layout;
	public LinearLayout water_picture_layout;
	public LinearLayout repaint_picture_layout;
	private RelativeLayout source_video_layout;
	private RelativeLayout source_picture_layout;

	/**
	 * getLayoutFromHome binds this listener when it builds the home page. A later call does not
	 * reach buttons that already exist.
	 */
	public  void setMainListener(MainTabActivity.MainListener mainListener){
        myMainListener = mainListener;
    }

	/**
	 * Needs mGridView, so it is only valid after the "me" page has been built. It registers this
	 * pager as the adapter's SelectInterface, so delete, share, preview and long-press come back
	 * here.
	 */
	private void initMyData() {
		collectionsSort(mGridViewDataList);
		mAdapter = new FinishedMeAdapter(mMainContext, mGridViewDataList, R.layout.grid_me_item);
		mAdapter.setSelectInterface(this);
		mGridView.setAdapter(mAdapter);
		updateGridViewAndNote();
	}

	/**
	 * Sorts in place, newest first, by lastModified. The comparator returns 1 when the first file
	 * is older, which moves it later. For example, files modified at 100 and 200 end up with the
	 * 200 one first.
	 */
	public void collectionsSort(List<File> files) {
		Collections.sort(files, new Comparator<File>() {

			public int compare(File file, File newFile) {
				if (file.lastModified() < newFile.lastModified()) {
					return 1;
				} else if (file.lastModified() == newFile.lastModified()) {
					return 0;
				} else {
					return -1;
				}
			}
		});
	}

	public void setActivity(Activity mActivity){
		this.mActivity = mActivity;
	}
	/**
	 * A null list is treated like an empty one. The grid is hidden and the "no works" note is
	 * shown instead.
	 */
	private void updateGridViewAndNote(){
		if (mGridViewDataList != null) {
			if (mGridViewDataList.size() == 0) {
				mGridView.setVisibility(View.INVISIBLE);
				now_works_layout.setVisibility(View.VISIBLE);
			} else {
				mGridView.setVisibility(View.VISIBLE);
				now_works_layout.setVisibility(View.INVISIBLE);
			}
		} else {
			mGridView.setVisibility(View.INVISIBLE);
			now_works_layout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void deleteItem(File file) {
		mSelectedList.clear();
		mSelectedList.add(file);
		new MyImgsProcessTask(mMainContext).execute(mSelectedList);
	}

	/**
	 * Adds up kind flags: 2 if any file ends in ".mp4", 1 if any other file is present. So 1 means
	 * images only, 2 means videos only, 3 means mixed and 0 means empty. For example, [a.jpg,
	 * b.mp4] gives 3.
	 */
	private int getShareTag(List<File> imgsList) {
		int videoShareTag = 0;
		int imgShareTag = 0;
		for (int j = 0; j < imgsList.size(); j++) {
			if ((imgsList.get(j)).getAbsolutePath().endsWith(".mp4")) {
				videoShareTag = 2;
			} else {
				imgShareTag = 1;
			}
		}
		return videoShareTag + imgShareTag;
	}

	@Override
	public void shareItem(File file) {
		mSelectedList.clear();
		mSelectedList.add(file);
		// With exactly one file in the list the tag is 1 or 2. The toast branch would need 0 or 3.
		int result = getShareTag(mSelectedList);
		if (result == 1) {
			originalShareImage(mMainContext, mSelectedList);
		} else if (result == 2) {
			shareVideoToThirdPart(mSelectedList);
		} else {
			Toast.makeText(mMainContext,
					getResources().getString(R.string.sorry_to_share_picandvideo), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Looks up the MediaStore video row whose DATA column equals the absolute path. If found, it
	 * appends that row's id to the video media base URI. If not found but the file exists, it
	 * inserts a new row and returns the URI of the insert. If the file is missing, it returns
	 * null.
	 */
	public static Uri getVideoContentUri(Context context, File videoFile) {
		String filePath = videoFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Video.Media._ID }, MediaStore.Video.Media.DATA + "=? ",
				new String[] { filePath }, null);

		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			Uri baseUri = Uri.parse("content://media/external/video/media");
			return Uri.withAppendedPath(baseUri, "" + id);
		} else {
			if (videoFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Video.Media.DATA, filePath);
				return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		}
	}

	/**
	 * Shares only the first file, and an empty list does nothing. The share builder uses
	 * mActivity, so setActivity must have been called first.
	 */
	public void shareVideoToThirdPart(List<File> selectedList) {
		if (selectedList.size() == 0) {
			return;
		}
		Share2.Builder builder = new Share2.Builder(mActivity)
				.setContentType("video/*")
				.setShareFileUri(getVideoContentUri(mMainContext, selectedList.get(0)))
				.setTitle("分享视频");
		builder.build().shareBySystem();
	}

	public static Uri getImageContentUri(Context context, File imageFile) {
		String filePath = imageFile.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath }, null);

		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			Uri baseUri = Uri.parse("content://media/external/images/media");
			return Uri.withAppendedPath(baseUri, "" + id);
		} else {
			if (imageFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			} else {
				return null;
			}
		}
	}

	/**
	 * From API 24 on, file URIs may not be handed to other apps, so content URIs are resolved
	 * through MediaStore. Older versions send plain file URIs. All URIs go in one
	 * ACTION_SEND_MULTIPLE intent with read and write grants.
	 */
	public static void originalShareImage(Context mContext, List<File> imageFiles) {
		Intent intent = new Intent();
		ArrayList<Uri> imageUriList = new ArrayList<Uri>();
		if (Build.VERSION.SDK_INT >= 24) {
			for (File imageFile : imageFiles) {
				imageUriList.add(getImageContentUri(mContext, imageFile));
			}
		} else {
			for (File imageFile : imageFiles) {
				imageUriList.add(Uri.fromFile(imageFile));
			}
		}
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUriList);
		mContext.startActivity(Intent.createChooser(intent, "快去分享"));
	}

	@Override
	public void selectItem(File file) {
		mSelectedList.clear();
		mSelectedList.add(file);
		Intent intent = new Intent(mMainContext, PicturesPreviewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("SELECT_LIST",getArrayListFromList(mSelectedList));
		intent.putExtra("VALUE", bundle);
		mMainContext.startActivity(intent);
	}

	private ArrayList<String> getArrayListFromList(List<File> selectList) {
		ArrayList<String> list = new ArrayList<>();
		for (int i = 0; i < selectList.size(); i++) {
			String path = selectList.get(i).getAbsolutePath();
			list.add(path);
		}
		return list;
	}

	@Override
	public void onLongClickItem(File file) {
		showDialog(file);
	}
	/**
	 * The dialog only shows the file's absolute path and has no action besides cancel.
	 */
	protected void showDialog(File file) {
		AppQuitDialog.Builder builder = new AppQuitDialog.Builder(mMainContext);
		builder.setTitle(getResources().getString(R.string.save_path));
		builder.setMessage(file.getAbsolutePath());
		builder.setBackButton(getResources().getString(R.string.api_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				dialog.dismiss();
				dialog = null;
			}
		});
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * The constructor sets the progress dialog's max to mSelectedList's size at that moment, so
	 * the list must be filled before the task is created, as deleteItem does.
	 */
	class MyImgsProcessTask extends AsyncTask<List, Integer, Boolean> {
		Context mContext;

		public MyImgsProcessTask(Context context) {
			this.mContext = context;
			pdialog = new ProgressDialog(mContext);
			pdialog.setTitle(mContext.getString(R.string.str_processing));
			pdialog.setProgress(0);
			pdialog.setMax(mSelectedList.size());
			pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (pdialog != null && !pdialog.isShowing()) {
				pdialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(List... lists) {
			// Only the first list passed to execute is processed.
			List<File> files =lists[0];
			if (files.size() > 0) {
				deleteImgsByThread(files);
			}
			return null;
		}

		/**
		 * Runs on the background thread. Each file is deleted if it exists, along with its
		 * preview, and is removed from mGridViewDataList even if it was already gone. Progress is
		 * i*100/size, so two files publish 0 and then 50. The final message lets the UI thread
		 * refresh.
		 */
		public void deleteImgsByThread(List<File> selectList) {
			for (int i = 0; i < selectList.size(); i++) {
				File file = selectList.get(i);
				if (file.exists()) {
					file.delete();
					deletePreViewImage(file.getName());
				}
				mGridViewDataList.remove(selectList.get(i));
				publishProgress((int) (i * 100.0
						/ selectList.size()));
			}

			mMeGridViewHandler.sendEmptyMessage(1);
		}

		/**
		 * The preview is named after the file up to its first dot and has no extension; it sits in
		 * VideoPath. For example, "clip.mp4" maps to VideoPath/clip. The name must contain a dot.
		 */
		private void deletePreViewImage(String filename){
			String name = filename.substring(0,filename.indexOf("."));
			String path = AllConstanceData.VideoPath + File.separator + name;
			File file =new File(path);
			if (file.exists()) {
				file.delete();
			}
		}
	}


	/**
	 * Registered with CGENativeLibrary in the constructor. The native filter code calls loadImage
	 * to read an asset by name, and a missing asset returns null. loadImageOK recycles the bitmap
	 * afterwards, so it must not be kept anywhere.
	 */
	public CGENativeLibrary.LoadImageCallback loadImageCallback = new CGENativeLibrary.LoadImageCallback() {
		@Override
		public Bitmap loadImage(String name, Object arg) {
			Log.i(LOG_TAG, "Loading file: " + name);
			AssetManager am = mMainContext.getAssets();
			InputStream is;
			try {
				is = am.open(name);
			} catch (IOException e) {
				Log.e(LOG_TAG, "Can not open file " + name);
				return null;
			}

			return BitmapFactory.decodeStream(is);
		}

		@Override
		public void loadImageOK(Bitmap bmp, Object arg) {
			Log.i(LOG_TAG, "Loading bitmap over, you can choose to recycle or cache");
			bmp.recycle();
		}
	};

	//生成界面效果
	public ShowMainPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mMainContext = context;

		// The call is made on the library class itself, so it sets the library's image loader for
		// filters that reference assets.
		CGENativeLibrary.setLoadImageCallback(loadImageCallback, null);
	}

	/**
	 * Requires mVideoAdapter, so it is only valid after the home page has been built.
	 */
	public void updateVideoAllView(){
		if(videosList != null) {

			mVideoAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Notifies only the range added by the last fetch: positionStart is where the new items begin,
	 * and itemCount is how many arrived. A first page (start 0) replaces the whole list.
	 */
	public void updateView(){
	    L.l("====update==size:" + videosList.size());
		if(videosList != null) {
			mVideoAdapter.setVideoData(videosList);
			if(positionStart == 0)
				mVideoAdapter.notifyDataSetChanged();
			else
				mVideoAdapter.notifyItemRangeInserted(positionStart, itemCount);
			videoRecycleView.loadMoreComplete();
		}
	}

	public void updateStickAllView(){

		mStickAdapter.notifyDataSetChanged();
	}

	/**
	 * Same logic as updateView, using the sticker list, its own range fields and its own recycler.
	 */
	public void updateStickView(){
		if(sticksList != null) {
			mStickAdapter.setStickData(sticksList);
			if(stickPositionStart == 0)
				mStickAdapter.notifyDataSetChanged();
			else
				mStickAdapter.notifyItemRangeInserted(stickPositionStart, stickItemCount);
			stickRecycleView.loadMoreComplete();
		}
	}

	@Override
	public void onItemClick(View view ,int position, ArrayList<Video> arrayList) {

		Intent intent = new Intent(mMainContext, VideoPlayActivity.class);
		intent.putExtra("video_url", videosList.get(position - 1));
		mMainContext.startActivity(intent);
	}

	@Override
	public void onItemLongClick(View view,int position ,ArrayList<Video> arrayList) {

		Intent intent = new Intent(mMainContext, VideoPlayActivity.class);
		intent.putExtra("video_url", videosList.get(position - 1));
		mMainContext.startActivity(intent);
	}

	@Override
	public void onItemStickClick(View view ,int position, ArrayList<Stick> mSticksList) {
		ArrayList<String> paths = new ArrayList<String>();

		Intent intent = new Intent(mMainContext, PicturesPreviewActivity.class);
		paths.add(sticksList.get(position - 1).getRealImgUrl());
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("SELECT_LIST", paths);
		bundle.putBoolean("SOURCE",true);
		intent.putExtra("VALUE", bundle);
		mMainContext.startActivity(intent);
	}

	@Override
	public void onItemStickLongClick(View view ,int position , ArrayList<Stick> mSticksList) {

		ArrayList<String> paths = new ArrayList<String>();
		Intent intent = new Intent(mMainContext, PicturesPreviewActivity.class);
		paths.add(sticksList.get(position - 1).getRealImgUrl());
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("SELECT_LIST", paths);
		bundle.putBoolean("SOURCE",true);
		intent.putExtra("VALUE", bundle);
		mMainContext.startActivity(intent);
	}

	/**
	 * Builds pages when the pager asks for them. The constructor keeps only the context and does
	 * not store the items list.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		private Context mContext;
		private PopupWindow settingPopupWindow;
		/**
		 * Each filter thumbnail's tag is its index as a string, and it selects an entry of
		 * effectConfigs. Setting the bar to 100 fires onProgressChanged if the bar was elsewhere,
		 * which restores intensity to 1.0.
		 */
		private View.OnClickListener mFilterSwitchListener = new View.OnClickListener() {
			public void onClick(View v) {
				String tag = (String) v.getTag();
				index = Integer.parseInt(tag);
				mCameraView.setFilterWithConfig(CameraUtils.effectConfigs[index]);
				mCurrentConfig =  CameraUtils.effectConfigs[index];
				mSeekBar.setProgress(100);
			}
		};
		public ViewPagerAdapter(Context context, List<String> items) {
			mContext = context;
		}

		class GuidePageChangeListener implements OnPageChangeListener {

			public void onPageScrollStateChanged(int state) {
			}

			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			/**
			 * Paints the selected dot focused and every other dot unfocused.
			 */
			public void onPageSelected(int position) {
				for (int i = 0; i < imageViews.length; i++) {
					imageViews[position].setBackgroundResource(R.drawable.page_indicator_focused);

					if (position != i) {
						imageViews[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
					}
				}
			}
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			if (position == IS_HOME ) {
				currentIndex = position;
				if (videosList.size()==0) {
					homeView = getLayoutFromHome(container, position);
				} else {
					container.addView(homeView);
				}
				return homeView;
			} else if (position == IS_ME) {
				currentIndex = position;
				return getLayoutFromMe(container, position);
			}
			return null;
		}

		/**
		 * Any previous popup is dismissed and dropped first, so at most one is open. The
		 * transparent background together with focusable lets a touch outside or the back key
		 * close it.
		 */
		private void showSettingPopupWindow(List<String> pictureSizeStringList){
			if (settingPopupWindow != null) {
				if (settingPopupWindow.isShowing()) {
					settingPopupWindow.dismiss();
				}
				settingPopupWindow = null;
			}

			View rootPopView = LayoutInflater.from(mMainContext).inflate(R.layout.layout_camera_popupwindow, null);

			rootPopView.setBackgroundColor(Color.parseColor("#ffa2a2"));
			settingPopupWindow = new PopupWindow(findViewById(R.id.take_photo_relativelayout), 500, 500);
			settingPopupWindow.setContentView(rootPopView);

			ListView sizeListView = (ListView) rootPopView.findViewById(R.id.picture_size_settings);
			sizeListView.setAdapter(new ArrayAdapter<String>(mMainContext, android.R.layout.simple_list_item_1, pictureSizeStringList));
			sizeListView.setOnItemClickListener(pictureSizeClickListener);

			ColorDrawable dw = new ColorDrawable(0);
			settingPopupWindow.setBackgroundDrawable(dw);
			settingPopupWindow.setFocusable(true);
			settingPopupWindow.showAsDropDown(mTopTitleLayout);
		}

		/**
		 * The position indexes pictureSizeStringList and pictureSizeList in parallel. Both are
		 * read together in GET_CAMERA_SURPPORT_SIZE, and the index must match in both. A preview
		 * size that suits the chosen picture size is computed, both sizes are applied, and the
		 * camera is resumed.
		 */
		private ListView.OnItemClickListener pictureSizeClickListener = new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Toast.makeText(mMainContext, "选择了" + pictureSizeStringList.get(position), Toast.LENGTH_SHORT).show();
				Camera.Size previewSize = CameraInstance.getInstance().calculatePerfectSizeForPreview(pictureSizeList.get(position), previewSizeList);
				mCameraView.presetRecordingSize(pictureSizeList.get(position), previewSize);
				mCameraView.switchCameraSizeSize(pictureSizeList.get(position), previewSize);
				mCameraView.onResume();
				if (settingPopupWindow != null) {
					settingPopupWindow.dismiss();
					settingPopupWindow = null;
				}
			}
		};

		/**
		 * Views are looked up through the pager's own findViewById after root is added, so ids are
		 * resolved anywhere in the pager's hierarchy.
		 */
		private View getLayoutFromCamera(ViewGroup container, int position) {
			View root = View.inflate(mContext, R.layout.tab_camera, null);
			container.addView(root);
			//设置尺寸按钮
			mHaveVideoImageView = (ImageView) findViewById(R.id.have_video_imageview);
			mHaveVideoPlayIconImageView = (ImageView) findViewById(R.id.play_icon);

			mCameraView = (CameraRecordGLSurfaceView) findViewById(R.id.myGLSurfaceView);
			mTopTitleLayout = (RelativeLayout) findViewById(R.id.top_record_video_layout);
			mSizeImageView = (ImageView) findViewById(R.id.size_size);

			mRecordTextView = (TextView) findViewById(R.id.record_time);
			mSeekBar = (SeekBar) findViewById(R.id.seekBar);
			takePhotoButton = (TextView) findViewById(R.id.take_photo_bt); //拍照
			takeCameraButton = (TextView) findViewById(R.id.take_video_bt); //拍视频

			takePhotoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Stores -1 for photo mode and 1 for video mode, then highlights the chosen
					// label in white.
					MyConfig.setIsCameraPicture(mContext, -1);
					takePhotoButton.setTextColor(Color.parseColor("#ffffff"));
					takeCameraButton.setTextColor(Color.parseColor("#fb7c91"));
				}
			});

			takeCameraButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					MyConfig.setIsCameraPicture(mContext, 1);
					takeCameraButton.setTextColor(Color.parseColor("#ffffff"));
					takePhotoButton.setTextColor(Color.parseColor("#fb7c91"));
				}
			});
			mSizeImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
				    // The size list is filled one second after this page is built, or three
				    // seconds after a camera switch. An empty list shows a wait message instead.
				    if(pictureSizeStringList.size() >0){
						showSettingPopupWindow(pictureSizeStringList);
				    }else{
						Toast.makeText(mContext, "稍等，相机没有初始化完成.",Toast.LENGTH_SHORT).show();
				    }
				}
			});

			mCameraView.presetCameraForward(true);

			// As a media overlay, the surface sits above other surfaces but below the window, so
			// the buttons drawn over it stay visible.
			mCameraView.setZOrderOnTop(false);
			mCameraView.setZOrderMediaOverlay(true);
			mCameraView.setOnCreateCallback(new CameraGLSurfaceView.OnCreateCallback() {
				@Override
				public void createOver(boolean success) {
					if(success){
						Log.i(LOG_TAG, "view create OK");
					}else{
						Log.e(LOG_TAG, "view create failed!");
					}
				}
			});

			// Shows the last cover saved by takeVideo. A path that no longer decodes gives null,
			// which hides the play icon.
			String videoPath = SharedPreferencesUtils.getDefaultCurrentCameraVideoPath(mContext);
			if(videoPath != null){
			    Bitmap videoBmp = BitmapFactory.decodeFile(videoPath);
			    if(videoBmp != null){
					mHaveVideoImageView.setImageBitmap(videoBmp);
					mHaveVideoPlayIconImageView.setVisibility(VISIBLE);
				}else{
				    mHaveVideoPlayIconImageView.setVisibility(GONE);
				}
			}else{
				mHaveVideoPlayIconImageView.setVisibility(GONE);
			}
			LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menuLinearLayout);
			// Seven thumbnails per screen width, minus 3 px, using integer division. For example,
			// 1080 px gives 154 - 3 = 151 px, plus a 2 px margin on each side.
			int width = MyConfig.getScreenWidth(mContext) / 7 - 3;
			// One thumbnail per effectBackground entry, tagged with its index. effectConfigs must
			// be at least as long as effectBackground.
			for (int i = 0; i != CameraUtils.effectBackground.length; i++) {
				RelativeLayout layout = new RelativeLayout(mContext);
				CircleImageView imageView = new CircleImageView(mContext);
				imageView.setOnClickListener(mFilterSwitchListener);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(width, width);
				param.setMargins(2, 2, 2, 2);
				imageView.setTag(i+"");
				imageView.setLayoutParams(param);
				imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), CameraUtils.effectBackground[i]));
				layout.addView(imageView);
				menuLayout.addView(layout);
			}
			// 调整特效
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Maps the bar to a strength, assuming the bar's max is 100. For example,
					// progress 50 gives 0.5.
					intensity = progress/100.0f;
					mCameraView.setFilterIntensity(intensity);
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			// 切换摄像头
			switchBtn = (Button) findViewById(R.id.camera_video_switch);
			switchBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The flash button is shown only for the back camera.
					mCameraView.switchCamera();
					if(mCameraView.isCameraBackForward()){ //是后置摄像头
						flashBtn.setVisibility(VISIBLE);
					}else{
						flashBtn.setVisibility(INVISIBLE);
					}

					// After three seconds, the supported sizes are reloaded for the camera just
					// switched to.
					mHandler.sendEmptyMessageDelayed(GET_CAMERA_SURPPORT_SIZE, 3000);
				}
			});
			// 闪光灯
			flashBtn = (Button) findViewById(R.id.camera_video_flash);
			flashBtn.setOnClickListener(new OnClickListener() {
				// Each tap applies the mode at flashIndex and then advances it modulo 4. So taps
				// go auto, on, off, torch, then auto again, and the icon shows the mode just
				// applied.
				String[] flashModes ={Camera.Parameters.FLASH_MODE_AUTO //自动
					                 ,Camera.Parameters.FLASH_MODE_ON   //开
					                 ,Camera.Parameters.FLASH_MODE_OFF  //关
					                 ,Camera.Parameters.FLASH_MODE_TORCH}; //常亮
				int[] flashPics = {R.drawable.ic_camera_top_bar_flash_auto_click
						,R.drawable.ic_camera_top_bar_flash_on_click
						,R.drawable.ic_camera_top_bar_flash_off_click
						,R.drawable.ic_camera_top_bar_flash_torch_click};
				int flashIndex =0;
				@Override
				public void onClick(View view) {
					mCameraView.setFlashLightMode(flashModes[flashIndex]);
					flashBtn.setBackgroundResource(flashPics[flashIndex]);
					flashIndex++;
					flashIndex %=flashModes.length;
				}
			});

			// 对焦
			mCameraView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
						Log.i(LOG_TAG, String.format("Tap to focus: %g, %g", event.getX(), event.getY()));
						// Focus points are normalized to 0..1 of the view size. For example, a tap
						// at (540, 960) on a 1080x1920 view gives (0.5, 0.5). If focusing fails,
						// the camera falls back to continuous video focus.
						final float focusX = event.getX() / mCameraView.getWidth();
						final float focusY = event.getY() / mCameraView.getHeight();
						mCameraView.focusAtPoint(focusX, focusY, new Camera.AutoFocusCallback() {
							@Override
							public void onAutoFocus(boolean success, Camera camera) {
								if (success) {
									Log.e(LOG_TAG, String.format("Focus OK, pos: %g, %g", focusX, focusY));
								} else {
									Log.e(LOG_TAG, String.format("Focus failed, pos: %g, %g", focusX, focusY));
									mCameraView.cameraInstance().setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
								}
							}
						});
					}
					// Returning true consumes every touch on the camera view.
					return true;
				}
			});
			if(mCameraView.isCameraBackForward()){ //是后置摄像头
				flashBtn.setVisibility(VISIBLE);
			}else{
				flashBtn.setVisibility(GONE);
			}

			mHandler.sendEmptyMessageDelayed(GET_CAMERA_SURPPORT_SIZE,1000);
			return root;
		}

		private void initialize(View v) {
		}

		/**
		 * Wires the home buttons to myMainListener and makes the two tabs swap which grid is
		 * visible. It also sets up both two-column recyclers on the shared lists and starts
		 * fetching page one of each.
		 */
		private View getLayoutFromHome(ViewGroup container, int position) {
			View root = View.inflate(mContext, R.layout.tab_home, null);
			container.addView(root);
			// 热门
			source_video_layout = (RelativeLayout) root.findViewById(R.id.video_source_layout);
			source_picture_layout = (RelativeLayout) root.findViewById(R.id.picture_source_layout);

			video_text_view  = (TextView)root.findViewById(R.id.video_text_view) ;
			picture_text_view  = (TextView)root.findViewById(R.id.picture_text_view) ;

			//其他
			hot_source_button = (Button) root.findViewById(R.id.hot_source_button);
			take_photo_button = (Button) root.findViewById(R.id.take_photo_button);
			tech_button = (Button) root.findViewById(R.id.tech_button);

			//快速剪辑
			quick_clip_layout = (RelativeLayout) root.findViewById(R.id.quick_function_layout);
			water_video_layout = (LinearLayout) root.findViewById(R.id.water_video_layout);
			repaint_video_layout = (LinearLayout) root.findViewById(R.id.repaint_video_layout);
			water_picture_layout = (LinearLayout) root.findViewById(R.id.water_picture_layout);
			repaint_picture_layout = (LinearLayout) root.findViewById(R.id.repaint_picture_layout);

			//添加热门视频点击
			hot_source_button.setOnClickListener(myMainListener);
			take_photo_button.setOnClickListener(myMainListener);
			tech_button.setOnClickListener(myMainListener);
			water_video_layout.setOnClickListener(myMainListener);
			repaint_video_layout.setOnClickListener(myMainListener);
			water_picture_layout.setOnClickListener(myMainListener);
			repaint_picture_layout.setOnClickListener(myMainListener);
			quick_clip_layout.setOnClickListener(myMainListener);

			source_video_layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					videoRecycleView.setVisibility(View.VISIBLE);
					stickRecycleView.setVisibility(View.INVISIBLE);
					video_text_view.setBackgroundColor(Color.parseColor("#ff3371"));
					picture_text_view.setBackgroundColor(Color.parseColor("#888888"));
				}
			});

			source_picture_layout.setOnClickListener(new OnClickListener() { //贴纸
				@Override
				public void onClick(View view) {
					videoRecycleView.setVisibility(View.INVISIBLE);
					stickRecycleView.setVisibility(View.VISIBLE);
					video_text_view.setBackgroundColor(Color.parseColor("#888888"));
					picture_text_view.setBackgroundColor(Color.parseColor("#ff3371"));
				}
			});

			videoRecycleView = (XRecyclerView) root.findViewById(R.id.video_list);
			GridLayoutManager mLayoutManager = new GridLayoutManager(mMainContext,2){
				@Override
				public boolean canScrollVertically() {
					return true;
				}
			};
			videoRecycleView.setLayoutManager(mLayoutManager);
			videoRecycleView.setRefreshProgressStyle(22);
			videoRecycleView.setArrowImageView(R.drawable.down_time_layout);
			videoRecycleView.setRefreshProgressStyle(22);
			videoRecycleView.setLoadingMoreProgressStyle(7);
			// Both adapters wrap the same list objects that the fetches append to on the UI
			// thread. updateView and updateStickView only need to notify them.
			mVideoAdapter = new VideoAdapter(videosList);
			mVideoAdapter.setOnItemClickListener(ShowMainPager.this);
			mVideoAdapter.setOnItemLongClickListener(ShowMainPager.this);
			videoRecycleView.setAdapter(mVideoAdapter);

			videoRecycleView.setLoadingListener(new XRecyclerView.LoadingListener() {

				@Override
				public void onRefresh() {
					// typeFlag 0 makes the handler clear the list before adding. refreshComplete
					// is called as soon as the thread starts, not when data arrives.
					currentVideoPage = 1;
					startLoadData(currentVideoPage,0);
					videoRecycleView.refreshComplete();
				}

				@Override
				public void onLoadMore() {
					// The page number is raised before the request. typeFlag 1 makes the handler
					// append after the existing items.
					if(canLoadMoreVideos) {
						currentVideoPage ++ ;
						startLoadData(currentVideoPage,1);
						videoRecycleView.loadMoreComplete();
					}else{
						Toast.makeText(mMainContext,"已没有更多了",Toast.LENGTH_SHORT).show();
						videoRecycleView.loadMoreComplete();
					}
				}
			});


			stickRecycleView = (XRecyclerView) root.findViewById(R.id.picture_list);
			GridLayoutManager stickManager = new GridLayoutManager(mMainContext,2){
				@Override
				public boolean canScrollVertically() {
					return true;
				}
			};
			stickRecycleView.setLayoutManager(stickManager);
			stickRecycleView.setRefreshProgressStyle(22);
			stickRecycleView.setArrowImageView(R.drawable.down_time_layout);
			stickRecycleView.setRefreshProgressStyle(22);
			stickRecycleView.setLoadingMoreProgressStyle(7);
			mStickAdapter = new PictureAdapter(sticksList);
			mStickAdapter.setOnItemClickListener(ShowMainPager.this);
			mStickAdapter.setOnItemLongClickListener(ShowMainPager.this);
			stickRecycleView.setAdapter(mStickAdapter);

			stickRecycleView.setLoadingListener(new XRecyclerView.LoadingListener() {

				@Override
				public void onRefresh() {
					currentStickPage = 1;
					startLoadStickData(currentStickPage,0);
					stickRecycleView.refreshComplete();
				}

				@Override
				public void onLoadMore() {
					if(canLoadMoreSticks) {
						currentStickPage ++ ;
						startLoadStickData(currentStickPage,1);
						stickRecycleView.loadMoreComplete();
					}else{
						Toast.makeText(mMainContext,"已没有更多了",Toast.LENGTH_SHORT).show();
						stickRecycleView.loadMoreComplete();
					}
				}
			});
			// Sets up the global ImageLoader each time this page is built.
			configImageLoader();
			initialize(root);

			videoRecycleView.setVisibility(VISIBLE);
			stickRecycleView.setVisibility(INVISIBLE);
			startLoadData(currentVideoPage,0);
			startLoadStickData(currentStickPage,0);

			return root;
		}
		/**
		 * Fetches one sticker page of 10 on a worker thread. A null response or a failed parse
		 * leaves the list untouched and posts nothing.
		 */
		private void startLoadStickData(final int current_page,final int typeFlag){
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Requests 10 items per page, matching the "fewer than 10" end test in
					// mVideoPictureHandler.
					String result = DoushangFactoryManager.getPicturesPageFromSource(current_page,10,82);
					L.l("==picture=result:" + result);
					if(result != null){
						ArrayList<Stick> otherSticksList = DoushangFactoryManager.parserStickList(result);
						if(otherSticksList != null){

							// The page is added to the list on the handler's thread, as the videos are.
							mVideoPictureHandler.obtainMessage(GET_STICKS_SUCCESS, typeFlag, 0, otherSticksList).sendToTarget();
						}
					}

				}
			}).start();
		}
		private void startLoadData(final int current_page ,final int typeFlag){
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Requests 10 videos per page. The request runs on this thread, and only the
					// parsed list crosses to the handler.
					String result = DoushangFactoryManager.getVideosPageFromSource(current_page,10,1);
					L.l("===result:" + result);
					if(result != null){
						ArrayList<Video> otherVideosList = DoushangFactoryManager.parserVideoList(result);
						if(otherVideosList != null){

							// The list is shared with the adapter, so a page is added on the handler's
							// thread, where the adapter hears of it at once, and never by two fetches together.
							mVideoPictureHandler.obtainMessage(GET_VIDEOS_SUCCESS, typeFlag, 0, otherVideosList).sendToTarget();
						}
					}

				}
			}).start();
		}

		/**
		 * Stub, empty and error drawables, with memory and disk caching. The loader also runs at
		 * lower thread priority, keeps one size per image in memory and names disk files by MD5.
		 * LIFO order means the most recently requested images load first.
		 */
		private void configImageLoader() {
			DisplayImageOptions options = new DisplayImageOptions.Builder().showStubImage(R.drawable.icon_stub) // 设置图片下载期间显示的图片
					.showImageForEmptyUri(R.drawable.icon_empty) // 设置图片Uri为空或是错误的时候显示的图片
					.showImageOnFail(R.drawable.icon_error) // 设置图片加载或解码过程中发生错误显示的图片
					.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
					.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
					.build(); // 创建配置过得DisplayImageOption对象
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mMainContext)
					.defaultDisplayImageOptions(options)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory()
					.discCacheFileNameGenerator(new Md5FileNameGenerator())
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.build();
			ImageLoader.getInstance().init(config);
		}
		/**
		 * Rotates vipAdsViewPager every 3 s through pages 0, 1, 2, 0 and so on. Pending messages
		 * are removed before each reschedule, so only one loop runs. A first MSG_UPDATE_VIEWPAGER
		 * must be sent to start it.
		 */
		private void initHandler() {
			mVipHandler = null;
			mVipHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if (msg.what == MSG_UPDATE_VIEWPAGER) {
						if (vipAdsViewPager != null) {
							if (mVipPageIndex >= 2) {
								mVipPageIndex = 0;
							} else {
								mVipPageIndex++;
							}
							vipAdsViewPager.setCurrentItem(mVipPageIndex, true);
						}
						mVipHandler.removeMessages(MSG_UPDATE_VIEWPAGER);
						mVipHandler.sendEmptyMessageDelayed(MSG_UPDATE_VIEWPAGER, 3*1000);
					}
				}
			};

		}

		/**
		 * Every extra is passed as a string, so the int id and click count are converted first.
		 */
		private void startDocumentDetail(int documentId,String title ,int documentClick) {
			Intent intent = new Intent(mMainContext, DocumentDetailActivity.class);
			intent.putExtra("ID", documentId+"");
			intent.putExtra("DOCUMENT_TITLE", title);
			intent.putExtra("DOCUMENT_AUTHOR", "优剪辑官方");
			intent.putExtra("DOCUMENT_TIME","1597332592");
			intent.putExtra("DOCUMENT_CLICK", documentClick + "");
			mMainContext.startActivity(intent);
		}

		/**
		 * A missing folder gives an empty list. Otherwise only names ending in .jpg, .png, .jpeg,
		 * .mp4 or .gif are kept, and the check is case-sensitive. The result comes from
		 * Arrays.asList, so it is fixed-size: it can be sorted, but callers must copy it before
		 * adding or removing.
		 */
		public List<File> getArrayListFromDirPath(String dirPath) {
			File file = new File(dirPath);
			if (!file.exists()){
				List<File> list = new ArrayList<File>();
				return list;
			} else {
				File[] files = file.listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						 if (filename.endsWith(".jpg") || filename.endsWith(".png") || filename.endsWith(".jpeg") || filename.endsWith(".mp4") || filename.endsWith(".gif")) {
							return true;
						} else {
							return false;
						}
					}
				});
				List<File> list = Arrays.asList(files);
				collectionsSort(list);
				return list;
			}
		}

		public void updateSourceView() {
			startLoadWorks();
		}

		/**
		 * Runs off the UI thread. Paths are compared index by index, ignoring case, and a size
		 * mismatch counts as a change. For example, 3 files on disk against 2 listed is a change.
		 * On a change, the contents are copied into mGridViewDataList and 0 is posted, which
		 * rebuilds the grid; otherwise nothing is posted.
		 */
		private void startLoadWorks() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					List<File> files = getArrayListFromDirPath(AllConstanceData.VideoPath);
					if (files == null) {
						files = new ArrayList<File>();
					}
					boolean changed = false;
					if (files.size() == mGridViewDataList.size()) {
						for (int i = 0; i < files.size(); i++) {
							String path = files.get(i).getAbsolutePath();
							File file = mGridViewDataList.get(i);
							String mPath = file.getAbsolutePath();
							if (!path.equalsIgnoreCase(mPath)) {
								L.l("====i:" +i + "=====path:" + path + "===mPath:" +mPath);
								changed = true;
							}
						}
					} else {
						changed = true;
					}
					if (changed) {
						mGridViewDataList.clear();
						mGridViewDataList.addAll(files);
						mMeGridViewHandler.sendEmptyMessage(OPEN_FINISH_ACTIVITY);
					}
				}
			}).start();
		}

		/**
		 * The avatar view is looked up through the pager rather than root. A new empty works list
		 * is made each time. Works are loaded only when the storage permission is already held.
		 */
		private View getLayoutFromMe(ViewGroup container, int position) {
			View root = View.inflate(mContext, R.layout.tab_me, null);
			container.addView(root);
			//进入判断是否已经登陆
			loginLayout = (RelativeLayout)root.findViewById(R.id.user_login_info_layout);
			userNameTextView = (TextView)root.findViewById(R.id.me_user_name);
			userNickNameTextView = (TextView) root.findViewById(R.id.me_nick_name);
			userVipTimeTextView = (TextView) root.findViewById(R.id.vip_time);
			userTitleImageView = (ImageView) root.findViewById(R.id.user_title);
			userVipImageView = (ImageView)root.findViewById(R.id.me_vip_image);
			mGridView = (GridView) root.findViewById(R.id.home_me_gridView);
			user_login_info_layout = (RelativeLayout)root.findViewById(R.id.user_login_info_layout);
			now_works_layout = (RelativeLayout)root.findViewById(R.id.now_works_layout);

			open_camera = (ImageButton) root.findViewById(R.id.open_camera);
			meSettingButton = (Button)root.findViewById(R.id.me_setting) ;
			userCircleImageView = (CircleImageView)findViewById(R.id.user_avatar_circle);
			loginLayout.setOnClickListener(new MyMeListener());
			userCircleImageView.setOnClickListener(new MyMeListener());

			open_camera.setOnClickListener(new MyMeListener());
			meSettingButton.setOnClickListener(new MyMeListener());

			// Has effect only because instantiateItem set currentIndex to IS_ME before calling
			// this.
			initLoginMeView();

			mGridViewDataList = new ArrayList<File>();
			String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE };
			if (AndPermission.checkPermission(mContext, PERMISSIONS)){
				startLoadWorks();
			}
			return root;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The home view is kept in homeView after removal, so instantiateItem can add it back.
			container.removeView((View) object);

		}

		@Override
		public int getCount() {
			return VIEW_COUNT;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page.
			return POSITION_NONE;

		}

		/**
		 * Serves the prebuilt vipAdsViews through the older overloads that take a View container.
		 */
		PagerAdapter mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return vipAdsViews.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(vipAdsViews.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(vipAdsViews.get(position));
				return vipAdsViews.get(position);
			}
		};

	}

	class MyMeListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			if(v == loginLayout || v == userCircleImageView){
              //登录或者是中心
				if(!LoginUserManager.isLogin()){
					Intent intent = new Intent(mMainContext,LoginUserActivity.class);
					mMainContext.startActivity(intent);
				}else{
					Intent intent = new Intent(mMainContext,BuyVipActivity.class);
					mMainContext.startActivity(intent);
				}
			}else if(v == open_camera){
				Intent open_camera_intent =new Intent(mMainContext,CameraActivity.class);
				mMainContext.startActivity(open_camera_intent);
			}else if(v == meSettingButton){
				Intent setting_intent =new Intent(mMainContext,SettingActivity.class);
				mMainContext.startActivity(setting_intent);
			}

		}
	}
	/**
	 * Touches the "me" views only while currentIndex is IS_ME, since they exist only after that
	 * page is built. Group id 9 gets the VIP drawable and the end time. Other users get the plain
	 * label, and logged-out users get login prompts.
	 */
	public void  initLoginMeView(){
		if(currentIndex == IS_ME){
			if(LoginUserManager.isLogin()){
				userNameTextView.setVisibility(View.VISIBLE);
				user_login_info_layout.setVisibility(View.VISIBLE);
				userNameTextView.setText("ID:"+LoginUserManager.getLogingUser().getUsername());
				if( LoginUserManager.getLogingUser() instanceof WeixinUser){
					WeixinUser weixinUser = (WeixinUser)LoginUserManager.getLogingUser();
					userNickNameTextView.setText(weixinUser.getNickname());
				}else if( LoginUserManager.getLogingUser() instanceof SYWUser){
					SYWUser user = (SYWUser)LoginUserManager.getLogingUser();
					userNickNameTextView.setText(user.getUsername());
				}
				if(LoginUserManager.getLogingUser().getGroupId() == 9){ //vip用户
					userVipImageView.setImageDrawable(getResources().getDrawable(R.drawable.me_vip));
					userVipTimeTextView.setText(LoginUserManager.getLogingUser().getEndTime() + "到期");
				}else{
					userVipImageView.setImageDrawable(getResources().getDrawable(R.drawable.me_no_vip));
					userVipTimeTextView.setText("普通用户");
				}

			}else{
				userVipImageView.setImageDrawable(getResources().getDrawable(R.drawable.me_no_vip));
				userVipTimeTextView.setText("登录即可使用优剪辑");
				userNickNameTextView.setText("微信一键登录");
				userNameTextView.setText("");
				userNameTextView.setVisibility(View.INVISIBLE);
			}
			updateTitleImage();
		}
	}
	/**
	 * A WeixinUser's avatar is fetched on a worker thread and posted only if it is not null. Other
	 * logged-in user types post nothing. When logged out, the default message is posted, which
	 * clears the avatar.
	 */
	private void updateTitleImage(){
		if(LoginUserManager.isLogin()){
			if( LoginUserManager.getLogingUser() instanceof WeixinUser){

				new Thread(new Runnable() {
					@Override
					public void run() {
						Bitmap bmp = WeixinUser.Instance().getHeadImgBitmap();
						if(bmp != null){

							Message msg = new Message();
							msg.obj = bmp;
							msg.what = UPDATE_TITLE_IMG;
							mHandlerTitleImage.sendMessage(msg);
						}
					}
				}).start();
			}
		}else{
			Message msg = new Message();
			msg.what = UPDATE_TITLE_IMAGE_DEFAULT;
			mHandlerTitleImage.sendMessage(msg);
		}
	}

	/**
	 * Both handlers return false, so the pager never moves by swiping. Pages change only through
	 * setCurrentItem.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}


	/**
	 * Splits milliseconds into two-digit parts and drops anything under a second. For example,
	 * 3,725,000 ms is 1 h 2 min 5 s, giving "01:02:05". 65,000 ms gives "01:05", because the hour
	 * part is left out when it is zero.
	 */
	public  static  String convertLongTimeToStr(long millSeconds){
		String textTitle ="";
		long hour =  millSeconds / (1000*60*60);
		millSeconds = millSeconds - hour*(1000*60*60);
		long min =millSeconds / (1000*60);
		millSeconds = millSeconds - min*(1000*60);
		long sec = millSeconds / 1000;
		String hour_text = hour < 10 ? "0"+hour : hour+"";
		String min_text = min < 10 ? "0"+min : min+"";
		String sec_text = sec < 10 ? "0"+sec : sec+"";
		if(hour > 0 ){
			textTitle = hour_text +":"+min_text+":"+sec_text;
		}else{
			textTitle = min_text + ":"+sec_text;
		}
		return textTitle;
	}


	@SuppressLint("HandlerLeak")
	private Handler mHandlerTitleImage = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == UPDATE_TITLE_IMG){
				userTitleImage = (Bitmap)msg.obj;
				// The avatar view exists only once the "me" page has been built.
				if(currentIndex == IS_ME){
					userCircleImageView.setImageBitmap(userTitleImage);
				}
			}else if(msg.what == UPDATE_TITLE_IMAGE_DEFAULT){
				if(currentIndex == IS_ME){
					userCircleImageView.setImageBitmap(null);
				}
			}
		};
	};

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item, smoothScroll);
	}
	@Override
	public void setCurrentItem(int item) {
		// Records the page for the "me" checks and always jumps there without animation.
		currentIndex = item;
		L.ll("=====CurrentIndex:" + currentIndex);
		super.setCurrentItem(item, false);
	}
	/**
	 * END_RECORD is posted at once, which stops the timer and clears the label. Only after the
	 * recorder finishes is isValid set again and 0 posted to mHandler.
	 */
	public void stopVideo() {
		L.l("=====now==is===vieo==stop=====");
		mHandler.sendEmptyMessage(END_RECORD);
		mCameraView.endRecording(new CameraRecordGLSurfaceView.EndRecordingCallback() {
			@Override
			public void endRecordingOK() {
				isValid = true;
				mHandler.sendEmptyMessage(OPEN_FINISH_ACTIVITY);
			}
		});

	}

	/**
	 * Checked by takeVideo. The start and end recording callbacks set it back to true.
	 */
	boolean isValid = true;

	public void takeVideo() {
		// A new name is generated on every call, even when the call then returns without
		// recording.
		shortFileName = FileUtils.generateFileName(FileUtils.PREFIX_VIDEO, "mp4");
		recordFilename = FileUtil.getPath() + File.separator + shortFileName;

		if (!isValid)
			return;
		// When recording is already running, nothing happens. Otherwise a cover shot is taken,
		// then recording starts.
		if(!mCameraView.isRecording()){ //录制视频和拍照得到结果不同
			//录制视频先开拍照以后是拍摄封面

			mCameraView.takeShot(new CameraGLSurfaceView.TakePictureCallback() {
				@Override
				public void takePictureOK(Bitmap bmp) {
					if (bmp != null) {
						// 保存封面之截屏
						String videoCoverPath = AllConstanceData.VideoPath +File.separator +  shortFileName.substring(0,shortFileName.lastIndexOf("."));
						SharedPreferencesUtils.setDefaultCurrentCameraVideoPath(mMainContext,videoCoverPath);
						saveCurrentBitmap(bmp,videoCoverPath);
						Message msg = new Message();
						msg.what = UPDATE_VIDEO_IMAGEVIEW;
						msg.obj = bmp;
						mHandler.sendMessage(msg); //设置封面
					} else {
						showText("Take Shot failed!");
					}
				}
			} ,false);
			mCameraView.startRecording(recordFilename, new CameraRecordGLSurfaceView.StartRecordingCallback()
			{
				@Override
				public void startRecordingOver(boolean success)
				{
					if (success)
					{
						showText("开始录制...");
						mHandler.sendEmptyMessage(BEGIN_RECORD);
						// Records the path of the recording in lastVideoPathFileName.
						FileUtil.saveTextContent(recordFilename, lastVideoPathFileName);
					}
					else
					{
						mHandler.sendEmptyMessage(END_RECORD);
						showText("录制结束，失败了...");
					}
					isValid = true;
				}
			});
		}
	}

	//CameraGLSurfaceView 需要调用.
	public void cameraOnResume(){
		if(mCameraView != null)
		    mCameraView.onResume();
	}
	//CameraGLSurfaceView 需要调用.
	public void cameraOnPause(){
		if(mCameraView != null)
		    mCameraView.onPause();
	}
	//CameraGLSurfaceView 需要调用.
	public void cameraOnRelease(){
		if(mCameraView != null)
		    mCameraView.release(null);
	}



	/**
	 * The current filter and intensity are passed along, so the saved photo matches the preview.
	 * The path is stored in preferences before the file is written.
	 */
	public void takePhoto() {
		showText("拍照处理中...");
		mCameraView.takePicture(new CameraGLSurfaceView.TakePictureCallback() {
			@Override
			public void takePictureOK(Bitmap bmp) {
				if (bmp != null) {

					String path = AllConstanceData.SavePath +File.separator + FileUtils.generateFileName(FileUtils.PREFIX_VIDEO, "jpg");
					SharedPreferencesUtils.setDefaultCurrentCameraPhotoPath(mMainContext,path);
					ImageUtil.saveBitmap(bmp,path);
					Message msg = new Message();
					msg.what = HAVE_DEAL_PICTURE_SUCCESS;
					msg.obj = bmp;
					// On the handler, the thumbnail shows the photo and the play icon is hidden.
					mHandler.sendMessage(msg); //设置封面
				} else {
					showText("拍照保存失败!");
				}
			}
		},null, mCurrentConfig, intensity,true);
	}

	/**
	 * Posts to the camera view so the toast runs on the UI thread, even when called from camera
	 * callbacks. mCameraView must be set.
	 */
	private void showText(final String text) {

		mCameraView.post(new Runnable() {
			@Override
			public void run() {
				MsgUtil.toastMsg(mMainContext, text);
			}
		});
	}

	/**
	 * Returns "" for a null bitmap or a VideoPath folder that cannot be created. An IOException is
	 * only printed, and the path is still returned. PNG is lossless, so the quality value 100 does
	 * not change the output.
	 */
	public String saveCurrentBitmap(Bitmap bm, String path) {
		if (bm == null) {
			return "";
		}

		File f = new File(path);
		File folder = new File(AllConstanceData.VideoPath);
		if (!folder.exists() && !folder.mkdirs()) {
			return "";
		}

		try {
			f.createNewFile();
			FileOutputStream fos = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * Returns null for a null or empty path. Otherwise it returns a frame chosen by the retriever
	 * when no time is given.
	 */
	private Bitmap getVideoBitmap(String videoPath) {
		if (TextUtils.isEmpty(videoPath)) {
			return null;
		}
		Uri videoUri = Uri.fromFile(new File(videoPath));
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(mMainContext, videoUri);
		return retriever.getFrameAtTime();
	}


	/**
	 * Bound to the thread that constructs the view. The fetch threads post their pages to it, so
	 * the lists and the adapter notifications change only there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mVideoPictureHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == GET_VIDEOS_SUCCESS){
				if(videosList != null) {
					ArrayList<Video> otherVideosList = (ArrayList<Video>) msg.obj;
					itemCount = otherVideosList.size();

					// A page shorter than 10 marks the end. For example, a page of 7 turns
					// load-more off, while a full page of 10 keeps it on.
					if(itemCount < 10){
						canLoadMoreVideos = false;
					}else{
						canLoadMoreVideos = true;
					}
					if(msg.arg1 == 0) // 表示刷新为第一页
						videosList.clear();
					// Taken after any clear: a refresh gives 0, which makes updateView notify the
					// whole list. Appending 10 to 20 existing items gives start 20 and count 10.
					positionStart = videosList.size();
					videosList.addAll(otherVideosList);
					updateView();
				}

			}else if(msg.what == GET_STICKS_SUCCESS){
				if(sticksList != null){
					ArrayList<Stick> otherSticksList = (ArrayList<Stick>) msg.obj;
					stickItemCount = otherSticksList.size();

					if(stickItemCount < 10){
						canLoadMoreSticks = false;
					}else{
						canLoadMoreSticks = true;
					}
					// arg1 is the fetch's typeFlag: 0 means refresh, so the list starts over. Any
					// other value appends.
					if(msg.arg1 == 0) // 表示刷新为第一页
						sticksList.clear();
					// Same range bookkeeping as for videos, read by updateStickView.
					stickPositionStart = sticksList.size();
					sticksList.addAll(otherSticksList);
					updateStickView();
				}

			}

		}
	};


	/**
	 * Handles camera events on the thread that constructs the view, so camera callbacks can update
	 * the labels and thumbnails safely.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == UPDATE_RECORD)
			{
				// Elapsed milliseconds since BEGIN_RECORD. While recording continues, the message
				// re-posts itself each second.
				current_end_time_sec = System.currentTimeMillis();
				String recordTime= convertLongTimeToStr(current_end_time_sec-current_start_time_sec);
				if (isRecord)
				{
					mRecordTextView.setText(recordTime);
					mHandler.sendEmptyMessageDelayed(UPDATE_RECORD, 1000);
				}
			}
			else if (msg.what == BEGIN_RECORD){
				current_start_time_sec = System.currentTimeMillis();
				isRecord = true;
				mHandler.sendEmptyMessage(UPDATE_RECORD);
				showText("开始录制视频...");
			}
			else if(msg.what == END_RECORD){
				isRecord = false;
				showText("录制成功，请看作品库！");
				mRecordTextView.setText("");
			}else if(msg.what == UPDATE_VIDEO_IMAGEVIEW){ //更新首页视频封面
				Bitmap videoBmp = (Bitmap) msg.obj;
				mHaveVideoImageView.setImageBitmap(videoBmp);
				mHaveVideoPlayIconImageView.setVisibility(VISIBLE);
			}else if(msg.what == GET_CAMERA_SURPPORT_SIZE){ //初始化相机参数;
				// The three lists are read together so their positions line up for
				// pictureSizeClickListener.
				pictureSizeStringList =CameraInstance.getInstance().getAllSupportedSizeListString();
			    pictureSizeList = CameraInstance.getInstance().getAllSupportedPictureSize();
				previewSizeList = CameraInstance.getInstance().getAllSupportedPreviewSize();
			}else if(msg.what ==HAVE_DEAL_PICTURE_SUCCESS){
				// The photo replaces the cover thumbnail, and the play icon is hidden because this
				// is not a video.
				Bitmap photo = (Bitmap) msg.obj;
				mHaveVideoImageView.setImageBitmap(photo);
				mHaveVideoPlayIconImageView.setVisibility(GONE);
				showText("拍照处理保存成功!");
			}

		}
	};


}
