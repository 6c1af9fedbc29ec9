/*
 * Drives an image-watermarking screen. It loads the source picture paths from the launching
 * intent, or shows a random built-in picture when there are none, and previews the last path with
 * a blurred backdrop. Over the preview sits a movable watermark, which can be text, a picture or
 * GIF, a sticker, a template or a video. The watermark's kind and path are kept in MyConfig, so
 * doWatermarkImg, updateWatermarkView and the alpha seek bar all rebuild the current mark from
 * those saved values. Saving maps the on-screen watermark's position and size into each source
 * image's own pixels and hands one WaterMarkingCmd per image to a bound WaterMarkingService. Video
 * jobs report back through broadcasts, which two Handlers turn into progress-dialog updates.
 */
package com.telsabex.videoclip.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.moutian.manager.CoverImageManager;
import com.moutian.utils.MD5Config;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.adapter.HorizontalListViewAdapter;
import com.telsabex.videoclip.camera.view.AppQuitDialog;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.data.GetImageFolderSingleInstance;
import com.telsabex.videoclip.manager.MTDialogManager;
import com.telsabex.videoclip.manager.MTWaterMarkingManager;
import com.telsabex.videoclip.manager.WaterMarkingCmd;
import com.telsabex.videoclip.template.CustomizeMainActivity;
import com.telsabex.videoclip.ui.view.HorizontalListView;
import com.telsabex.videoclip.ui.view.ImgWaterMarkImageView;
import com.telsabex.videoclip.ui.view.VerticalSeekBar;
import com.telsabex.videoclip.ui.view.VideoWatermarkImageView;
import com.telsabex.videoclip.ui.view.WatermarkSettingFragment;
import com.telsabex.videoclip.utils.BitmapUtil;
import com.telsabex.videoclip.utils.DpiHelper;
import com.telsabex.videoclip.utils.DrawableBitmapUtils;
import com.telsabex.videoclip.utils.FileUtils;
import com.telsabex.videoclip.utils.ImageUtil;
import com.telsabex.videoclip.utils.L;
import com.telsabex.videoclip.utils.MyCatchException;
import com.telsabex.videoclip.utils.MyConfig;
import com.telsabex.videoclip.utils.ViewUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import pl.droidsonroids.gif.AnimatedGifEncoder;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;
import pl.droidsonroids.gif.GifWatermarkImageView;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

public class ImgMainActivity extends MyCatchException implements View.OnClickListener, View.OnLongClickListener, WatermarkSettingFragment.MyPopupWindowListenerInterface{

