/*
 * Drives a camera screen that takes a photo, lays a movable watermark over it and saves the
 * combined image plus a square thumbnail. The watermark can be text, a picture, a sticker or a
 * template, and its type, file path and alpha are stored through MyConfig. onCreate builds the
 * current mark from those settings, and 200 ms later it picks a default picture size. By default
 * the shutter works in two presses: the first takes the photo, and onTakePictureWithWatermarkEnd
 * shows it under the mark and sets isSavingWatermark. The second press calls saveWaterMark, while
 * cancel drops back to the live preview. With quick shutter on, the capture callback posts
 * PROGRESS_SHOW to mHandler, which saves at once and then resets through PROGRESS_HIDE.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.moutian.manager.CoverImageManager;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.camera.utils.FileOperateUtil;
import com.telsabex.videoclip.camera.view.CameraContainer;
import com.telsabex.videoclip.camera.view.CameraView;
import com.telsabex.videoclip.camera.view.FilterImageView;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.manager.MTDialogManager;
import com.telsabex.videoclip.template.CustomizeMainActivity;
import com.telsabex.videoclip.ui.view.CameraSettingDialogFragment;
import com.telsabex.videoclip.ui.view.ImgWaterMarkImageView;
import com.telsabex.videoclip.ui.view.VerticalSeekBar;
import com.telsabex.videoclip.ui.view.WatermarkSettingFragment;
import com.telsabex.videoclip.utils.DpiHelper;
import com.telsabex.videoclip.utils.FileUtils;
import com.telsabex.videoclip.utils.ImageUtil;
import com.telsabex.videoclip.utils.L;
import com.telsabex.videoclip.utils.MyCatchException;
import com.telsabex.videoclip.utils.MyConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen that handles its own clicks, the container's capture callbacks and the text-watermark
 * dialog callback. onCreate installs it as the default uncaught-exception handler, which works
 * because MyCatchException is usable as Thread.UncaughtExceptionHandler.
 */