	/**
	 * Returns an animated GifDrawable when the path ends in ".gif" (case-sensitive) and a static
	 * drawable from Drawable.createFromPath otherwise. A missing file, or an IOException while
	 * opening the GIF, gives null. Callers pass that null straight to the watermark or source
	 * view.
	 */
	public Drawable getDrawableByPath(String path){
		try
		{
			File f = new File(path);
			if(f.exists()){
				if(path.endsWith(".gif")==true)
					return new GifDrawable(f);
				else{
					return Drawable.createFromPath(path);
				}
				} 
			else {
				return null;}
		}catch(IOException e){}
		return null;
	}

	
	
	
	/**
	 * FirstUpdate starts at 1, and the UI_UPDATE_DEFAULT message sets it back to 1 when mSrcImage
	 * has no height yet. The next focus change then lays out the watermark once the views have a
	 * size. Clearing the flag afterwards stops later focus changes from recentring the user's
	 * placement.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		if (FirstUpdate == 1) {
			L.l("=====from onWindowFucus=======");
			updateWatermarkView();
			FirstUpdate = 0;
		}
		super.onWindowFocusChanged(hasFocus);
	}


	/**
	 * Popup built by showSaveMethodPopupWindow; each of its button handlers dismisses it before
	 * starting the save.
	 */
	private PopupWindow hardDecodePopupWindow;
	/**
	 * Shows a centred two-button popup for the decode choice. Each button dismisses the popup,
	 * writes the decode setting through MyConfig.setIsHardDecode and then runs saveBitmapNow,
	 * which applies the save-count and rating rules.
	 */
	public void showSaveMethodPopupWindow(Context context, View v) {
		// 一个自定义的布局，作为显示的内容
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.popup_decode_menu, null);
		Button softDecodeButton = (Button) contentView.findViewById(R.id.soft_decode);
		Button hardDecodeButton = (Button) contentView.findViewById(R.id.hard_decode);
		softDecodeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (hardDecodePopupWindow.isShowing()&&hardDecodePopupWindow!=null) {
					hardDecodePopupWindow.dismiss();
				}
				MyConfig.setIsHardDecode(ImgMainActivity.this, 0);
				saveBitmapNow();
			}
		});
		
		hardDecodeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (hardDecodePopupWindow.isShowing()&&hardDecodePopupWindow!=null) {
					hardDecodePopupWindow.dismiss();
				}
				MyConfig.setIsHardDecode(ImgMainActivity.this, 0);
				saveBitmapNow();
			}
		});

		// The last argument makes the popup focusable, so it receives key events such as Back
		// while it is open.
		hardDecodePopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		hardDecodePopupWindow.setTouchable(true);
		// Returning false means the interceptor never consumes a touch, so the popup's default
		// touch handling decides what happens.
		hardDecodePopupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//If touch outSide and not forbidden,it will disappeared
				return false;
			}
		});
		hardDecodePopupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.xiangce_bg));
		// Centred in the window that holds v, with no offset.
		hardDecodePopupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
	}
	
	private Button mButtonImage;
	private ImageView mOriginalPictureButton;
	private ImageButton mWatermarkButton;
	private GifWatermarkImageView mWaterMarkImageView;
	private VideoWatermarkImageView mWaterMarkVideoView;
	private GifImageView mSrcImage;
	private RelativeLayout mWaterMarkRelativeLayout;
	
	private Button mWaterMarkVideoControl;
	
	private Context mContext;
	private ImageView mBackgroundLayout;
	private ImageButton mButtonSave;
	
	/**
	 * Path decoded when a RESULT_CAMERA_IMAGE result arrives in onActivityResult.
	 */
	private String mStringCameraImgPathName = "";
	
	/**
	 * Source image paths to watermark. The last entry is the one previewed at start, and the save
	 * task walks the list in order. initData may replace this list with the one carried by the
	 * intent.
	 */
	private ArrayList<String> mListImgFiles = new ArrayList<String>();
	/**
	 * Built-in pictures; initMainView picks one at random when no source image is selected.
	 */
	private int[] mDefaultImg = new int[] { R.drawable.b1, R.drawable.b3,R.drawable.b4 };
	
	
	
	/**
	 * A value of 1 means the watermark layout still has to be computed once the views have a size.
	 * See onWindowFocusChanged and the UI_UPDATE_DEFAULT message.
	 */
	private int FirstUpdate = 1;
	/**
	 * Bitmap of the picture shown in mSrcImage. Its width/height ratio drives every fit and
	 * centre-point calculation, so the layout helpers expect it to be non-null.
	 */
	private Bitmap mFirstLoadedImg = null;
	private Bitmap mBlurBackgroundImg = null;
	private Bitmap mLeftBottomImg = null;
	
	/**
	 * Current watermark bitmap, shown on the watermark button and wrapped as the overlay drawable.
	 * For a video mark it holds the first frame, whose size sets the video view's aspect.
	 */
	private Bitmap mRightShuiyinImg = null;
	/**
	 * Thumbnail-strip popup from showPicturesPopupWindow. Back dismisses it before the activity
	 * finishes, and onPause dismisses it too.
	 */
	private PopupWindow popupWindow;
	
	/**
	 * Target size of the thumbnail that setPreviewView puts on the original-picture button.
	 */
	public int ORIGINAL_BUTTON_WIDTH = 400, ORIGINAL_BUTTON_HEIGHT = 400;
	
	/**
	 * Request codes for startActivityForResult, dispatched in onActivityResult.
	 * LOAD_DEFINE_TEMPLATE and LOAD_TEMPLATE share one branch there.
	 */
	public int LOAD_FROM_GALLERY = 0;
	public int LOAD_TEMPLATE = 3;
	public int LOAD_STICK = 4;
	public int LOAD_VIDEO_WATERMARK = 6;
	public int LOAD_DEFINE_TEMPLATE = 5;
	private int RESULT_CAMERA_IMAGE=101;
	/**
	 * Created lazily by getFirstLoadingImg and set back to null in onDestroy.
	 */
	private HashMap<String, SoftReference<Bitmap>> imageCache = null; 
	
	
	
		/**
		 * Back first closes a thumbnail popup that is showing. Otherwise, or when no popup was
		 * ever created, it finishes the activity. Returning true stops the default Back handling.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (popupWindow != null) {
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
					} else {
						finish();
					}
				} else {
					finish();
				}
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}

		/**
		 * Order matters here: initData fills mListImgFiles before initViews, whose initMainView
		 * reads it. The receiver's three action strings must match, character for character, the
		 * ones saveCurrentBitmap passes to MTWaterMarkingManager for video jobs.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			L.title_black(this);
			// Every thread's uncaught exceptions go to this activity, which serves as the handler
			// through MyCatchException.
			Thread.setDefaultUncaughtExceptionHandler(this);
			initData();
			initViews();
			bindService();
			IntentFilter filter = new IntentFilter();
			filter.addAction("image_video_action_watermarking_done");
			filter.addAction("image_video_action_watermarking_cancel");
			filter.addAction("iamge_video_action_watermarking_update");
			registerReceiver(mUpdateBroadcastReceiver, filter);
		}

		/**
		 * A VIEW intent contributes its single data path. Any other intent may carry a list under
		 * bundle "All", key "AllSelected", which replaces the empty default list. mContext is set
		 * here because doWatermarkImg and the seek-bar listener read it from initViews onwards.
		 */
		private void initData(){
			if(getIntent()!=null){
				if(Intent.ACTION_VIEW.equals(getIntent().getAction())){
					String path=getIntent().getData().getPath();
					if(path!=null)
						this.mListImgFiles.add(path);
				}else{
					Bundle bundle = getIntent().getBundleExtra("All");
					if (bundle != null) {
						this.mListImgFiles = bundle.getStringArrayList("AllSelected");
					}
				}
			}
			mContext = this;
		}

		/**
		 * BIND_AUTO_CREATE creates the service when needed. mWaterMarkingService is filled later
		 * by conn, so it can still be null when the save button is first pressed; onClick checks
		 * for that.
		 */
		private void bindService(){
			Intent i = new Intent(this,WaterMarkingService.class);
			bindService(i, conn, Context.BIND_AUTO_CREATE);
		}
		
		/**
		 * Unbinds only after the connection has delivered a service.
		 */
		private void unbindService(){
			if(mWaterMarkingService!=null)
				unbindService(conn);
		}
	/**
	 * Every branch needs a non-null data intent, so a result without data is ignored even when it
	 * is RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			// 拍完照返回

			if(resultCode==RESULT_OK && requestCode == RESULT_CAMERA_IMAGE) {
				// The decoded bitmap keeps the ratio math in step with the picture, while the
				// drawable is what mSrcImage actually shows. The watermark is put back at the
				// centre of the source view.
				mFirstLoadedImg = BitmapFactory.decodeFile(mStringCameraImgPathName);

				mSrcImage.setImageDrawable(getDrawableByPath(mStringCameraImgPathName));
				PointF pf = new PointF();
				pf.x = mSrcImage.getWidth()/2;
				pf.y = mSrcImage.getHeight()/2;
				mWaterMarkImageView.setCenterPoint(pf);
				mWaterMarkImageView.invalidate();
			
			}else if (requestCode == LOAD_FROM_GALLERY
					&& resultCode == RESULT_OK) {
				// 从相册返回
				MyConfig.setDefaultWatermarkWatermarkType(this, MyConfig.WATERMARK_TYPE_PICTURE);
				// The chosen type and path are saved before anything is drawn, so later rebuilds
				// by doWatermarkImg, scrollMakeBitmapAlpha and updateWatermarkView pick up this
				// picture.
				String watermarkPath = "";
				Bundle bundle = data.getBundleExtra("All_Shuiyin");
				watermarkPath = bundle.getString("Shuiyin_Path");
				MyConfig.setDefaultWatermarkPath(this,watermarkPath);
				
				// temp may be an animated GifDrawable for the overlay. mRightShuiyinImg is a
				// static decode of the same file, used for the button thumbnail.
				Drawable temp = getDrawableByPath(watermarkPath);
				mRightShuiyinImg = BitmapFactory.decodeFile(watermarkPath);
				mSrcImage.setImageBitmap(mFirstLoadedImg);
				mWatermarkButton.setImageBitmap(mRightShuiyinImg);
				showImgWatermark();
				// adjustWatermarkCenterPoint also resizes the overlay to the picture's fitted
				// rectangle, so it runs before the drawable is set and the view is invalidated.
				PointF pf = adjustWatermarkCenterPoint();
				mWaterMarkImageView.setCenterPoint(pf);
				mWaterMarkImageView.setWaterMarkDrawable(temp);
				mWaterMarkImageView.invalidate();
				
			}else if(((requestCode == LOAD_DEFINE_TEMPLATE) || (requestCode == LOAD_TEMPLATE))
					 && (resultCode == RESULT_OK)){
				// Both the stock template picker and the custom template editor return the chosen
				// bitmap file under "bitmapPath".
				String tempStr = data.getStringExtra("bitmapPath");
				showImgWatermark();
				setTemplateBitmapForWatermark(tempStr);
			}else if (requestCode == LOAD_STICK
					&& resultCode == RESULT_OK) {
				String stickPath = data.getStringExtra("bitmapPath");
				// A missing or empty path means no sticker was chosen, and the current watermark
				// stays as it is.
				if (stickPath!= null && !stickPath.isEmpty()) {
					showImgWatermark();
					setStickBitmap(stickPath);
				}
			}else if(requestCode == LOAD_VIDEO_WATERMARK
					&& resultCode == RESULT_OK){
				// The picker is opened with canSelectMultiVideo(false), so one item is expected;
				// the loop keeps the last item's path.
				ArrayList<MediaItem> mediaItems = MediaPickerActivity.getMediaItemSelected(data);
				if(mediaItems != null) {
					String strPath = null;
					for(MediaItem item : mediaItems) {
						
						strPath = item.getPathOrigin(this);
						
					}
					File file = new File(strPath);
					// File.length returns 0 for a file that does not exist, so the length test
					// alone already covers a deleted video.
					if(file.length() <= 0 || !file.exists()){
						Toast.makeText(this, "此视频已不存在:" + strPath, Toast.LENGTH_LONG).show();
					}else{
						initVideoWatermark(strPath);
					}
				}
			}
		}
	}

		/**
		 * Switches the overlay from video to image mode. A playing video is stopped first, then
		 * the image overlay is shown, made editable and redrawn.
		 */
		private void showImgWatermark() {
			if(mWaterMarkVideoView != null && mWaterMarkVideoView.isPlaying()){
				mWaterMarkVideoView.stopPlayback();
			}
			mWaterMarkRelativeLayout.setVisibility(View.GONE);
			mWaterMarkImageView.setVisibility(View.VISIBLE);
			mWaterMarkImageView.setEditable(true);
			mWaterMarkImageView.invalidate();
		}

		/**
		 * Opposite of showImgWatermark. Playback is started by the prepared listener set in
		 * initViews, not here.
		 */
		private void showVideoWatermark() {
			mWaterMarkRelativeLayout.setVisibility(View.VISIBLE);
			mWaterMarkImageView.setVisibility(View.GONE);
		}

		/**
		 * The video layout is fitted before the path is set, so the video view is sized to the
		 * picture area. The first frame's width and height give setVideoScale its aspect. The type
		 * and path are saved only when extraction succeeds. Any exception, including a null frame
		 * or an unreadable source, ends in a toast that shows the path.
		 */
		private void initVideoWatermark(String path) {
			adjustVideoWatermarkLayout();
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();  
			try  
			{  
			    if (!path.isEmpty())  
			    {  
			        mmr.setDataSource(path);  
			    }  
			    
			    mRightShuiyinImg = mmr.getFrameAtTime();
			    int width = mRightShuiyinImg.getWidth();
			    int height = mRightShuiyinImg.getHeight();
			    mWaterMarkVideoView.setVideoScale(width,height);
			    mWaterMarkVideoView.setVideoPath(path);
			    showVideoWatermark();
			    mWatermarkButton.setImageBitmap(mRightShuiyinImg);
			    MyConfig.setDefaultWatermarkWatermarkType(this,MyConfig.WATERMARK_TYPE_VIDEO);
				MyConfig.setDefaultWatermarkPath(this,path);
			}  
			catch(Exception e){
				Toast.makeText(this, "此视频已不存在,路径:" + path, Toast.LENGTH_LONG).show();
			}
			finally  
			{  
			    try {
			        mmr.release();
			    } catch (IOException e) {
			    }
			}  
				
		}
		
		/**
		 * Sizes the video overlay to the rectangle the source picture fills when fitted into
		 * mSrcImage. Example: a 4000x3000 picture in a 1080x1500 view has ratio 1.33, above 0.72,
		 * so width wins: scale 1080/4000 = 0.27, height 3000*0.27 = 810, and the layout becomes
		 * 1080x810.
		 */
		private void adjustVideoWatermarkLayout(){
			ViewGroup.LayoutParams params = mWaterMarkRelativeLayout.getLayoutParams();
			
			if (((double)(mFirstLoadedImg.getWidth())/mFirstLoadedImg.getHeight()) > ((double)(mSrcImage.getWidth())/mSrcImage.getHeight())) {
				//width=MATCH; height = WRAP;
				
				double temp = (double)mSrcImage.getWidth()/mFirstLoadedImg.getWidth();
				params.height = (int)(mFirstLoadedImg.getHeight()*temp);
				params.width = mSrcImage.getWidth();
				mWaterMarkRelativeLayout.setLayoutParams(params);
			}else{
				//height =MATCH; width = WRAP;
				double temp = (double)mSrcImage.getHeight()/mFirstLoadedImg.getHeight();
				// Height wins when the picture is relatively taller. Example: a 1000x2000 picture
				// in the same 1080x1500 view has ratio 0.5, below 0.72, so scale 1500/2000 = 0.75
				// and the layout becomes 750x1500.
				params.height = mSrcImage.getHeight();
				params.width = (int)(mFirstLoadedImg.getWidth()*temp);
				mWaterMarkRelativeLayout.setLayoutParams(params);
			}
		}
		
		/**
		 * Returns the watermark centre for the current picture and resizes the overlay to that
		 * picture's fitted rectangle. A centre of exactly (0,0) is taken as never placed: it
		 * becomes the middle of mSrcImage and the layout is left unchanged.
		 */
		public PointF adjustWatermarkCenterPoint(){
			ViewGroup.LayoutParams params = mWaterMarkImageView.getLayoutParams();
			double fImgWJH = (double)(mFirstLoadedImg.getWidth())/mFirstLoadedImg.getHeight();
			double fLayoutWJH = (double)(mSrcImage.getWidth())/mSrcImage.getHeight();
			PointF pf = mWaterMarkImageView.getCenterPoint();
			L.l("========pfFormer=====x:"+pf.x+"======y:"+pf.y);
			if((pf.x == 0) && (pf.y == 0)){
				pf.x = mSrcImage.getWidth()/2;
				pf.y = mSrcImage.getHeight()/2;
			}else{
				L.l("========pfFormer=1====x:"+pf.x+"======y:"+pf.y);

				// The old centre is kept as a fraction of the overlay's current size. getWidth and
				// getHeight still report the previous layout here, because setLayoutParams takes
				// effect only at the next layout pass. Example: (540,405) in a 1080x810 overlay is
				// (0.5,0.5), which maps to (375,750) in a new 750x1500 fit.
				double tempScale_x = (double)pf.x/(mWaterMarkImageView.getWidth());
				double tempScale_y = (double)pf.y/(mWaterMarkImageView.getHeight());
				if (fImgWJH > fLayoutWJH) {
					double temp = (double) mSrcImage.getWidth()
							/ mFirstLoadedImg.getWidth();
					int h = (int) (mFirstLoadedImg.getHeight() * temp);
					params.height = h;
					params.width = mSrcImage.getWidth();
					mWaterMarkImageView.setLayoutParams(params);
					pf.x = (float) (tempScale_x * mSrcImage
							.getWidth());
					pf.y = (float) (tempScale_y * h);
				} else {
					double temp = (double) mSrcImage.getHeight()
							/ mFirstLoadedImg.getHeight();
					int w = (int) (mFirstLoadedImg.getWidth() * temp);
					params.height = mSrcImage.getHeight();
					params.width = w;
					mWaterMarkImageView.setLayoutParams(params);
					pf.x = (float) (tempScale_x * w);
					pf.y = (float) (tempScale_y * mSrcImage
							.getHeight());
				}
			}
		 	
		 	return pf;
		}
		
		/**
		 * Saves the sticker as the current watermark. CoverImageManager.getStickEncrypt turns the
		 * stored path into the bitmap, and updateWatermarkButton then pushes it into the button
		 * and the overlay.
		 */
		private void setStickBitmap(String stickPath){
			MyConfig.setDefaultWatermarkWatermarkType(this,MyConfig.WATERMARK_TYPE_STICK);
			MyConfig.setDefaultWatermarkPath(this,stickPath);
			mRightShuiyinImg = CoverImageManager.getStickEncrypt(stickPath);
			updateWatermarkButton();
		}
		
		/**
		 * Shared tail of the sticker and template paths. It refreshes the button, recentres the
		 * overlay through adjustWatermarkCenterPoint, and installs a static drawable with zero
		 * frame padding in edit mode.
		 */
		public void updateWatermarkButton() {
			mWatermarkButton.setImageBitmap(mRightShuiyinImg);
			
			PointF pf = adjustWatermarkCenterPoint();
			
			mWaterMarkImageView.setCenterPoint(pf);
			mWaterMarkImageView.setWaterMarkDrawable(DrawableBitmapUtils
					.bitmapToDrawable(getResources(), mRightShuiyinImg));
			mWaterMarkImageView.setFramePadding(0);
			mWaterMarkImageView.setEditable(true);
			mWaterMarkImageView.invalidate();
		}

		/**
		 * Like setStickBitmap, but the template file is decoded straight from disk. A failed
		 * decode leaves mRightShuiyinImg null.
		 */
		private void setTemplateBitmapForWatermark(String tempStr){
			MyConfig.setDefaultWatermarkWatermarkType(this,MyConfig.WATERMARK_TYPE_TEMPLATE);
			MyConfig.setDefaultWatermarkPath(this,tempStr);
			mRightShuiyinImg = BitmapFactory.decodeFile(tempStr);
			updateWatermarkButton();
		}
		
		/**
		 * Releases the service binding and the receiver, recycles the bitmaps this activity built,
		 * and drops the cache.
		 */
		@Override
		protected void onDestroy() {
			super.onDestroy();
			unbindService();
			unregisterReceiver(mUpdateBroadcastReceiver);
	
			if (mFirstLoadedImg!= null) {
				mFirstLoadedImg.recycle();
				mFirstLoadedImg = null;
			}
			if (mBlurBackgroundImg!= null) {
				mBlurBackgroundImg.recycle();
				mBlurBackgroundImg = null;
			}
			if (mLeftBottomImg!= null) {
				mLeftBottomImg.recycle();
				mLeftBottomImg = null;
			}
			
			// Before a static watermark is recycled, the overlay's matrix at scale 1.0 is applied
			// to it, and the result's height is stored with MyConfig.setImgWatermarkHeight.
			// doWatermarkImg and scrollMakeBitmapAlpha later shrink picture and sticker marks to
			// that height. Example: if the matrix only doubles a 200x100 mark, the stored height
			// is 200.
			if (isVideoWatermark() == false && mRightShuiyinImg != null) {
				Matrix matrix = mWaterMarkImageView.getWaterMarkMatrix(1.0f);
				int w = mRightShuiyinImg.getWidth();
				int h = mRightShuiyinImg.getHeight();
				if(w>0&&h>0){
					Bitmap bt = Bitmap.createBitmap(mRightShuiyinImg,0,0,w,h, matrix, true);
					if(bt!=null){
						MyConfig.setImgWatermarkHeight(bt.getHeight());
						bt.recycle();
					}
				}
				mRightShuiyinImg.recycle();
				mRightShuiyinImg = null;
			}
			imageCache=null;
		}

		@Override
		protected void onStart() {
			super.onStart();
		}
		
		/**
		 * Opens the picture picker tagged as coming from this screen. When images are already
		 * chosen, they are passed under bundle "IMG", key "IMGLIST". It is started with
		 * startActivity, so onActivityResult receives nothing from it.
		 */
		private void startSelectOriginalPicturesActivity(){
			Intent si=new Intent(this,SelectOriginalPicturesActivity.class);
			si.putExtra("actvity_tag", "img_activity");
			if (mListImgFiles != null&&mListImgFiles.size() > 0) {
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("IMGLIST", mListImgFiles);
				si.putExtra("IMG", bundle);
			}
			startActivity(si);
		}
		
		// 交互事件处理
		public synchronized void setPreviewView(int i) {
			// Makes image i the preview. It takes the scaled bitmap from the cache or decodes it,
			// rebuilds the blurred backdrop and the thumbnail, shows the file in mSrcImage and
			// recentres the overlay. A picture watermark is reloaded from its path so a GIF stays
			// animated; other kinds reuse mRightShuiyinImg. If decoding throws, mFirstLoadedImg
			// keeps the previous picture.
			try {
				mFirstLoadedImg=getFirstLoadingImg(mListImgFiles.get(i));
			} catch (IOException e) {
				e.printStackTrace();
			}
			Bitmap bitmap = BitmapUtil.blur(this, mFirstLoadedImg, MyConfig.getScreenWidth(this), MyConfig.getScreenHeight(this));
			mBackgroundLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
			mOriginalPictureButton.setImageBitmap(ThumbnailUtils.extractThumbnail(mFirstLoadedImg, ORIGINAL_BUTTON_WIDTH, ORIGINAL_BUTTON_HEIGHT));
			
			mSrcImage.setImageDrawable(getDrawableByPath(mListImgFiles.get(i)));
			PointF pf = adjustWatermarkCenterPoint();
			mWaterMarkImageView.setCenterPoint(pf);
			
			Drawable dr = isPictureWatermark() ?getDrawableByPath(MyConfig.getDefaultWatermarkPath(this)):DrawableBitmapUtils.bitmapToDrawable(getResources(), mRightShuiyinImg);
			mWaterMarkImageView.setWaterMarkDrawable(dr);
			mWaterMarkImageView.invalidate();
		}
		
		private boolean isPictureWatermark(){
			return MyConfig.getDefaultWatermarkWatermarkType(this)==MyConfig.WATERMARK_TYPE_PICTURE;
		}
		
		private boolean isVideoWatermarkType(){
			return MyConfig.getDefaultWatermarkWatermarkType(this)==MyConfig.WATERMARK_TYPE_VIDEO;
		}

		
		/**
		 * Caches decoded bitmaps under a key from MD5Config.md5Hex(fileName).
		 * SoftReference entries can be cleared under memory pressure, in which case the file is
		 * decoded again and re-cached. onDestroy drops the whole map.
		 */
		public Bitmap getFirstLoadingImg(String fileName) throws IOException{ 
			
			Bitmap resultBitmap=null; 
			// The key is a hash of the full path, so revisiting the same file, for example through
			// setPreviewView, is served from the map.
			String keyName=MD5Config.md5Hex(fileName); 
			// On the first call the map is created and the file decoded without a lookup. Later
			// calls look the key up, and decode again when the entry is absent or its bitmap has
			// been cleared.
			if(imageCache==null){ 
				imageCache=new HashMap<String, SoftReference<Bitmap>>(); 
				resultBitmap=BitmapUtil.revitionImageSize(fileName); 
				SoftReference<Bitmap> tem=new SoftReference<Bitmap>(resultBitmap); 
				imageCache.put(keyName,tem); 
				
			}else{ 
				if(imageCache.containsKey(keyName)){ 
					SoftReference<Bitmap> bit=imageCache.get(keyName); 
					resultBitmap=bit.get(); 
					if(resultBitmap==null){ 
						resultBitmap=BitmapUtil.revitionImageSize(fileName); 
						SoftReference<Bitmap> tem=new SoftReference<Bitmap>(resultBitmap); 
						imageCache.put(keyName,tem); 
					} 
					return resultBitmap; 
				}else{ 
					resultBitmap=BitmapUtil.revitionImageSize(fileName); 
					SoftReference<Bitmap> tem=new SoftReference<Bitmap>(resultBitmap); 
					imageCache.put(keyName,tem); 
				} 
			} 
							
			return resultBitmap; 
			
		}
		
		
		

		/**
		 * Starts the analytics session; onPause closes it.
		 */
		@Override
		public void onResume() {
			super.onResume();
			MobclickAgent.onResume(this);
		}

		/**
		 * When the screen leaves the foreground, any progress dialog and thumbnail popup are
		 * dismissed and a playing video watermark is paused.
		 */
		@Override
		public void onPause() {
			super.onPause();
			
			MobclickAgent.onPause(this);

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
			if((mWaterMarkVideoView != null) && mWaterMarkVideoView.isPlaying()){
				mWaterMarkVideoView.pause();
			}
		}

		/**
		 * Dispatches by view id. The back button finishes the activity. The original-picture
		 * button opens the picker when nothing is chosen and the thumbnail popup otherwise. The
		 * watermark button offers the options list. Save starts saving unless the service is still
		 * busy.
		 */
		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.btn_load_img) {
				finish();

			} else if (v.getId() == R.id.img_xiangce) {
				if (mListImgFiles.size() <= 0) {
					startSelectOriginalPicturesActivity();
				} else {

					popupWindow=null;
					popupWindow = showPicturesPopupWindow(mContext,
							R.layout.popup_window_xiangce, R.drawable.xiangce_bg);
					// showAsDropDown places the popup below its anchor, so shifting it up by 2.5
					// button heights lifts it above the button. For a 100 px button, the popup's
					// top sits 250 px above the button's bottom edge, moved 30 px to the left.
					popupWindow.showAsDropDown(mOriginalPictureButton,-30  , -(int) (mOriginalPictureButton.getHeight()*2.5));
					// The long-press hint is shown only until it has appeared Long_Pressed_Max
					// times; the counter is kept in MyConfig.
					if(MyConfig.getLongPressedListItemCount(this)<MyConfig.Long_Pressed_Max){
						Toast.makeText(this,getResources().getString(R.string.long_press_list_item_cancel), Toast.LENGTH_LONG).show();
						MyConfig.setLongPressedListItemCount(this, MyConfig.getLongPressedListItemCount(this)+1);
					}
				}
			} else if (v.getId() == R.id.img_shuiyin) {
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setItems(R.array.options,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,	int which) {
								handleOptionItemSelected(which);
							}

						});
				ab.show();
			} else if (v.getId() == R.id.btn_save_share) {
				// Saving needs at least one chosen image; the random default picture is never
				// saved.
				if(mListImgFiles.size()==0){
					Toast.makeText(this, getResources().getString(R.string.press_downleft_select_original),Toast.LENGTH_SHORT).show();
				}else{
					// While a job is still running in the service, a dialog about it is shown
					// instead of starting another job.
					if(mWaterMarkingService != null && mWaterMarkingService.isWaterMarking()){
						MTDialogManager.getInstance().showCheckWaterMarkingTaskDialog(ImgMainActivity.this);
					}else{
						MyConfig.setIsHardDecode(this, 0);
		            	saveBitmapNow();
					}
				}
			}

		}
		
		/**
		 * The first three saves go through and raise the stored counter, for counter values 0, 1
		 * and 2. After that, saving continues only when getRepaintComment reports true; otherwise
		 * the rating dialog appears and nothing is saved. Each save first fixes the per-image
		 * scales and centres with calculateAllScaleAndPoint on this thread, and
		 * SaveImagesProcessTask then reads them in the background.
		 */
		public void saveBitmapNow() {
			
			if (MyConfig.getRepaintPictureSaveCount(this)<3) {
			int saveCount = MyConfig.getRepaintPictureSaveCount(this)+1;
			calculateAllScaleAndPoint();
			new SaveImagesProcessTask(ImgMainActivity.this).execute(mListImgFiles);
			MyConfig.setRepaintPictureSaveCount(this, saveCount);
		} else {
			if (MyConfig.getRepaintComment(this)) {
				calculateAllScaleAndPoint();
				new SaveImagesProcessTask(ImgMainActivity.this).execute(mListImgFiles);
			}else{
				showCommentDialog();
			}
		}
			
		}
		
		/**
		 * Kept so the button handlers can dismiss it; both set it back to null afterwards.
		 */
		private Dialog dialog = null;
		/**
		 * The button set through setBackButton stores the rating flag with setRepaintComment, so
		 * later saves skip this dialog, and then opens the app-store page. Without a store app a
		 * toast appears instead. The other button only closes the dialog.
		 */
		protected void showCommentDialog() {
			AppQuitDialog.Builder builder = new AppQuitDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.comment_title));
			builder.setMessage(getResources().getString(R.string.comment_message));
			builder.setBackButton(getResources().getString(R.string.comment_sure), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di, int which) {
					MyConfig.setRepaintComment(ImgMainActivity.this, 1);
					ImgMainActivity.this.dialog.dismiss();
					ImgMainActivity.this.dialog = null;
					try{
		            	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.videoapp"));
		            	startActivity(intent);
		            	
		            }catch(ActivityNotFoundException e){
		            	Toast.makeText(getApplicationContext(), R.string.no_market_installed, Toast.LENGTH_SHORT).show();
		            }
				}
			});
			builder.setConfirmButton(getResources().getString(R.string.comment_cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface di, int which) {
					ImgMainActivity.this.dialog.dismiss();
					ImgMainActivity.this.dialog = null;
				}
			});
			dialog = builder.createQuitDialog();
			dialog.show();
		}

		/**
		 * Per-image results of calculateAllScaleAndPoint, indexed like mListImgFiles: the fit
		 * scale from image pixels to screen pixels, the image's width/height ratio, and the
		 * watermark centre in image pixels.
		 */
		private ArrayList<Double> m_fImgZoomScale=new ArrayList<Double>();
		private ArrayList<Double> m_fImgWidthDivHeight=new ArrayList<Double>();
		private ArrayList<PointF> m_pfImgMarkCenter=new ArrayList<PointF>();

		/**
		 * Reads only each file's header, through inJustDecodeBounds, to get its size, then applies
		 * the same fit rule as the layout helpers. The overlay's centre fraction is applied to
		 * every image's full size. Example: a centre at (540,405) in a 1080x810 overlay is
		 * (0.5,0.5), which becomes (2000,1500) for a 4000x3000 file, with a fit scale of 1080/4000
		 * = 0.27 in a 1080x1500 view.
		 */
		private void calculateAllScaleAndPoint() {
			int count=mListImgFiles.size();
			m_fImgZoomScale.clear();
			m_fImgWidthDivHeight.clear();
			m_pfImgMarkCenter.clear();
			int m_imgLayoutW=mSrcImage.getWidth();
			int m_imgLayoutH=mSrcImage.getHeight();
			
			PointF pfo = mWaterMarkImageView.getCenterPoint();
			double tempScale_x = (double)pfo.x/(mWaterMarkImageView.getWidth());
			double tempScale_y = (double)pfo.y/(mWaterMarkImageView.getHeight());
			for (int i = 0; i < count; i++) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(mListImgFiles.get(i),options);
				int currentBitmapWidth = options.outWidth;
				int currentBitmapheight = options.outHeight;

				double fImgWidth=currentBitmapWidth;
				double fImgHeight=currentBitmapheight;
				double fImgWJH=fImgWidth/fImgHeight;
				double fLayoutWJH=((double)m_imgLayoutW)/m_imgLayoutH;
				double fImgScale=0;
				if (fImgWJH>fLayoutWJH) {//宽度第一顺位
					fImgScale=(double)m_imgLayoutW/fImgWidth;
				}else {
					fImgScale=(double)m_imgLayoutH/fImgHeight;
				}
				m_fImgZoomScale.add(fImgScale);
				m_fImgWidthDivHeight.add(fImgWJH);
				PointF pfTmp=new PointF();
				pfTmp.x =(float) (currentBitmapWidth * tempScale_x);
				pfTmp.y = (float) (currentBitmapheight * tempScale_y);
				m_pfImgMarkCenter.add(pfTmp);
			}
		}

		/**
		 * Maps the position in R.array.options to an action. 0 opens the text watermark settings
		 * dialog, whose result returns through onClickPopupWindow. 1 opens the watermark picture
		 * picker, 2 a single-video picker, 3 the sticker screen and 4 the template screen; their
		 * results reach onActivityResult under the matching request code. Any other position does
		 * nothing.
		 */
		private void handleOptionItemSelected(int which) {
			switch (which) {
			case 0:
				MTDialogManager.getInstance().showWatermarkSettingDialog(this, this);
				if(MyConfig.getLongPressedCount(this)<MyConfig.Long_Pressed_Max){
					Toast.makeText(this, getResources().getString(R.string.long_press_select_pics), Toast.LENGTH_LONG).show();
					MyConfig.setLongPressedCount(this, MyConfig.getLongPressedCount(this)+1);
				}
				
				break;
				
			case 1:
				Intent pictureIntent=new Intent(this,SelectWatermarkPictureActivity.class);
				pictureIntent.putExtra("activity_tag", "img");
				startActivityForResult(pictureIntent, LOAD_FROM_GALLERY);
				break;
				
			case 2:
				// 视频水印
				MediaOptions options = new MediaOptions.Builder().selectVideo().setFixAspectRatio(false)
				        .setShowWarningBeforeRecordVideo(true)
				        .canSelectMultiVideo(false)
				        .build();
				MediaPickerActivity.open(this, LOAD_VIDEO_WATERMARK, options);
				break;
				
			case 3:
				Intent stickIntent = new Intent(this, StickActivity.class);
				startActivityForResult(stickIntent, LOAD_STICK);
				break;
			case 4:
				Intent templateIntent = new Intent(this, TemplateActivity.class);
				startActivityForResult(templateIntent, LOAD_TEMPLATE);
				break;

			}
		}

		/**
		 * A long press opens the pickers directly, skipping the popup and the options list.
		 * Returning false leaves the long press unconsumed, so the view also delivers its normal
		 * click when the finger lifts.
		 */
		@Override
		public boolean onLongClick(View v) {
			if (v.getId() == R.id.img_xiangce) {
				startSelectOriginalPicturesActivity();
			} else if (v.getId() == R.id.img_shuiyin) {
				startSelectWatermarkPictureActivity();
			}
			return false;
		}

		private void startSelectWatermarkPictureActivity() {
			Intent intent=new Intent(this,SelectWatermarkPictureActivity.class);
			intent.putExtra("activity_tag", "img");
			startActivityForResult(intent, LOAD_FROM_GALLERY);
		}

		/**
		 * Inflates the layout, wires the click and long-click listeners, and seeds the alpha seek
		 * bar from the saved alpha. Only then does initMainView draw the first picture and
		 * watermark.
		 */
		private void initViews() {
			setContentView(R.layout.activity_img_main);

			mButtonImage = (Button) this.findViewById(R.id.btn_load_img);
			
			mOriginalPictureButton = (ImageView) this.findViewById(R.id.img_xiangce);
			mWatermarkButton = (ImageButton) this.findViewById(R.id.img_shuiyin);
			
			mWaterMarkImageView = (GifWatermarkImageView) this.findViewById(R.id.iv_watermark);
			
			mWaterMarkVideoView = (VideoWatermarkImageView) this.findViewById(R.id.video_watermark); //视频view
			mWaterMarkVideoControl = (Button) this.findViewById(R.id.video_watermark_control);
			mWaterMarkRelativeLayout = (RelativeLayout) this.findViewById(R.id.video_watermark_layout);
			
			mBackgroundLayout = (ImageView) findViewById(R.id.idlayout);
			mButtonSave = (ImageButton) this.findViewById(R.id.btn_save_share);
			verticalAlphaSeekBar = (VerticalSeekBar) findViewById(R.id.verticalSeekBar);
			mSrcImage = (GifImageView) findViewById(R.id.imgview_src);
			
			mButtonImage.setOnClickListener(this);
			mButtonSave.setOnClickListener(this);
			
			mOriginalPictureButton.setOnClickListener(this);
			mWatermarkButton.setOnClickListener(this);
			
			mOriginalPictureButton.setOnLongClickListener(this);
			mWatermarkButton.setOnLongClickListener(this);
			
			verticalAlphaSeekBar.setProgress(MyConfig.getDefaultWatermarkAlpha(this));
			verticalAlphaSeekBar.setOnSeekBarChangeListener(verticalSeekBarChangeListener);
			// Two listeners share this seek bar: verticalSeekBarChangeListener records the
			// progress, and this one applies it when the drag ends. GIF picture marks get a toast
			// instead of an alpha change.
			verticalAlphaSeekBar.setOnVerticalSeekBarChangeListener(new VerticalSeekBar.OnVerticalSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if(isGifWatermark()==true){
						Toast.makeText(ImgMainActivity.this, R.string.gif_alpha_warm, Toast.LENGTH_SHORT).show();
					}else{
						// Progress is captured in alphaProgress by onProgressChanged and applied only
						// when the drag ends.
						MyConfig.setDefaultWatermarkAlpha(mContext, alphaProgress);
						scrollMakeBitmapAlpha(alphaProgress);
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
			});
			
			// A tap inside the watermark reopens the editor that made it: the text dialog, the
			// picture picker, or the custom template screen. Stickers and video marks ignore the
			// tap.
			mWaterMarkImageView.setOnWaterMarkViewTouchListener(new ImgWaterMarkImageView.OnWaterMarkViewTouchListener() {
				
				@Override
				public void onWaterMarkViewTouchEvent(MotionEvent event) {
					
				}
				
				@Override
				public void onTouchInTheWaterMark() {
					int type = MyConfig.getDefaultWatermarkWatermarkType(ImgMainActivity.this);
					if(type==MyConfig.WATERMARK_TYPE_WORD){
						MTDialogManager.getInstance().showWatermarkSettingDialog(ImgMainActivity.this, ImgMainActivity.this);
					}else if(type==MyConfig.WATERMARK_TYPE_PICTURE){
						startSelectWatermarkPictureActivity();
					}else if(type==MyConfig.WATERMARK_TYPE_TEMPLATE){
						Intent intent = new Intent(ImgMainActivity.this, CustomizeMainActivity.class);
						startActivityForResult(intent, LOAD_DEFINE_TEMPLATE);
					}
				}
			});
			
			mWaterMarkVideoView.setVideoControlButton(mWaterMarkVideoControl);
			// Playback starts only while the saved type is video with an ".mp4" path, so a video
			// that finishes preparing after the user has switched kinds stays still. Exceptions
			// from start are ignored.
			mWaterMarkVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

				@Override
				public void onPrepared(MediaPlayer player) {
					try{
						L.l("============video prepare ok====now====");
						if(isVideoWatermark()){
							player.start();  //启动自动播放
						}
					}catch(Exception e){}
				}
			});
			
			initMainView();
		}

		/**
		 * Stricter than isVideoWatermarkType: the saved path must also end with ".mp4"
		 * (case-sensitive).
		 */
		private boolean isVideoWatermark(){
			return ((isVideoWatermarkType()==true)&&(MyConfig.getDefaultWatermarkPath(this).endsWith(".mp4")==true));
		}
		
		/**
		 * A GIF mark is a picture-type watermark whose saved path ends with ".gif". It is kept as
		 * an animated drawable on screen and is re-encoded frame by frame by saveGifAllFrame when
		 * saving.
		 */
		private boolean isGifWatermark(){
			return ((isPictureWatermark()==true)&&(MyConfig.getDefaultWatermarkPath(this).endsWith(".gif")==true));
		}
		
		private static final int PICTURE_VIDEO_UPDATE = 11;
		private static final int PICTURE_VIDEO_FINISH = 12;
		/**
		 * Polls the service about once a second while a video job runs. Each UPDATE forwards the
		 * service percentage to the dialog when it lies in 0..99, then queues the next UPDATE.
		 * With no bound service the chain stops. FINISH stops polling, closes the dialog, and
		 * opens FinishedWatermarkActivity only when a done broadcast has set m_bIsSaveSucceed.
		 */
		private Handler mPictureVideoHandler = new Handler(){
			

			@Override
			public void handleMessage(Message msg) {
				if(msg.what == PICTURE_VIDEO_UPDATE){
					L.l("========update========");
					if(mWaterMarkingService != null){
						int nPercent = mWaterMarkingService.getPercent();
						L.l("=========now ===npercent:"+nPercent);
						if(progressDialog != null && progressDialog.isShowing() && (nPercent >= 0) && (nPercent < 100)){
							// Sent as UPDATEVALUE with a maximum of 100, so a percent of 42 fills
							// 42 of 100 and the title shows progress_msg formatted with "42".
							Message tempmsg = new Message();
		            		tempmsg.what = PROGRESS_DIALOG_UPDATEVALUE;
		            		tempmsg.arg1 = nPercent;
		            		tempmsg.arg2 = 100;
		            		tempmsg.obj = getString(R.string.progress_msg,""+nPercent);
		            		mProgressHandler.sendMessage(tempmsg);
						}
						
						if(nPercent >=100){
							removeMessages(PICTURE_VIDEO_UPDATE);
						}
						
						sendEmptyMessageDelayed(PICTURE_VIDEO_UPDATE, 1000);
					}
				}else if (msg.what == PICTURE_VIDEO_FINISH) {
					removeMessages(PICTURE_VIDEO_UPDATE);
					mProgressHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
						if(m_bIsSaveSucceed==true){
							Intent in = new Intent(ImgMainActivity.this,FinishedWatermarkActivity.class);
							startActivity(in);
						}
				}
			}
		};
		
		/**
		 * With images chosen, the last path is taken from the cache or decoded, blurred into the
		 * backdrop and shrunk into the thumbnail; mSrcImage and the watermark layout follow in the
		 * UI_UPDATE_SELECTED message. With none chosen, a random built-in picture fills every view
		 * at once. Both branches rebuild the watermark from saved settings with doWatermarkImg.
		 * The thumbnail popup reruns this after each removal.
		 */
		public void initMainView() {
			if (mListImgFiles.size() > 0) {
				String path = mListImgFiles.get(mListImgFiles.size() - 1);
				mRightShuiyinImg = doWatermarkImg();
				try {
					mFirstLoadedImg=getFirstLoadingImg(path);

					mBlurBackgroundImg = BitmapUtil.blur(this, mFirstLoadedImg, MyConfig.getScreenWidth(this), MyConfig.getScreenHeight(this));
				} catch (Exception e) {
					e.printStackTrace();
				}
				mBackgroundLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), mBlurBackgroundImg));
				mLeftBottomImg = ThumbnailUtils.extractThumbnail(mFirstLoadedImg, MyConfig.BOTTOM_SQURE_WIDTH, MyConfig.BOTTOM_SQURE_HEIGHT);
				mOriginalPictureButton.setImageBitmap(mLeftBottomImg);
				mWatermarkButton.setImageBitmap(mRightShuiyinImg);
				// updateWatermarkView reads mSrcImage's size, which is 0 until the view has been
				// laid out, so this step is posted 250 ms later.
				mHandler.sendEmptyMessageDelayed(UI_UPDATE_SELECTED, 250);
			} else {
				Random r = new Random();
				mRightShuiyinImg = doWatermarkImg();
				// With three entries in mDefaultImg, nextInt picks index 0, 1 or 2.
				mFirstLoadedImg=BitmapUtil.getBitmapDecodeStreamFromId(this, mDefaultImg[r.nextInt(mDefaultImg.length)]);


				mBlurBackgroundImg = BitmapUtil.blur(this, mFirstLoadedImg, MyConfig.getScreenWidth(this), MyConfig.getScreenHeight(this));
				mBackgroundLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), mBlurBackgroundImg));
				mOriginalPictureButton.setImageBitmap(ThumbnailUtils.extractThumbnail(mFirstLoadedImg, MyConfig.BOTTOM_SQURE_WIDTH, MyConfig.BOTTOM_SQURE_HEIGHT));
				mWatermarkButton.setImageBitmap(mRightShuiyinImg);
				mSrcImage.setImageBitmap(mFirstLoadedImg);
			}
		}

		// 相册弹出框
		private PopupWindow showPicturesPopupWindow(Context context,int layout, int bgRes) {
			// 一个自定义的布局，作为显示的内容
			View contentView = LayoutInflater.from(context).inflate(layout, null);
			// Builds the thumbnail strip over mListImgFiles. A tap on the position just past the
			// last image opens the picker for more images; any other tap previews that image
			// through setPreviewView.
			HorizontalListView hlv = (HorizontalListView)contentView.findViewById(R.id.img_horizon_listview2);

			final HorizontalListViewAdapter mHorizontalListViewAdapter = new HorizontalListViewAdapter(this,mListImgFiles);
			hlv.setAdapter(mHorizontalListViewAdapter);
			hlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
					if (index == mListImgFiles.size()) {
						startSelectOriginalPicturesActivity();
					} else {
						setPreviewView(index);
					}
				}

			});
			hlv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,int index, long id) {
					
					// Removing an image rebuilds the main view. Once the list is empty,
					// initMainView switches to a random default image. The trailing "add" cell
					// removes nothing.
					if(index < mListImgFiles.size()){
						mListImgFiles.remove(index);
					}
					// The adapter is given the same list field again before notifyDataSetChanged,
					// so it redraws without the removed path.
					mHorizontalListViewAdapter.setImgPath(mListImgFiles);
					mHorizontalListViewAdapter.notifyDataSetChanged();//删除所选动作
					initMainView();
					Toast.makeText(ImgMainActivity.this, getResources().getString(R.string.cancel_select_success),Toast.LENGTH_SHORT).show();
					
					return false;
				}
			});

			// Focusable popup with a background. The caller positions and shows it, and onKeyDown
			// and onPause dismiss it.
			PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
	        popupWindow.setBackgroundDrawable(getResources().getDrawable(bgRes)); 
			return popupWindow;
		}

		/**
		 * Registered in onCreate and unregistered in onDestroy.
		 */
		private UpdateBroadcastReceiver mUpdateBroadcastReceiver = new UpdateBroadcastReceiver();
		
		/**
		 * Turns the service's video broadcasts into handler messages. Done deletes the temporary
		 * GIF, marks success and finishes. Cancel finishes without marking success. Update
		 * triggers one poll of the service percentage.
		 */
		class UpdateBroadcastReceiver extends BroadcastReceiver{

			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals("image_video_action_watermarking_done")){
					ViewUtils.showToastShort(ImgMainActivity.this , R.string.str_video_watermarking_done);
					deleteTempWatermarkGif();
					m_bIsSaveSucceed=true;
					mPictureVideoHandler.sendEmptyMessage(PICTURE_VIDEO_FINISH);
					
				}else if(intent.getAction().equals("image_video_action_watermarking_cancel")){
					ViewUtils.showToastShort(ImgMainActivity.this , R.string.str_video_watermarking_canceled);
					mPictureVideoHandler.sendEmptyMessage(PICTURE_VIDEO_FINISH);
				}else if(intent.getAction().equals("iamge_video_action_watermarking_update")){
					mPictureVideoHandler.sendEmptyMessage(PICTURE_VIDEO_UPDATE);
				}
			}
			
		}
		/**
		 * Runs the per-image save loop off the main thread. Its constructor runs on the caller's
		 * thread and replaces the shared progressDialog with a fresh horizontal one whose maximum
		 * is the image count. onPreExecute shows that dialog through mProgressHandler.
		 */
		class SaveImagesProcessTask extends AsyncTask<List, Integer, Boolean> {
			Context mContext = null;
			public SaveImagesProcessTask(Context ctx) {
				mContext = ctx;
				progressDialog = null;
				progressDialog = new ProgressDialog(ctx);
				progressDialog.setTitle(ctx
						.getString(R.string.str_processing));
				progressDialog.setProgress(0);
				progressDialog.setMax(mListImgFiles.size());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
			}

			@SuppressWarnings("unchecked")
			@Override
			protected Boolean doInBackground(List... datas) {

				saveBitmapByThread(datas[0]);

				return null;
			}

			/**
			 * For each path there is a 200 ms pause and a GC hint, and then the job is queued.
			 * dealVideoSpacePath first renames a file whose name contains spaces to the same name
			 * without them, the job is built with that path, and the second call renames the file
			 * back. Example: "/a/my pic.jpg" becomes "/a/mypic.jpg" for the job and then returns
			 * to its original name.
			 */
			private void saveBitmapByThread(List<String> datas) {

				for (int i = 0; i < datas.size(); i++) {

					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					
					String originalFilePathName = datas.get(i);
					System.gc();

					//去掉路径中的空格
					originalFilePathName = dealVideoSpacePath(originalFilePathName, null);
					
					saveCurrentBitmap(i,  originalFilePathName);
					
					//保存完后再恢复回去
					dealVideoSpacePath(originalFilePathName, datas.get(i));
				}
				return;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
			}

			/**
			 * For image jobs the dialog is closed here, the image-folder singleton is refreshed
			 * and a saved toast is shown. For a video job the dialog stays up until
			 * mPictureVideoHandler closes it on the service's done or cancel broadcast.
			 */
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				if(isVideoWatermark()==false){ //如果不是视频水印
				mProgressHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
				// The temporary GIF stays: the service's picture jobs, started above, still read
				// it. The next GIF save replaces it.
				
				GetImageFolderSingleInstance.Instance(ImgMainActivity.this).flashInit();
				
				startShareWatermarkPicturesActivity();
				}
			}
		}
		
		/**
		 * With outPath null, spaces are stripped from orignalPath and the file is renamed to that
		 * name; the result is the new absolute path, or the stripped path if the rename fails. A
		 * name without spaces comes back unchanged with no file work. With outPath given and no
		 * spaces in orignalPath, the file is renamed to outPath; if orignalPath has spaces,
		 * outPath is ignored. An empty target file is created first when none exists.
		 */
		private String dealVideoSpacePath(String orignalPath,String outPath){
			String strRet="";
			if(orignalPath!=null&&(orignalPath.contains(" ")||orignalPath.contains(" "))){
				String tempPath=orignalPath.replaceAll(" ", "");
				strRet=tempPath;
			}else{
				if(outPath!=null){
					strRet=outPath;
				}else{
					strRet=orignalPath;
					return strRet;
				}
			}
			File file=new File(orignalPath);
			File fileTemp=new File(strRet);
			boolean bRet = false;
			if(fileTemp.exists()){
				bRet=file.renameTo(fileTemp);
			}else{
				try {
					fileTemp.createNewFile();
					bRet=file.renameTo(fileTemp);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			strRet = (bRet==true)?fileTemp.getAbsolutePath():strRet;
			return strRet;
		}
		
		/**
		 * Cleared when a video job starts and set by the done broadcast. The FINISH message reads
		 * it to decide whether to open FinishedWatermarkActivity.
		 */
		private boolean m_bIsSaveSucceed=false;
		/**
		 * Builds one WaterMarkingCmd for image position and hands it to the service. For image and
		 * GIF marks, the overlay's mViewWidth and mViewHeight are divided by that image's fit
		 * scale, and the stored centre gives the top-left corner. Example: a 200x100 overlay at
		 * scale 0.27 becomes 740x370 image pixels, and a centre of (2000,1500) gives left 1630 and
		 * top 1315.
		 */
		private boolean saveCurrentBitmap(int position,String imagePath) {
			
			String outImagePath = dealOutImgPath(imagePath, isGifWatermark());
			
			String dealWatermarkImgPath = dealWatermarkImgPath(position);
			int waterMarkWidth = 0;
			int waterMarkHeight = 0;
			int waterMarkLeft = 0, waterMarkTop = 0;
			if(isVideoWatermark() == false){
				waterMarkWidth = (int) (mWaterMarkImageView.mViewWidth / m_fImgZoomScale
						.get(position));
				waterMarkHeight = (int) (mWaterMarkImageView.mViewHeight / m_fImgZoomScale
						.get(position));
				waterMarkLeft = ((int) m_pfImgMarkCenter.get(position).x - (waterMarkWidth / 2));
				waterMarkTop = ((int) m_pfImgMarkCenter.get(position).y - (waterMarkHeight / 2));
			}else{
						// For a video mark the fit scale is worked out again from the file header.
						// The video view's size, and its position within its parent from getX and
						// getY, are divided by that scale to get image pixels.
						int imgLayoutW=mSrcImage.getWidth();
						int imgLayoutHeight=mSrcImage.getHeight();
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(mListImgFiles.get(position),options);
						int outWidth = options.outWidth;
						int outHeight = options.outHeight;
						double fImgWidth=outWidth;
						double fImgHeight=outHeight;
						double fImgWJH=fImgWidth/fImgHeight;
						double fLayoutWJH=((double)imgLayoutW)/imgLayoutHeight;
						double fImgScale=0;
						if (fImgWJH>fLayoutWJH) {//宽度第一顺位
							fImgScale=(double)imgLayoutW/fImgWidth;
							L.l("============1====");
						}else {
							fImgScale=(double)imgLayoutHeight/fImgHeight;
							L.l("============2====");
						}
						
						waterMarkWidth = (int) (mWaterMarkVideoView.getWidth() * (1/fImgScale));
						waterMarkHeight = (int) (mWaterMarkVideoView.getHeight()*(1/fImgScale));
						waterMarkLeft = (int)(mWaterMarkVideoView.getX()*(1/fImgScale));
						waterMarkTop = (int)(mWaterMarkVideoView.getY()*(1/fImgScale));
			
			}
			
			WaterMarkingCmd item = new WaterMarkingCmd(
					imagePath,
					dealWatermarkImgPath, // the image path of the watermark to
												// be drawn
					waterMarkWidth, waterMarkHeight,
					waterMarkLeft, waterMarkTop,
					outImagePath);
			// 4 is passed for video marks and 0 otherwise; both kinds of job get a thread count of
			// 2.
			if(isVideoWatermark()){
				item.setWatermarkType(4);
			}else{
				item.setWatermarkType(0);
			}
			item.setThreadCount(2);

			try {
				// A video job gets a preview path in VideoPath named after the output file without
				// its extension, so an output ".../clip.mp4" gives ".../clip". The watermark
				// video's duration goes along with the job, and polling starts at once instead of
				// waiting for the first update broadcast.
				if(isVideoWatermark() == true){
						item.setPreviewVideoImagePath(AllConstanceData.VideoPath+File.separator+
								outImagePath.substring(outImagePath.lastIndexOf(File.separator) + 1, 
										                    outImagePath.lastIndexOf(".")));
						m_bIsSaveSucceed=false;
						// 视频的水印
						MyConfig.setIsHardDecode(this, 0);
						
						String type = MyConfig.getIsHardDecode(this) ? "type_hard_decode" : "type_soft_decode";
						
						MTWaterMarkingManager.starWaterMarkingService(
								this, item, getVideoDuration(dealWatermarkImgPath),
								"iamge_video_action_watermarking_update", 
								"image_video_action_watermarking_done", 
								"image_video_action_watermarking_cancel", 
								type);
						mPictureVideoHandler.sendEmptyMessage(PICTURE_VIDEO_UPDATE);
				}else{
					
					// An image job moves the dialog to position out of the image count, so the
					// first image shows 0 of the total.
					Message message = new Message();
	            	message.what = PROGRESS_DIALOG_UPDATEVALUE;
	            	message.arg1 = position;
	            	message.arg2 = mListImgFiles.size();
	            	message.obj = mContext.getResources().getString(R.string.str_processing);
	            	mProgressHandler.sendMessage(message);
	            	
	            	MTWaterMarkingManager.starWaterMarkingService(
	            			this, item, 
	            			MyConfig.getIsHardDecode(this)==true?"type_hard_decode":"type_soft_decode"
	            			);
				}
				return true;
				
			} catch (Exception e) {
				e.printStackTrace();
				saveStringToFile(AllConstanceData.ImageTempPath+File.separator+
						"errorlog.txt", e.toString());
				return false;
			}
		}

		/**
		 * Deletes and recreates the file, so it holds only this content; append mode on the fresh
		 * file writes from the start. An IOException is only printed.
		 */
		private void saveStringToFile(String strFilePath,String content) {  
		
	    try  
	    {

	        File file = new File(strFilePath);
	        if (!file.exists()) {  
	            file.createNewFile();  
	        } else {  
	        	file.delete();
	        	file.createNewFile();
	        }  
	        //文件完整绝对路径  
	        //如果		这里的文件没有被关闭，内容将存在缓存，不会写入文件  
	        final String FILE_TXT = file.getAbsolutePath();  
	        FileWriter fw = new FileWriter(FILE_TXT, true);  
	        BufferedWriter writer = new BufferedWriter(fw);  
	        writer.write(content);  
	        writer.close();  
	    }  
	    catch(IOException iox)  
	    {  
	        iox.printStackTrace();  
	    }
		}
		
		/**
		 * Reads the duration metadata, which is given in milliseconds. Any failure, including a
		 * bad path or missing metadata that makes parseInt throw, returns 0.
		 */
		private int getVideoDuration(String strPath){
			int duration = 0;
	
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();  
		try  
		{  
		    if (!strPath.isEmpty())  
		    {  
		        mmr.setDataSource(strPath);  
		    }  
		    String str = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		    duration = Integer.parseInt(str);
		}  
		catch(Exception e){  
		}  
		return duration;
		}
		
		/**
		 * Produces the file the service stamps onto the image. GIF marks get a re-encoded GIF,
		 * video-type marks pass their own path, and other marks render the overlay drawable
		 * through its matrix at scale 1.0 into tmp_watermark.png. That PNG is written again for
		 * every position in the list.
		 */
		private String dealWatermarkImgPath(int position) {
			String strRet = "";
			//判断是gif 和 是否是png
			if (isGifWatermark()) {
				// gif watermark 需要另外的处理
				strRet = saveGifAllFrame(position);
			} else if(isVideoWatermarkType() == true){
				strRet =MyConfig.getDefaultWatermarkPath(this);
			} else {
				Matrix matrix = mWaterMarkImageView.getWaterMarkMatrix(1.0f);
				Drawable dr = mWaterMarkImageView.getWaterMarkDrawable();
				Bitmap watermarkBitmap = DrawableBitmapUtils.drawableToBitmap(dr);
				// Marking the copy as having alpha keeps transparent areas transparent through the
				// matrix copy and the PNG encoding.
				watermarkBitmap.setHasAlpha(true);
				Bitmap mergeBitmap = Bitmap.createBitmap(watermarkBitmap,0,0,watermarkBitmap.getWidth(),watermarkBitmap.getHeight(),matrix,true);
				String makeImagePath = AllConstanceData.ImageTempPath
						+ File.separator + "tmp_watermark.png";
				strRet = saveTempBitmap(mergeBitmap, makeImagePath,false);
			}
			return strRet;
		}

		/**
		 * Chooses the output folder and extension. A video mark gets .mp4 in VideoPath. A GIF
		 * source or a GIF mark gets .gif, also in VideoPath. Otherwise a source ending in "png"
		 * gets .png in PicturePath, and anything else .jpg. An empty file is created at the chosen
		 * path when none exists.
		 */
		private String dealOutImgPath(String imagePath,boolean isGifImgPath) {
			String strRet = "";
			if(isVideoWatermark() == true){
				String file_name = FileUtils.generateFileName(FileUtils.PREFIX_VIDEO, ".mp4");
				strRet = AllConstanceData.VideoPath + File.separator + file_name;
				
			}else if(imagePath.endsWith("gif") == true
					|| isGifImgPath == true){
				String file_name = FileUtils.generateFileName(FileUtils.PREFIX_PICTURE, ".gif");
				strRet = AllConstanceData.VideoPath + File.separator + file_name;
				
			} else {
					if(imagePath.endsWith("png") == true){
						String file_name = FileUtils.generateFileName(FileUtils.PREFIX_PICTURE, ".png");
						strRet = AllConstanceData.PicturePath + File.separator + file_name;

					} else {
						String file_name = FileUtils.generateFileName(FileUtils.PREFIX_PICTURE, ".jpg");
						strRet = AllConstanceData.PicturePath + File.separator + file_name;
					}
				
				}
			
			File file = new File(strRet);
			if(file.exists() == false){
				try {
					file.createNewFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return strRet;
		}

		/**
		 * Only shows a short saved toast.
		 */
		private void startShareWatermarkPicturesActivity() {
			Toast.makeText(this, "已保存到素材！", Toast.LENGTH_SHORT).show();
		}

		private VerticalSeekBar verticalAlphaSeekBar;

		/**
		 * Last progress recorded by verticalSeekBarChangeListener. It starts at 0 and is applied
		 * only when a drag ends.
		 */
		private int alphaProgress = 0;
		
		
		/**
		 * Rebuilds mRightShuiyinImg from the saved kind and path, using the alpha just stored in
		 * MyConfig. A video mark leaves mRightShuiyinImg as it was. For GIF marks the overlay
		 * reloads the animated file, and only the button gets the rebuilt bitmap.
		 */
		public void scrollMakeBitmapAlpha(int progress) {
			if(MyConfig.getDefaultWatermarkWatermarkType(this)==MyConfig.WATERMARK_TYPE_WORD){
				mRightShuiyinImg = ImageUtil.createBitmapFromBitmap(
						MyConfig.getDefaultWatermarkColor(mContext)
						, MyConfig.getDefaultWatermarkBackgroundColor(mContext)
						, new float[] { 5, 2, 2,
								MyConfig.getDefaultWatermarkShadowColor(mContext) },
						MyConfig.getDefaultWatermarkText(mContext)
						, MyConfig.getDefaultWatermarkAlpha(mContext)
						, MyConfig.getDefaultTypeface(mContext)
						, null, DpiHelper.getDpi(mContext));
				
			}else if(MyConfig.getDefaultWatermarkWatermarkType(this)==MyConfig.WATERMARK_TYPE_PICTURE){

				Bitmap watermarkBitmap = BitmapFactory.decodeFile(MyConfig.getDefaultWatermarkPath(this));
				if(watermarkBitmap!=null){
				double fDivisionZoom=(double)watermarkBitmap.getWidth()/watermarkBitmap.getHeight();
				// Picture marks are shrunk to the saved watermark height while keeping their
				// ratio. Example: a 400x200 picture with a saved height of 150 has ratio 2.0 and
				// becomes 300x150 before the alpha is applied.
				watermarkBitmap=ThumbnailUtils.extractThumbnail(watermarkBitmap,(int)(MyConfig.getImgWatermarkHeight()*fDivisionZoom), MyConfig.getImgWatermarkHeight());
				
				mRightShuiyinImg = ImageUtil.getTransparentBitmap(
						watermarkBitmap
						, MyConfig.getDefaultWatermarkAlpha(this));
				}else{
					mRightShuiyinImg = null;
				}
				
			}else if(MyConfig.getDefaultWatermarkWatermarkType(this)==MyConfig.WATERMARK_TYPE_TEMPLATE){
				mRightShuiyinImg = ImageUtil.getTransparentBitmap(
						BitmapFactory.decodeFile(MyConfig.getDefaultWatermarkPath(this))
						, MyConfig.getDefaultWatermarkAlpha(this));
			}else if(MyConfig.getDefaultWatermarkWatermarkType(this)==MyConfig.WATERMARK_TYPE_STICK){
				mRightShuiyinImg = ImageUtil.getTransparentBitmap(
						CoverImageManager.getStickEncrypt(MyConfig.getDefaultWatermarkPath(this))
						, MyConfig.getDefaultWatermarkAlpha(this));
			}
			if(mRightShuiyinImg==null){// the picture, template or sticker is gone: the text mark doWatermarkImg shows for it
				mRightShuiyinImg = doWatermarkImg();
			}
			Drawable dr = isGifWatermark() ? getDrawableByPath(MyConfig.getDefaultWatermarkPath(this)):DrawableBitmapUtils
					.bitmapToDrawable(getResources(), mRightShuiyinImg);
			mWaterMarkImageView.setWaterMarkDrawable(dr);
			mWatermarkButton.setImageBitmap(mRightShuiyinImg);
		}

		/**
		 * Records the progress only. The bitmap is rebuilt once, in the vertical listener's
		 * onStopTrackingTouch.
		 */
		SeekBar.OnSeekBarChangeListener verticalSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				alphaProgress = progress;
				
			}
		};
		
		/**
		 * Recreated for each save by SaveImagesProcessTask. It is shown, updated and closed
		 * through mProgressHandler messages, and onPause also dismisses it.
		 */
		private ProgressDialog progressDialog;
		/**
		 * Set and cleared by conn, and null until the binding completes.
		 */
		private WaterMarkingService mWaterMarkingService;
		private WaterMarkingServiceConn conn = new WaterMarkingServiceConn();
		/**
		 * Message codes for mHandler; initMainView sends UI_UPDATE_SELECTED.
		 */
		private int UI_UPDATE_DEFAULT = 1;
		private int UI_UPDATE_SELECTED = 2;
		
		/**
		 * UI_UPDATE_SELECTED shows the last chosen image and lays out the watermark.
		 * UI_UPDATE_DEFAULT lays it out only when mSrcImage has a height; otherwise it sets
		 * FirstUpdate so that onWindowFocusChanged does it later.
		 */
		Handler mHandler = new Handler() {

			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if (msg.what == UI_UPDATE_SELECTED) {
					mSrcImage.setImageDrawable(getDrawableByPath(mListImgFiles.get(mListImgFiles.size() - 1)));
					updateWatermarkView();
				} else if (msg.what == UI_UPDATE_DEFAULT) {
					L.l("==============update default====="+String.valueOf(mFirstLoadedImg));
					
					if(mSrcImage.getHeight() > 0){
						updateWatermarkView();
					}else{
						FirstUpdate = 1;
					}
				}
			}
		};
		
		/**
		 * For image marks, the overlay is sized to the picture's fitted rectangle and the
		 * watermark is reset to that rectangle's middle. Example: a 4000x3000 picture in a
		 * 1080x1500 view gives a 1080x810 overlay and a centre at (540, 750 - 345) = (540, 405).
		 * For video marks, the video layout is fitted and the saved video is loaded again.
		 */
		private void updateWatermarkView(){
			if(isVideoWatermark() == false){
				showImgWatermark();
				mWaterMarkImageView.setFramePadding(0);
				L.ll("========here=====");
				PointF pf = new PointF();
				ViewGroup.LayoutParams params = mWaterMarkImageView
						.getLayoutParams();
				if (((double) (mFirstLoadedImg.getWidth()) / mFirstLoadedImg
						.getHeight()) > ((double) (mSrcImage.getWidth()) / mSrcImage
						.getHeight())) {
					double temp = (double) mSrcImage.getWidth()
							/ mFirstLoadedImg.getWidth();
					int h = (int) (mFirstLoadedImg.getHeight() * temp);
					params.height = (int) (mFirstLoadedImg.getHeight() * temp);
					params.width = mSrcImage.getWidth();
					mWaterMarkImageView.setLayoutParams(params);
					pf.x = mSrcImage.getWidth() / 2;
					pf.y = mSrcImage.getHeight() / 2
							- ((mSrcImage.getHeight() - h) / 2);
				} else {
					double temp = (double) mSrcImage.getHeight()
							/ mFirstLoadedImg.getHeight();
					int w = (int) (mFirstLoadedImg.getWidth() * temp);
					params.height = mSrcImage.getHeight();
					params.width = (int)(mFirstLoadedImg.getWidth() * temp);
					mWaterMarkImageView.setLayoutParams(params);
					pf.x = mSrcImage.getWidth() / 2
							- ((mSrcImage.getWidth() - w) / 2);
					pf.y = mSrcImage.getHeight() / 2;
				}
				mWaterMarkImageView.setCenterPoint(pf);
				
				Drawable dr = isGifWatermark() ? getDrawableByPath(MyConfig.getDefaultWatermarkPath(this)) : DrawableBitmapUtils
						.bitmapToDrawable(getResources(), mRightShuiyinImg);
				mWaterMarkImageView.setWaterMarkDrawable(dr);
				mWaterMarkImageView.setEditable(true);
				mWaterMarkImageView.invalidate();
			}else{
				L.l("============adjust video layout====");
				
				showVideoWatermark();
				adjustVideoWatermarkLayout();
							    // mRightShuiyinImg holds the frame doWatermarkImg took from the
							    // video, so its size sets the video's aspect.
							    int width = mRightShuiyinImg.getWidth();
							    int height = mRightShuiyinImg.getHeight();
							    mWaterMarkVideoView.setVideoScale(width,height);
							    mWaterMarkVideoView.setVideoPath(MyConfig.getDefaultWatermarkPath(this));
							    mWatermarkButton.setImageBitmap(mRightShuiyinImg);   //设置下面打开空间图标
							}
		}
		
		

		/**
		 * All dialog changes pass through this main-thread handler, because SaveImagesProcessTask
		 * posts its progress from a background thread. SHOW shows the dialog when hidden, DISMISS
		 * closes it, and UPDATEVALUE takes the title from obj, the maximum from arg2 and the
		 * progress from arg1.
		 */
		Handler mProgressHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if (PROGRESS_DIALOG_SHOW == msg.what) {
					if (progressDialog != null && !progressDialog.isShowing()) {
						progressDialog.show();
					}
				} else if (PROGRESS_DIALOG_DISMISS == msg.what) {
					progressDialog.dismiss();
				} else if (PROGRESS_DIALOG_UPDATEVALUE == msg.what) {
					progressDialog.setTitle((String)msg.obj);
					progressDialog.setMax(msg.arg2);
					progressDialog.setProgress(msg.arg1);
				}
			}
		};
		
		/**
		 * Message codes for mProgressHandler. They share values with mHandler's codes but go to a
		 * different handler.
		 */
		private int PROGRESS_DIALOG_SHOW = 1;
		private int PROGRESS_DIALOG_DISMISS = 2;
		private int PROGRESS_DIALOG_UPDATEVALUE = 3;

		/**
		 * Builds the watermark bitmap from saved settings without touching any view. Text marks
		 * are drawn from the saved colour, background, shadow, text, alpha, typeface and dpi.
		 * Picture and sticker marks are shrunk to the saved watermark height and get the saved
		 * alpha, while templates keep their own size. When a picture, template or sticker cannot
		 * be loaded, a text mark is drawn instead. Video marks return the first frame, or null if
		 * reading the source throws. Any other type gives null.
		 */
		private Bitmap doWatermarkImg() {
			
			Bitmap temp = null;
			if(MyConfig.getDefaultWatermarkWatermarkType(this)==MyConfig.WATERMARK_TYPE_WORD){
				temp = ImageUtil.createBitmapFromBitmap(
						MyConfig.getDefaultWatermarkColor(mContext)
						, MyConfig.getDefaultWatermarkBackgroundColor(mContext)
						, new float[] { 5, 2, 2,
								MyConfig.getDefaultWatermarkShadowColor(mContext) },
								MyConfig.getDefaultWatermarkText(mContext)
						, MyConfig.getDefaultWatermarkAlpha(mContext)
						, MyConfig.getDefaultTypeface(mContext)
						, null, DpiHelper.getDpi(mContext));

				
			}else if(MyConfig.getDefaultWatermarkWatermarkType(this)==MyConfig.WATERMARK_TYPE_PICTURE){
				Bitmap watermarkBitmap = BitmapFactory.decodeFile(MyConfig.getDefaultWatermarkPath(this));
				if(watermarkBitmap!=null){
				double fDivisionZoom=(double)watermarkBitmap.getWidth()/watermarkBitmap.getHeight();
				watermarkBitmap=ThumbnailUtils.extractThumbnail(watermarkBitmap,(int)(MyConfig.getImgWatermarkHeight()*fDivisionZoom), MyConfig.getImgWatermarkHeight());
				
				temp = ImageUtil.getTransparentBitmap(
						watermarkBitmap
						, MyConfig.getDefaultWatermarkAlpha(this));
				}else{

				temp = ImageUtil.createBitmapFromBitmap(
						MyConfig.getDefaultWatermarkColor(mContext)
						, MyConfig.getDefaultWatermarkBackgroundColor(mContext)
						, new float[] { 5, 2, 2,
								MyConfig.getDefaultWatermarkShadowColor(mContext) },
								MyConfig.getDefaultWatermarkText(mContext)
						, MyConfig.getDefaultWatermarkAlpha(mContext)
						, MyConfig.getDefaultTypeface(mContext)
						, null, DpiHelper.getDpi(mContext));
				}
				
			}else if(MyConfig.getDefaultWatermarkWatermarkType(this)==MyConfig.WATERMARK_TYPE_TEMPLATE){
				String tempStr = MyConfig.getDefaultWatermarkPath(this);
				File f = new File(tempStr);
				if(f.exists()){
					temp = ImageUtil.getTransparentBitmap(BitmapFactory.decodeFile(tempStr),MyConfig.getDefaultWatermarkAlpha(this));
				}
				
				if(temp==null){
					temp = ImageUtil.createBitmapFromBitmap(
							MyConfig.getDefaultWatermarkColor(mContext)
							, MyConfig.getDefaultWatermarkBackgroundColor(mContext)
							, new float[] { 5, 2, 2,
									MyConfig.getDefaultWatermarkShadowColor(mContext) },
									MyConfig.getDefaultWatermarkText(mContext)
							, MyConfig.getDefaultWatermarkAlpha(mContext)
							, MyConfig.getDefaultTypeface(mContext)
							, temp, DpiHelper.getDpi(mContext));
				}
			}else if(MyConfig.getDefaultWatermarkWatermarkType(this)==MyConfig.WATERMARK_TYPE_STICK){
				
				Bitmap sticktempBitmap = CoverImageManager.getStickEncrypt(MyConfig.getDefaultWatermarkPath(this));
				if(sticktempBitmap!=null){
				double fDivisionZoom=(double)sticktempBitmap.getWidth()/sticktempBitmap.getHeight();
				sticktempBitmap=ThumbnailUtils.extractThumbnail(sticktempBitmap,(int)(MyConfig.getImgWatermarkHeight()*fDivisionZoom), MyConfig.getImgWatermarkHeight());
				
				temp = ImageUtil.getTransparentBitmap(sticktempBitmap
						, MyConfig.getDefaultWatermarkAlpha(this));
				}else{
				temp = ImageUtil.createBitmapFromBitmap(
						MyConfig.getDefaultWatermarkColor(mContext)
						, MyConfig.getDefaultWatermarkBackgroundColor(mContext)
						, new float[] { 5, 2, 2,
								MyConfig.getDefaultWatermarkShadowColor(mContext) },
								MyConfig.getDefaultWatermarkText(mContext)
						, MyConfig.getDefaultWatermarkAlpha(mContext)
						, MyConfig.getDefaultTypeface(mContext)
						, null, DpiHelper.getDpi(mContext));
				}
			}else if(MyConfig.getDefaultWatermarkWatermarkType(this)==MyConfig.WATERMARK_TYPE_VIDEO){
				String path = MyConfig.getDefaultWatermarkPath(this);
				MediaMetadataRetriever mmr = new MediaMetadataRetriever();  
				try  
				{  
				    if (!path.isEmpty())  
				    {  
				        mmr.setDataSource(path);  
				    }  
				    temp = mmr.getFrameAtTime();
				}  
				catch(Exception e){  
					return temp;
				}  
				
				if(temp==null){
					try{
						temp = ImageUtil.createBitmapFromBitmap(
								MyConfig.getDefaultWatermarkColor(mContext)
								, MyConfig.getDefaultWatermarkBackgroundColor(mContext)
								, new float[] { 5, 2, 2,
										MyConfig.getDefaultWatermarkShadowColor(mContext) },
										MyConfig.getDefaultWatermarkText(mContext)
								, MyConfig.getDefaultWatermarkAlpha(mContext)
								, MyConfig.getDefaultTypeface(mContext)
								, temp, DpiHelper.getDpi(mContext));
					}catch(Exception e){}
				}
			}
			return temp;
		}
		
		
		/**
		 * Callback from the text settings dialog. Unless tag equals
		 * WatermarkSettingFragment.isNoClickProgress, it is applied as the seek bar's progress. A
		 * non-null bitmap becomes the new text watermark, and it is placed with
		 * adjustWatermarkCenterPoint only when a source picture is loaded. A tag of 3 also closes
		 * the thumbnail popup.
		 */
		@Override
		public void onClickPopupWindow(int tag,Bitmap bt) {
			if(tag!=WatermarkSettingFragment.isNoClickProgress){
				verticalAlphaSeekBar.setProgress(tag);
			}
			if(bt!=null){
				MyConfig.setDefaultWatermarkWatermarkType(this,MyConfig.WATERMARK_TYPE_WORD);
				mRightShuiyinImg = bt;
				mWatermarkButton.setImageBitmap(mRightShuiyinImg);
				
				showImgWatermark();
				if(mFirstLoadedImg!=null){
					PointF pf = adjustWatermarkCenterPoint();
					mWaterMarkImageView.setCenterPoint(pf);
					mWaterMarkImageView.setWaterMarkDrawable(DrawableBitmapUtils.bitmapToDrawable(
							getResources(), mRightShuiyinImg));
				}
				if(tag==3){
					if (popupWindow != null&&popupWindow.isShowing()) {
						popupWindow.dismiss();
					}
				}
			}
		}
		
		/**
		 * Re-encodes the GIF watermark with the overlay's matrix applied to every frame, so the
		 * saved GIF matches the on-screen transform. Each frame posts progress as frame index out
		 * of the total, titled with the 1-based image number. The result overwrites
		 * temp_watermark.gif. A missing file gives a null drawable, which fails the instanceof
		 * test and returns null.
		 */
		public String saveGifAllFrame(int position){
			GifDrawable gifWatermark = (GifDrawable) getDrawableByPath(MyConfig.getDefaultWatermarkPath(this));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();  
			AnimatedGifEncoder gifEncoder = new AnimatedGifEncoder();  
			gifEncoder.start(bos);
			gifEncoder.setRepeat(0);// 0 表示无限循环播放

			if(gifWatermark instanceof GifDrawable){
				//得到矩阵
				Matrix matrix = mWaterMarkImageView.getWaterMarkMatrix(1.0f);
				int total = gifWatermark.getNumberOfFrames();
				if(total>0){
					// The delay per frame is the total duration divided by the frame count: 2000
					// ms over 20 frames gives 100 ms. A zero frame count skips this step and
					// encodes no frames.
					gifEncoder.setDelay((int)(gifWatermark.getDuration()/total));
				}
				for(int index = 0;index<total;index++){
					Message message = new Message();
	            	message.what = PROGRESS_DIALOG_UPDATEVALUE;
	            	message.arg1 = index;
	            	message.arg2 = total;
	            	message.obj = getString(R.string.str_gif_processing,""+(position+1));
	            	mProgressHandler.sendMessage(message);
					Bitmap tempbitmap = gifWatermark.seekToFrameAndGet(index);
					tempbitmap.setHasAlpha(true);
					//根据矩阵得到新的bitmap
					Bitmap dstbmp = Bitmap.createBitmap(tempbitmap,0,0,tempbitmap.getWidth(),tempbitmap.getHeight(),matrix,true);
					// Black is set as the transparent colour before each frame is added.
					gifEncoder.setTransparent(Color.BLACK);
					gifEncoder.addFrame(dstbmp);
					L.l("==============frame====:"+index);
				}
				gifEncoder.finish();  
				String defaultPath = getTempWatermarkGifPath();
				
				
				File tmpfile = new File(defaultPath);
				if(tmpfile.exists()){
					tmpfile.delete();
				}
			    FileOutputStream fos;  
			    try {  
			    	fos = new FileOutputStream(defaultPath);   
			    	bos.writeTo(fos);  
			    	bos.flush();  
			    	fos.flush();  
			        bos.close();
			        fos.close();
			    } catch (IOException e) {  
			    	e.printStackTrace();  
			    }  
				return defaultPath;
			}
			return null;
		}

		/**
		 * Fixed path shared by saveGifAllFrame, which overwrites it, and by the done broadcast,
		 * which deletes it through deleteTempWatermarkGif.
		 */
		private String getTempWatermarkGifPath() {
			return AllConstanceData.ImageTempPath+File.separator+"temp_watermark.gif";
		}
		
		private void deleteTempWatermarkGif() {
			String defaultPath = getTempWatermarkGifPath();
			File tmpfile = new File(defaultPath);
			if(tmpfile.exists()){
				tmpfile.delete();
			}
		}
		
		// 保存图片到临时目录
		public String saveTempBitmap(Bitmap b, String tempPath,boolean bIsShowToast) {

			// Writes b as a PNG to tempPath and returns that path, or an empty string on any
			// failure; the quality value 100 has no effect on lossless PNG. The temp folder is
			// created first, and a failure there always shows a toast. Every other toast appears
			// only when bIsShowToast is true.
			String str = getString(R.string.img_already_saved, tempPath);

			File tempFile = new File(tempPath);
			File tempDir = new File(AllConstanceData.ImageTempPath);

			if (!tempDir.exists() && !tempDir.mkdirs()) {
				Toast.makeText(this, R.string.failed_to_save_file, Toast.LENGTH_SHORT)
						.show();
				return "";
			}
			try {
				tempFile.createNewFile();
			} catch (IOException e) {
				if(bIsShowToast)
				  Toast.makeText(this, R.string.failed_to_save_file, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				return "";
			}
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(tempFile);
			} catch (FileNotFoundException e) {
				if(bIsShowToast)
				   Toast.makeText(this, R.string.failed_to_save_file, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
				return "";
			}
			b.compress(Bitmap.CompressFormat.PNG, 100, fout);
			try {
				fout.flush();
				if(bIsShowToast)
					Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
			} catch (IOException e) {
				if(bIsShowToast)
					  Toast.makeText(this, R.string.failed_to_save_file, Toast.LENGTH_SHORT).show();
				return "";
			}

			try {
				fout.close();
			} catch (IOException e) {
				return "";
			}
			return tempPath;
		}

	/**
	 * Takes the service from its local binder on connect and clears it on disconnect. The save
	 * button and the progress polling both check the field for null before using it.
	 */
	private class WaterMarkingServiceConn implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			WaterMarkingService.MyServiceBinder inst = (WaterMarkingService.MyServiceBinder) binder;
			mWaterMarkingService = inst.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mWaterMarkingService = null;
		}
		
	}


	
}