public class CameraActivity extends MyCatchException implements View.OnClickListener,
		CameraContainer.TakePictureListener,
		WatermarkSettingFragment.MyPopupWindowListenerInterface {

	public static final String TAG = "CameraAty";
	/**
	 * Preferred picture size for initDefaultSize, matched against Camera.Size width and height in
	 * that order, so it matches a landscape 1920x1080 entry.
	 */
	private static final int DEFAULT_WIDTH = 1920;
	private static final int DEFAULT_HEIGHT = 1080;
	/**
	 * mHandler 的消息类型
	 */
	private static final int PROGRESS_SHOW = 0;
	/**
	 * Message codes for mHandler. PROGRESS_SHOW (0) shows the spinner and runs the quick-shutter
	 * save. PROGRESS_HIDE (1) hides the spinner and returns the watermark view to the live
	 * preview.
	 */
	private static final int PROGRESS_HIDE = 1;

	private CameraContainer mContainer;
	private FilterImageView mThumbView;  //浏览的缩略图
	private ImageView mSwitchCameraView; //转换相机类
	private ImageView mFlashView;
	private ImageView mSettingView;
	private ImageView mBackButton;
	private Button mCameraShutterButton;
	private ImageButton mCancelButton,mWatermarkImageButton;
	private ProgressBar mProgressBar;
	private PopupWindow settingPopupWindow;
	/**
	 * Filled each time the size popup opens, and read by sizeItemClickListener by row index.
	 */
	private List<Camera.Size> sizeList;               //大小的列表

	/**
	 * Last captured picture, set in onTakePictureWithWatermarkEnd and read by saveWaterMark. It is
	 * only recycled in onDestroy, so a cancelled shot stays referenced until the next capture
	 * replaces it.
	 */
	private Bitmap originalBitmap = null;
	/**
	 * True while a captured photo is shown and waiting for a save or a cancel. It decides the
	 * shutter button's save look, its "save" text and whether the cancel button is visible.
	 */
	private boolean isSavingWatermark = false;

	/**
	 * 水印相关
	 */
	private ImgWaterMarkImageView mWaterMarkImageView = null;
	private VerticalSeekBar verticalAlphaSeekBar;
	/**
	 * Current watermark image, shared by the preview view, the watermark button and onDestroy. It
	 * can become null when a picture or template file fails to decode.
	 */
	private Bitmap mWatermarkBitmap;
	/**
	 * mImageFolder receives the full watermarked images and mThumbnailFolder receives the 213x213
	 * thumbnails under the same file name. onCreate creates both folders if they are missing.
	 */
	private String mThumbnailFolder,mImageFolder;

	/**
	 * Request codes matched in onActivityResult. Each value must stay distinct from the others.
	 */
	public int LOAD_FROM_GALLERY = 0;
	public int LOAD_TEMPLATE = 3;
	public int LOAD_STICK = 4;
	public int LOAD_DEFINE_TEMPLATE = 5;
	
	/**
	 * Latest seek bar value. It is only persisted and applied when the user releases the bar.
	 */
	private int alphaProgress = 0;
	private TextView mShowCameraDefaultSize;

	//初始化默认的相机大小
	private    void initDefaultSize(){
        // Chooses the last list entry that is exactly 1920x1080, or else the middle entry, and
        // shows it as height X width. For example, with five sizes and no 1920x1080, the loop ends
        // at i = 5 and select = 5/2 = 2, the third entry. Any exception, such as the list not
        // being ready yet, is only logged and no size is set.
        try{
            if(mContainer.getPictureSizeList().size()>0 && mContainer.getPictureSizeList()!=null){
                int width = 0;
                int height = 0;
                int select = 0;
                int defaultFound = 0;
                int i = 0;
                for(i = 0; i<mContainer.getPictureSizeList().size(); i++){
                    width = mContainer.getPictureSizeList().get(i).width;
                    height = mContainer.getPictureSizeList().get(i).height;
                    if(width == DEFAULT_WIDTH && height == DEFAULT_HEIGHT){
                        select = i;
                        defaultFound = 1;
                    }
                }
                // After the loop, i equals the list size, so i/2 is the middle index rounded down.
                if(defaultFound == 0){
                    select = i/2;
                }
                mContainer.setSelectedsize(mContainer.getPictureSizeList().get(select));
                // The label puts height first, such as "1080X1920", to match the rows of the size
                // popup.
                mShowCameraDefaultSize.setText(mContainer.getPictureSizeList().get(select).height + "X"+ mContainer.getPictureSizeList().get(select).width);
            }
        }catch(Exception e){
            L.l(e.toString()+"");
        }
    }

    //记录透明度进度
	SeekBar.OnSeekBarChangeListener verticalSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar arg0) {

		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
									  boolean fromUser) {
			// This listener only records the value. Persisting it and rebuilding the mark happen
			// in the vertical listener's onStopTrackingTouch.
			alphaProgress = progress;
		}
	};

	//选择的大小
	private AdapterView.OnItemClickListener sizeItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int selectedNum,
								long id) {
			// The popup rows were built from sizeList in the same order, so the clicked row number
			// is also the size's index.
			Camera.Size size = sizeList.get(selectedNum);
			Toast.makeText(CameraActivity.this, size.height + "x" + size.width,
					Toast.LENGTH_SHORT).show();
			mShowCameraDefaultSize.setText(size.height + "X" + size.width);
			mContainer.setSelectedsize(size);
			// Dropping the reference makes the next open build a new window.
			if (settingPopupWindow != null) {
				settingPopupWindow.dismiss();
				settingPopupWindow = null;
			}
		}
	};

	/**
	 * 水印保存
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Posted from onTakePictureWithWatermarkEnd in quick-shutter mode. The composite save
			// runs inside handleMessage while the spinner shows.
			if (msg.what == PROGRESS_SHOW) {
				mProgressBar.setVisibility(View.VISIBLE);
				quickShutterSaveBitmap();

			} else if (msg.what == PROGRESS_HIDE) {
				// Sent at the end of saveWaterMark. It clears the shown photo so the mark moves
				// over the live preview again, and clears the save state.
				mProgressBar.setVisibility(View.INVISIBLE);
				mWaterMarkImageView.setImageBitmap(null, true);// back to the preview: the mark moves again
				isSavingWatermark = false;

			}
		}
	};

    /**
     * 显示默认
     */
    Handler mHandlerDefaultSize = new Handler(){
        @Override
        public void handleMessage(Message msg){
            // Posted once from onCreate with a 200 ms delay.
            initDefaultSize();
        }
    };


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any thread without its own handler now reports uncaught exceptions to this activity.
		Thread.setDefaultUncaughtExceptionHandler(this);
		setContentView(R.layout.camera);

		mContainer = (CameraContainer) findViewById(R.id.container);
		mThumbView = (FilterImageView) findViewById(R.id.btn_thumbnail);
		mProgressBar = (ProgressBar) findViewById(R.id.waiting_view);
		mCameraShutterButton = (Button) findViewById(R.id.btn_shutter_camera);
		mCancelButton = (ImageButton)findViewById(R.id.btn_shutter_cancel);
		mSwitchCameraView = (ImageView) findViewById(R.id.btn_switch_camera);
		mFlashView = (ImageView) findViewById(R.id.btn_flash_mode);
		mSettingView = (ImageView) findViewById(R.id.btn_other_setting);
		mBackButton = (ImageView) findViewById(R.id.back_paizhao_button);
		mShowCameraDefaultSize=(TextView)findViewById(R.id.my_size);
		
		
		mBackButton.setOnClickListener(this);
		mThumbView.setOnClickListener(this);
		mCameraShutterButton.setOnClickListener(this);
		mCameraShutterButton.setOnLongClickListener(new MyCameraLongClickListener());
		mCancelButton.setOnClickListener(this);
		mFlashView.setOnClickListener(this);
		mSwitchCameraView.setOnClickListener(this);
		mSettingView.setOnClickListener(this);
		// 初始化水印工具
		verticalAlphaSeekBar = mContainer.getVerticalAlphaSeekBar();
		verticalAlphaSeekBar.setProgress(MyConfig
				.getDefaultWatermarkAlpha(CameraActivity.this));
		verticalAlphaSeekBar
				.setOnSeekBarChangeListener(verticalSeekBarChangeListener);
		verticalAlphaSeekBar
				.setOnVerticalSeekBarChangeListener(new VerticalSeekBar.OnVerticalSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
						// scrollMakeBitmapAlpha reads the alpha back from MyConfig instead of from
						// its argument, so storing it first is what makes the new value take
						// effect.
						MyConfig.setDefaultWatermarkAlpha(
								CameraActivity.this, alphaProgress);
						scrollMakeBitmapAlpha(alphaProgress);
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {

					}
				});
		// Gives the container the same picture folder that mImageFolder uses below.
		mContainer.setRootPath(AllConstanceData.PicturePath);
		mWaterMarkImageView = mContainer.getWaterMarkImageView();
		mWatermarkImageButton = (ImageButton) findViewById(R.id.btn_save);
		mWatermarkImageButton.setOnClickListener(this);
		mWatermarkImageButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				//跳到水印
				startShuiyinBitmapActivity();
				return true;// consumed: no click (the options dialog) after it
			}
		});

		// Touches outside the mark are passed to the container for camera focus. A touch on the
		// mark opens the editor for the stored type: the dialog for text, the picture picker for a
		// picture, or CustomizeMainActivity for a template. The sticker type has no branch, so
		// touching a sticker does nothing here.
		mWaterMarkImageView
				.setOnWaterMarkViewTouchListener(new ImgWaterMarkImageView.OnWaterMarkViewTouchListener() {
					@Override
					public void onWaterMarkViewTouchEvent(MotionEvent event) {
						mContainer.onCameraFocus(event);
					}

					@Override
					public void onTouchInTheWaterMark() {
						int watermarkType = MyConfig
								.getDefaultWatermarkWatermarkType(CameraActivity.this);
						if (watermarkType == MyConfig.WATERMARK_TYPE_WORD) {
							MTDialogManager.getInstance()
									.showWatermarkSettingDialog(
											CameraActivity.this,
											CameraActivity.this);
						} else if (watermarkType == MyConfig.WATERMARK_TYPE_PICTURE) {
							startShuiyinBitmapActivity();
						} else if (watermarkType == MyConfig.WATERMARK_TYPE_TEMPLATE) {
							Intent intent = new Intent(CameraActivity.this,
									CustomizeMainActivity.class);
							// Its result comes back as LOAD_DEFINE_TEMPLATE and is handled like a
							// LOAD_TEMPLATE result.
							startActivityForResult(intent, LOAD_DEFINE_TEMPLATE);
						}
					}
				});
		// Both output folders are created before any save tries to write into them.
		mImageFolder=AllConstanceData.PicturePath;
		File dir=new File(mImageFolder);
		if(!dir.exists())
		{
			dir.mkdirs();
		}
		mThumbnailFolder = FileOperateUtil.getFolderPath(this,
				2, AllConstanceData.PicturePath);
		File dirs = new File(mThumbnailFolder);
		if (!dirs.exists())
			dirs.mkdirs();
		// the stored watermark, made as the alpha bar makes it
		scrollMakeBitmapAlpha(MyConfig.getDefaultWatermarkAlpha(this));
		// Reads the mark back from the view 150 ms later and shows that bitmap on the watermark
		// button.
		mWatermarkImageButton.postDelayed(new Runnable() {
			@Override
			public void run() {
				mWatermarkBitmap = mWaterMarkImageView.getWaterMarkBitmap();
				mWatermarkImageButton.setImageBitmap(mWatermarkBitmap);
			}
		}, 150);
		// The thumbnail, the flash mode and, after a delay, the default size are restored from
		// disk and settings.
		initThumbnail();
		initFashMode();
		//初始化默认大小,延迟200
        mHandlerDefaultSize.sendEmptyMessageDelayed(0, 200);


	}



	/**
	 * Opened by a long press on the shutter. It shows the camera settings dialog under the tag
	 * "CameraSetting", and the anchor is not read.
	 */
	public void showEditDialog(View anchor) {
		FragmentManager fragmentManager = getFragmentManager();
		CameraSettingDialogFragment dialog = new CameraSettingDialogFragment();
		dialog.show(fragmentManager, "CameraSetting");

	}

	/**
	 * 设置透明度
	 *
	 * @param progress
	 *            进度
	 */
	public void scrollMakeBitmapAlpha(int progress) {
		// Rebuilds mWatermarkBitmap from the stored type, text, colours, font, path and alpha,
		// then pushes it to the view and the button. The alpha comes from MyConfig, not from the
		// parameter. If the stored type matches no branch, the previous bitmap is pushed again
		// unchanged.
		int type = MyConfig
				.getDefaultWatermarkWatermarkType(CameraActivity.this);
		if (type == MyConfig.WATERMARK_TYPE_WORD) {
			int watermarkColor = MyConfig
					.getDefaultWatermarkColor(CameraActivity.this);
			int watermarkBgColor = MyConfig
					.getDefaultWatermarkBackgroundColor(CameraActivity.this);
			float watermarkDx = 5.0f;
			float watermarkDy = 2.0f;
			float watermarkRd = 2.0f;
			int watermarkShadowColor = MyConfig.getDefaultWatermarkShadowColor(CameraActivity.this);
			// Shadow settings are packed as [dx 5, dy 2, radius 2, colour], with the colour int
			// widened into a float slot.
			float[] shadowLayer = new float[4];
			shadowLayer[0] = watermarkDx;
			shadowLayer[1] = watermarkDy;
			shadowLayer[2] = watermarkRd;
			shadowLayer[3] = watermarkShadowColor;

			String content = MyConfig.getDefaultWatermarkText(CameraActivity.this);
			int alpha = MyConfig.getDefaultWatermarkAlpha(CameraActivity.this);
			String typePath = MyConfig.getDefaultTypeface(CameraActivity.this);
			float dpi = DpiHelper.getDpi(CameraActivity.this);
			mWatermarkBitmap = ImageUtil.createBitmapFromBitmap(watermarkColor, watermarkBgColor, shadowLayer, content, alpha, typePath, null, dpi);
		} else if (type == MyConfig.WATERMARK_TYPE_PICTURE) {
			String picPath = MyConfig.getDefaultWatermarkPath(CameraActivity.this);
			//---加载原文件；
			Bitmap srcBitmap = BitmapFactory.decodeFile(picPath);
			// The ratio is kept while the picture is resized to the stored watermark height. For
			// example, a 400x200 picture with a stored height of 150 gives rate 2.0 and a 300x150
			// result. If the decode fails, the null falls through and becomes the mark.
			if (srcBitmap != null) {// the picture may be gone
			//计算出原文件的高宽比率
			double rate = srcBitmap.getWidth() / (double) srcBitmap.getHeight();
			//根据高计算出缩略图的高宽，来压缩原文件生成缩略图；
			srcBitmap = ThumbnailUtils.extractThumbnail(srcBitmap,
					(int) (rate * MyConfig.getImgWatermarkHeight()),
					MyConfig.getImgWatermarkHeight());
			srcBitmap = ImageUtil.getTransparentBitmap(srcBitmap,
					MyConfig.getDefaultWatermarkAlpha(CameraActivity.this));
			}
			//---保存进入的水印的预览
			mWatermarkBitmap = srcBitmap;
		} else if (type == MyConfig.WATERMARK_TYPE_TEMPLATE) {
			// Template marks are decoded at their file size, with no rescale and no null check
			// before the alpha step.
			String picPath = MyConfig.getDefaultWatermarkPath(CameraActivity.this);
			Bitmap srcBitmap = BitmapFactory.decodeFile(picPath);
			srcBitmap = ImageUtil.getTransparentBitmap(srcBitmap,
					MyConfig.getDefaultWatermarkAlpha(CameraActivity.this));
			//---保存进入的水印的预览
			mWatermarkBitmap = srcBitmap;
		}else if(type ==MyConfig.WATERMARK_TYPE_STICK){//贴纸
			// Stickers are loaded through CoverImageManager by their stored path, then given the
			// stored alpha.
			mWatermarkBitmap = CoverImageManager.getStickEncrypt(MyConfig.getDefaultWatermarkPath(CameraActivity.this));
			mWatermarkBitmap = ImageUtil.getTransparentBitmap(mWatermarkBitmap,
					MyConfig.getDefaultWatermarkAlpha(CameraActivity.this)
			);
		}
		// Both the draggable preview mark and the button icon show the same bitmap.
		mWaterMarkImageView.setWaterMarkBitamp(mWatermarkBitmap);
		// 更新水印按钮的预览
		mWatermarkImageButton.setImageBitmap(mWatermarkBitmap);
	}

	/**
	 * Positions follow the order of R.array.camera_options: 0 text, 1 picture, 2 sticker, 3 template. The
	 * text option shows the long-press hint until the stored count reaches Long_Pressed_Max, and
	 * adds one each time it is shown.
	 */
	private void handleOptionItemSelected(int position) {
		Intent intent;
		switch (position) {
			case 0:
				// 文字水印
				MTDialogManager.getInstance().showWatermarkSettingDialog(
						CameraActivity.this, this);
				if (MyConfig.getLongPressedCount(CameraActivity.this) < MyConfig.Long_Pressed_Max) {
					Toast.makeText(
							CameraActivity.this,
							getResources().getString(R.string.long_press_select_pics),
							Toast.LENGTH_LONG).show();
					MyConfig.setLongPressedCount(
							CameraActivity.this,
							MyConfig.getLongPressedCount(CameraActivity.this) + 1);
				}
				break;
			case 1:
				// 图片水印
				intent = new Intent(CameraActivity.this, SelectWatermarkPictureActivity.class);
				intent.putExtra("activity_tag", "camera");
				startActivityForResult(intent, LOAD_FROM_GALLERY);
				break;
			case 2:
				// 选择贴纸
				startActivityForResult(new Intent(CameraActivity.this,
						StickActivity.class), LOAD_STICK);
				break;
			case 3:
				// 模板
				startActivityForResult(new Intent(CameraActivity.this,
						TemplateActivity.class), LOAD_TEMPLATE);
				break;

			default:
				break;
		}
	}
	private void initFashMode(){

		// Maps the stored ordinal back to a flash mode and its icon. A value that matches no mode
		// leaves both the container and the icon as they were.
		int mode=MyConfig.getDefaultFashMode(CameraActivity.this);
		if(mode==CameraView.FlashMode.ON.ordinal()){
			mFlashView.setImageResource(R.drawable.btn_flash_on);
			mContainer.setFlashMode(CameraView.FlashMode.ON);
		}else if(mode==CameraView.FlashMode.OFF.ordinal()){
			mFlashView.setImageResource(R.drawable.btn_flash_off);
			mContainer.setFlashMode(CameraView.FlashMode.OFF);
		}else if(mode==CameraView.FlashMode.AUTO.ordinal()){
			mFlashView.setImageResource(R.drawable.btn_flash_auto);
			mContainer.setFlashMode(CameraView.FlashMode.AUTO);
		}else if(mode==CameraView.FlashMode.TORCH.ordinal()){
			mFlashView.setImageResource(R.drawable.btn_flash_torch);
			mContainer.setFlashMode(CameraView.FlashMode.TORCH);

		}

	}
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Before the mark is recycled, it is rendered once through the view's matrix at scale 1.
		// Its height is stored as the next picture watermark height, so a picture mark reloads at
		// the size the user scaled it to. For example, a 100 px high mark with a 1.5 scale stores
		// 150.
		if (mWatermarkBitmap != null) {
			Matrix matrix = mWaterMarkImageView.getWaterMarkMatrix(1);
			Bitmap b = Bitmap.createBitmap(mWatermarkBitmap,
					0, 0, mWatermarkBitmap.getWidth(), mWatermarkBitmap.getHeight(),
					matrix, true);
			if (b != null) {
				MyConfig.setImgWatermarkHeight(b.getHeight());
				b.recycle();
			}
			mWatermarkBitmap.recycle();
			mWatermarkBitmap = null;
		}
		// Frees the last captured photo, which is otherwise kept after a cancel.
		if (originalBitmap != null) {
			originalBitmap.recycle();
			originalBitmap = null;
		}
	}



	private void initThumbnail() {
		// initialize the thumbnail widget
		String thumbfolderpath = FileOperateUtil.getFolderPath(
				CameraActivity.this, 2, AllConstanceData.PicturePath);
		// Shows the first .jpg that listFiles returns from the thumbnail folder. If there is none,
		// the thumbnail is cleared.
		List<File> tempThumbs = FileOperateUtil.listFiles(thumbfolderpath,
				".jpg");
		if (tempThumbs != null && tempThumbs.size() > 0) {
			Bitmap thumbBitmap = BitmapFactory.decodeFile(tempThumbs.get(0)
					.getAbsolutePath());
			if (thumbBitmap != null) {
				mThumbView.setImageBitmap(thumbBitmap);
			}

		} else {
			mThumbView.setImageBitmap(null);
		}

	}
	/**
	 * 拍照按钮触发的事件
	 */
	private void switchButtonStateAndSaveWaterMark()
	{
		// Handles shutter presses. In two-press mode the first press captures and the second
		// saves; in quick mode every press only captures, and saving follows from the capture
		// callback.
		if(MyConfig.getCameraSettingQuickShutter(CameraActivity.this)==false)
		{
			// Second press: saves the photo on screen. If there is no photo yet, it returns
			// without touching the button.
			if(isSavingWatermark)
			{
				if(saveWaterMark(originalBitmap, mWaterMarkImageView))
				{
					isSavingWatermark=false;
					// Clears the shown photo and puts the mark back. saveWaterMark's PROGRESS_HIDE
					// message repeats this reset on the handler.
					mWaterMarkImageView.setImageBitmap(null);
					mWaterMarkImageView.setWaterMarkBitamp(mWatermarkBitmap);

				}else
				{
					return;
				}


			}else
			{
				// First press: the shutter stays unclickable until onTakePictureEnd or
				// onTakePictureWithWatermarkEnd enables it again, which blocks a double capture.
				if(!mContainer.takePicture(CameraActivity.this))
				{
					Toast.makeText(this, R.string.str_capure_failed, Toast.LENGTH_SHORT).show();

					return;
				}else
				{
					isSavingWatermark=true;
					mCameraShutterButton.setClickable(false);
				}
			}
			// The button's look is derived from the flag after either branch. While a photo waits,
			// the shutter becomes a save button and cancel appears.
			mCameraShutterButton
					.setBackgroundResource(isSavingWatermark ? R.drawable.save_video_selector
							: R.drawable.btn_shutter_camera);
			mCameraShutterButton
					.setText(isSavingWatermark ? getResources().getString(R.string.save_name) : "");
			mCancelButton.setVisibility(isSavingWatermark?View.VISIBLE:View.INVISIBLE);

		}
		else
		{
			// Quick mode leaves the button as it is. The save happens in
			// onTakePictureWithWatermarkEnd through PROGRESS_SHOW.
			if(!mContainer.takePicture(CameraActivity.this)){
				Toast.makeText(this, R.string.str_capure_failed, Toast.LENGTH_SHORT).show();

				return;
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Cycles the flash ON → OFF → AUTO → TORCH → ON. Each step stores the ordinal that
			// initFashMode reads on the next start.
			case R.id.btn_flash_mode:
				//闪光灯模式转换

				if (mContainer.getFlashMode() == CameraView.FlashMode.ON) {
					mContainer.setFlashMode(CameraView.FlashMode.OFF);
					MyConfig.setDefaultFashMode(CameraActivity.this, CameraView.FlashMode.OFF
							.ordinal());
					mFlashView.setImageResource(R.drawable.btn_flash_off);
				} else if (mContainer.getFlashMode() == CameraView.FlashMode.OFF) {
					mContainer.setFlashMode(CameraView.FlashMode.AUTO);
					MyConfig.setDefaultFashMode(CameraActivity.this, CameraView.FlashMode.AUTO
							.ordinal());
					mFlashView.setImageResource(R.drawable.btn_flash_auto);

				} else if (mContainer.getFlashMode() == CameraView.FlashMode.AUTO) {
					mContainer.setFlashMode(CameraView.FlashMode.TORCH);
					MyConfig.setDefaultFashMode(CameraActivity.this, CameraView.FlashMode.TORCH
							.ordinal());
					mFlashView.setImageResource(R.drawable.btn_flash_torch);

				} else if(mContainer.getFlashMode() == CameraView.FlashMode.TORCH) {
					mContainer.setFlashMode(CameraView.FlashMode.ON);
					MyConfig.setDefaultFashMode(CameraActivity.this, CameraView.FlashMode.ON
							.ordinal());
					mFlashView.setImageResource(R.drawable.btn_flash_on);

				}
				break;
			case R.id.btn_shutter_cancel:
				// Discards the photo on screen without saving and restores the normal shutter.
				// originalBitmap is left in place.
				if (isSavingWatermark) {
					isSavingWatermark = false;
					mWaterMarkImageView.setImageBitmap(null, true);
					mCameraShutterButton
							.setBackgroundResource(R.drawable.btn_shutter_camera);
					mCameraShutterButton
							.setText("");
					mCancelButton.setVisibility(View.INVISIBLE);
				}
				break;
			case R.id.btn_other_setting:
				//切换摄像像素
				List<String> csizeList = new ArrayList<String>();
				// sizeList is kept in a field because sizeItemClickListener maps the clicked row back to it by
				// index, so both lists must stay in the same order.
				sizeList = mContainer.getPictureSizeList();
				for (int i = 0; i < sizeList.size(); i++) {
					Camera.Size size = sizeList.get(i);
					// Labels a size by its width/height ratio rounded to one decimal, compared
					// with 16/9 (1.8) and 4/3 (1.3). For example, 1920x1080 gives 1.78, which
					// rounds to 1.8 and shows "(9:16)1080x1920". 640x480 gives 1.3 and shows
					// "(3:4)480x640". Any other ratio keeps the bare label.
					float ratio = ((float) size.width) / ((float) size.height);
					float b916 = new BigDecimal(16.0f / 9.0f).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
					float b43 = new BigDecimal(4.0f / 3.0f).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
					float bTemp = new BigDecimal(ratio).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
					String tempStr = size.height + "x" + size.width;
					if (bTemp == b916) {
						tempStr = "(9:16)" + size.height + "x" + size.width;
					} else if (bTemp == b43) {
						tempStr = "(3:4)" + size.height + "x" + size.width;
					} else if (bTemp == 1.0) {
						tempStr = "(1:1)" + size.height + "x" + size.width;
					}
					csizeList.add(tempStr);
				}


				showSettingPopupWindow(csizeList);
				break;

			//保存按钮的
			case R.id.btn_save:

				// A short tap opens the option list handled by handleOptionItemSelected. A long
				// press skips it and goes straight to the picture picker.
				AlertDialog.Builder builder = new AlertDialog.Builder(CameraActivity.this);
				builder.setItems(R.array.camera_options,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handleOptionItemSelected(which);
					}
				});
				builder.show();

				break;
			case R.id.btn_shutter_camera:
				switchButtonStateAndSaveWaterMark();
				break;
			case R.id.btn_switch_camera:
				mContainer.switchCamera();
				break;
			case R.id.btn_thumbnail:
				// The thumbnail opens the screen of finished watermarked images.
				startActivity(new Intent(this, FinishedWatermarkActivity.class));
				break;
			case R.id.back_paizhao_button:
				finish();
				break;
			default:
				break;
		}
	}
	/**
	 * 相机大小的选择
	 */
	private void showSettingPopupWindow(List<String> csizeList) {
		// Closes and drops any earlier popup, so only one size list is open at a time.
		if (settingPopupWindow != null) {
			if (settingPopupWindow.isShowing()) {
				settingPopupWindow.dismiss();
			}
			settingPopupWindow = null;
		}


		View contentView = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.layout_camera_popupwindow, null);

		// The window is a fixed 550x500 px, and it drops down below the settings button.
		settingPopupWindow = new PopupWindow(findViewById(R.id.mainLayout),
				550, 500);
		settingPopupWindow.setContentView(contentView);

		ListView listView = (ListView) contentView
				.findViewById(R.id.picture_size_settings);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, csizeList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(sizeItemClickListener);
		settingPopupWindow.setFocusable(true);
		settingPopupWindow.showAsDropDown(mSettingView);
	}

	@Override
	public void onTakePictureEnd(Bitmap bitmap) {
		// Re-enables the shutter that was disabled when the capture started.
		mCameraShutterButton.setClickable(true);
	}

	private boolean saveWaterMark(Bitmap originalImageBitmap,
								  ImgWaterMarkImageView waterMarkView) {
		// Draws the mark onto the photo where it appears on screen, saves the full image and a
		// thumbnail, triggers a media scan and posts PROGRESS_HIDE. It returns false only when
		// there is no photo.
		if (originalImageBitmap != null) {
			String filename = FileUtils.generateFileName(FileUtils.PREFIX_CAMERA,".jpg");
			final String cachePath = mThumbnailFolder + File.separator
					+ filename;
			// the mark as it shows over the fitted picture, in the picture's pixels
			float[] fit = new float[9];
			// The view's matrix fits the photo to the screen, so 1/MSCALE_X converts screen pixels
			// back to photo pixels, and the X scale is used for both axes. For example, a 3000 px
			// wide photo shown 1000 px wide gives scale 3. The mark is enlarged three times, and a
			// letterbox offset of 120 px is removed as 360 px, making the position relative to the
			// photo's top-left corner.
			waterMarkView.getImageMatrix().getValues(fit);
			float scale = 1 / fit[Matrix.MSCALE_X];
			Bitmap mark = waterMarkView.getWaterMarkBitmap();
			if (mark != null) {
				mark = Bitmap.createBitmap(mark, 0, 0, mark.getWidth(), mark.getHeight(), waterMarkView.getWaterMarkMatrix(scale), true);
			}
			PointF position = waterMarkView.getWaterMarkPosition(scale);
			position.offset(-fit[Matrix.MTRANS_X] * scale, -fit[Matrix.MTRANS_Y] * scale);
			// cacheBitmap is the full-size composite that is later written to mImageFolder.
			Bitmap cacheBitmap = ImageUtil.createFinalBitmapByBitmap(
					originalImageBitmap, mark, position);
			//---缩放成正方形
			Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(cacheBitmap, 213, 213);

			mThumbView.setImageBitmap(thumbBitmap);
			File cacheFile = new File(cachePath);
			try {
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(cacheFile));
				thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				bos.flush();
				bos.close();
			} catch (FileNotFoundException e) {
				// A failed thumbnail write is only printed, and the full image is still saved and
				// the method still returns true.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			ImageUtil.saveImgsAndOut(cacheBitmap, mImageFolder, filename);

			ImageUtil.scanImageFile(CameraActivity.this, mImageFolder, filename);
			if (cacheBitmap != null) {
				cacheBitmap.recycle();
				cacheBitmap = null;
			}
			// Sent for both modes, so the spinner is hidden and the preview is restored after
			// every successful save.
			mHandler.sendEmptyMessage(PROGRESS_HIDE);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onAnimtionEnd(Bitmap animtionBmp, boolean sticker) {
		// Only refreshes the thumbnail with a 213x213 center crop of the bitmap that was passed
		// in.
		if (animtionBmp != null) {
			//---缩放成正方形
			Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(animtionBmp, 213, 213);
			mThumbView.setImageBitmap(thumbBitmap);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();

	}


	private void startShuiyinBitmapActivity() {
		// Picture-picker launch shared by the long press on the watermark button and by touching a
		// picture mark.
		Intent intent = new Intent(CameraActivity.this,
				SelectWatermarkPictureActivity.class);
		intent.putExtra("activity_tag", "camera");
		startActivityForResult(intent, LOAD_FROM_GALLERY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results or results without data are ignored, so the current mark stays.
		if (resultCode == Activity.RESULT_OK && data != null) {
			if (requestCode == LOAD_FROM_GALLERY) {
				// The picked path is stored before decoding. Like scrollMakeBitmapAlpha, the
				// picture is fitted to the stored height and given the stored alpha. If decoding
				// fails, the previous bitmap is kept but the type still switches to picture.
				Bundle bundle=data.getBundleExtra("All_Shuiyin");
				String filePath = bundle.getString("Shuiyin_Path");
				MyConfig.setDefaultWatermarkPath(
						CameraActivity.this, filePath);
				Bitmap srcBitmap = BitmapFactory.decodeFile(filePath);
				if (srcBitmap != null) {
					double rate = srcBitmap.getWidth()
							/ (double) srcBitmap.getHeight();
					//---缩放成已知的高度
					srcBitmap = ThumbnailUtils.extractThumbnail(srcBitmap,
							(int) (rate * MyConfig.getImgWatermarkHeight()),
							MyConfig.getImgWatermarkHeight());
					//---透明化处理
					srcBitmap = ImageUtil.getTransparentBitmap(srcBitmap,
							MyConfig.getDefaultWatermarkAlpha(
									CameraActivity.this));
					mWatermarkBitmap = srcBitmap;
				}
				MyConfig.setDefaultWatermarkWatermarkType(
						CameraActivity.this,
						MyConfig.WATERMARK_TYPE_PICTURE);
				mWatermarkImageButton.setImageBitmap(mWatermarkBitmap);
				mWaterMarkImageView.setWaterMarkBitamp(mWatermarkBitmap);
			} else if (requestCode == LOAD_TEMPLATE) {
				// Both template sources send their file under "bitmapPath".
				setTemplateBitmapForWatermark(data.getStringExtra("bitmapPath"));
			} else if (requestCode == LOAD_DEFINE_TEMPLATE) {
				setTemplateBitmapForWatermark(data.getStringExtra("bitmapPath"));
			}else  if(requestCode==LOAD_STICK){//选择的贴纸
				if(resultCode==Activity.RESULT_OK){
					String url =data.getStringExtra("bitmapPath");
					if(url!=null&&!url.equals("")){
						setStickBitmap(url);
					}
				}
			}
		}

	}
	//设置贴纸图片的预览
	private void setStickBitmap(String url){
		// Stores the sticker type and path, then loads the sticker through CoverImageManager. The
		// stored alpha is applied only when scrollMakeBitmapAlpha rebuilds the mark.
		L.l("=========url path:"+url);
		MyConfig.setDefaultWatermarkWatermarkType(CameraActivity.this,
				MyConfig.WATERMARK_TYPE_STICK);
		MyConfig.setDefaultWatermarkPath(CameraActivity.this, url);
		mWatermarkBitmap=CoverImageManager.getStickEncrypt(url); //加密的图片静态资源

		updateWatermarkButton(); //更新生成的小水印图标
	}
	// 改变水印
	public void updateWatermarkButton() {
		// Shows the current mark on the button and the preview, with no frame padding, visible and
		// draggable.
		mWatermarkImageButton.setImageBitmap(mWatermarkBitmap);
		mWaterMarkImageView.setWaterMarkBitamp(mWatermarkBitmap);
		mWaterMarkImageView.setFramePadding(0);
		mWaterMarkImageView.setVisibility(View.VISIBLE);
		mWaterMarkImageView.setEditable(true);
		mWaterMarkImageView.invalidate();
	}

	/**
	 * 设置模板的水印
	 * @param path
	 */

	private void setTemplateBitmapForWatermark(String path) {
		// The template file becomes the mark at its decoded size, and the stored alpha is not
		// applied here.
		MyConfig.setDefaultWatermarkWatermarkType(CameraActivity.this,
				MyConfig.WATERMARK_TYPE_TEMPLATE);
		MyConfig.setDefaultWatermarkPath(CameraActivity.this, path);
		mWatermarkBitmap = BitmapFactory.decodeFile(path);
		updateWatermarkButton();
	}

	@Override
	public void onClickPopupWindow(int progress, Bitmap waterMarkBitmap) {
		// The sentinel isNoClickProgress means the dialog left the alpha alone. Any other value
		// moves the seek bar.
		if (progress != WatermarkSettingFragment.isNoClickProgress) {
			verticalAlphaSeekBar.setProgress(progress);
		}
		// A non-null bitmap is the new text mark, so the stored type switches to text.
		if (waterMarkBitmap != null) {
			MyConfig.setDefaultWatermarkWatermarkType(this,
					MyConfig.WATERMARK_TYPE_WORD);
			mWatermarkBitmap = waterMarkBitmap;
			if (mWatermarkBitmap != null) {
				mWatermarkImageButton.setImageBitmap(mWatermarkBitmap);
				mWaterMarkImageView.setWaterMarkBitamp(mWatermarkBitmap);
			}
		}
	}

	@Override
	public void onTakePictureWithWatermarkEnd(
			ImgWaterMarkImageView waterMarkView, Bitmap originalImageBitmap) {
		// Keeps the photo for saveWaterMark and shows it under the mark. In quick mode,
		// PROGRESS_SHOW is queued to run the composite save, and the optional original is written
		// here. In two-press mode, the shutter is enabled again so that the next press saves.
		originalBitmap = originalImageBitmap;
		mWaterMarkImageView.setImageBitmap(originalImageBitmap, false);
		if(MyConfig.getCameraSettingQuickShutter(CameraActivity.this)==true)
		{
			mHandler.sendEmptyMessage(PROGRESS_SHOW);
			saveOriginalBitmap(originalImageBitmap);
		}else {
			mWaterMarkImageView.setImageBitmap(originalImageBitmap, false);
			isSavingWatermark = true;
			mCameraShutterButton.setClickable(true);
		}
	}
	private void saveOriginalBitmap(Bitmap bitmap){
		// Writes the unmarked photo only when the "save original" setting is on. The same bitmap
		// is still read afterwards by the queued composite save, and this write uses the NORecycle
		// variant.
		if(MyConfig.getCameraSettingSaveOrigin(CameraActivity.this)){ //是否保存原图
			String filename = FileUtils.generateFileName(FileUtils.PREFIX_CAMERA,".jpg");
			ImageUtil.saveImgsAndOutNORecycle(bitmap, mImageFolder, filename);
			ImageUtil.scanImageFile(CameraActivity.this, mImageFolder, filename);
		}
	}
	private void quickShutterSaveBitmap(){
		// Saves the composite from the last captured photo.
		saveWaterMark(originalBitmap, mWaterMarkImageView);
	}

	/**
	 * A long press on the shutter opens the camera settings dialog. Returning true keeps the
	 * click, which would take a picture, from firing as well.
	 */
	class MyCameraLongClickListener implements View.OnLongClickListener{

		@Override
		public boolean onLongClick(View v) {
			showEditDialog(v);
			return true;
		}
	}

}
