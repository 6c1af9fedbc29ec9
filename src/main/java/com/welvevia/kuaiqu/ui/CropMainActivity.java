/*
 * Runs the same pick, camera and crop flow as the cover screen, but sends each picked or captured
 * picture straight into a crop, and offers to crop the current picture again. At start it empties
 * the temp directory and opens the source menu after a short delay. Saving a copy is limited by a
 * stored save count; past the limit it works only once a comment flag is set, and otherwise a
 * dialog offers to open the app market, which sets the flag. After each crop the current path is
 * resolved again from the crop's output uri.
 */
package com.welvevia.kuaiqu.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.welvevia.kuaiqu.crop.Crop;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.data.GetImageFolderSingleInstance;
import com.telsabex.videoclip.camera.utils.FileOperateUtil;
import com.telsabex.videoclip.utils.ImageUtil;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.telsabex.videoclip.utils.L;
import com.telsabex.videoclip.utils.MyTimeUtils;
import com.telsabex.videoclip.utils.MyUriUtils;
import com.telsabex.videoclip.camera.view.AppQuitDialog;

import java.io.File;
import java.io.IOException;

public class CropMainActivity extends Activity{
	
	private Button mSelectPictureButton;//selectpicture,camera
	private Button mSaveButton;//save
	private Button mCancelButton;//cancel
	private Button mContinueButton;//continue edit
	private ImageView showImageView;  //show bg image 
	
	private PopupWindow popupWindow;
	private Uri selectPictureUri; //the select picture uri
	/**
	 * Only the camera needs its own code; pick and crop results use the Crop request codes.
	 */
	private static final int REQUEST_CODE_CAPTURE_CAMERA = 1458;
	
	private String mCurrentPhotoPath ; //select picture path
	private String mOldPhotoPathString;//old bg path
	/**
	 * Holds the camera captures and the timestamped crop outputs, and is emptied each time the
	 * activity is created.
	 */
	private File mTempDir;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cover_crop_main_activity_add);
		
		mSelectPictureButton=(Button)this.findViewById(R.id.select_picture);
		showImageView=(ImageView)this.findViewById(R.id.imageview);
		mSaveButton=(Button)this.findViewById(R.id.save_pictrue);
		mContinueButton=(Button)this.findViewById(R.id.continue_picture);
		mCancelButton=(Button)this.findViewById(R.id.back_covercrop);
		
		mSelectPictureButton.setOnClickListener(mListener);
		mSaveButton.setOnClickListener(mListener);
		mCancelButton.setOnClickListener(mListener);
		mContinueButton.setOnClickListener(mListener);
		
		mTempDir = new File(AllConstanceData.ImageTempPath);
		// Files left by an earlier session are removed before any new capture or crop output is
		// written.
		clearTempDir();
		// The menu is posted 100 ms later instead of shown here, since a PopupWindow needs the
		// activity window token, which is not yet available during onCreate.
		mHandler.sendEmptyMessageDelayed(0, 100);
		
	}
	/**
	 * Any message opens the source menu; the message contents are not read.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			CropMainActivity.this.showMenuPopupWindow(CropMainActivity.this, mSelectPictureButton);
		}
	};
	
	OnClickListener mListener=new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if(v.getId()==R.id.select_picture){  //===========>SELECT
				showMenuPopupWindow(CropMainActivity.this, mSelectPictureButton);
			}else if(v.getId()==R.id.continue_picture){
				//to edit
				if(mCurrentPhotoPath != null){
					// Crops the current file again, so a crop of the last crop output keeps
					// refining the same picture.
					beginCrop(Uri.fromFile(new File(mCurrentPhotoPath)));
				}else{
					Toast.makeText(CropMainActivity.this, "请先选择照片！", Toast.LENGTH_SHORT).show();
				}
			}else if(v.getId()==R.id.save_pictrue){   //============> SAVE
				
				if(mCurrentPhotoPath != null){
					
					boolean saveSucess=false;
					// Below the limit, a save copies the file and raises the stored count by one
					// whether or not the copy succeeded. For example, with a count of 0 the copy
					// runs and the count becomes 1.
					if(KuaiquConfig.getInpaintSaveCount(CropMainActivity.this) < KuaiquConfig.MAX_SAVE_VIDEO_COUNT ){
						KuaiquConfig.getInpaintSaveCount(CropMainActivity.this);
						saveSucess= FileOperateUtil.copyFile(mCurrentPhotoPath, 
								AllConstanceData.SavePath+File.separator+getSaveFileName(mCurrentPhotoPath));
						KuaiquConfig.setInpaintSaveCount(CropMainActivity.this, KuaiquConfig.getInpaintSaveCount(CropMainActivity.this)+1);
					}else if(KuaiquConfig.getInpaintComment(CropMainActivity.this) ){//是否评论过
						
						saveSucess=FileOperateUtil.copyFile(mCurrentPhotoPath, 
								AllConstanceData.SavePath+File.separator+getSaveFileName(mCurrentPhotoPath));
					}else{
						// Shows the dialog and then falls through to the failure toast, since
						// saveSucess stays false.
						showCommentDialog();
						saveSucess=false;
					}
					
					if(saveSucess){
						
						Toast.makeText(CropMainActivity.this, "保存成功!", Toast.LENGTH_SHORT).show();
						ImageUtil.scanImageDir(CropMainActivity.this, AllConstanceData.SavePath);
						GetImageFolderSingleInstance.Instance(CropMainActivity.this).flashInit();
					}else{
						Toast.makeText(CropMainActivity.this, "保存照片不成功！原因可能是无法读取数据。", Toast.LENGTH_SHORT).show();
					}
				}else{

					Toast.makeText(CropMainActivity.this,"没有要保存的照片", Toast.LENGTH_SHORT).show();
				}
				
			}else if(v.getId()==R.id.back_covercrop){ //===========>CANCEL
				CropMainActivity.this.finish();
			}
			
		}
	};
	
	
	public void showMenuPopupWindow(Context context,View v){
		
		View view = LayoutInflater.from(context).inflate(R.layout.popup_window_menu, null);
		Button pictureButton = (Button)view.findViewById(R.id.pictrue);
		Button cameraButton = (Button)view.findViewById(R.id.camera);
		
		pictureButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(popupWindow.isShowing() && popupWindow !=null){
					popupWindow.dismiss();
				}
				pickImage();
			}
		});
		cameraButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(popupWindow.isShowing() && popupWindow !=null){
					popupWindow.dismiss();
				}
				takePhoto();
			}
		});
		
		popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setTouchInterceptor(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.xiangce_bg));
		popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
	
	}
	/**
	 * Holds the comment dialog so that both button handlers can dismiss it and clear the field.
	 */
	private Dialog dialog=null;
	protected void showCommentDialog() {

		AppQuitDialog.Builder builder = new AppQuitDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.comment_title));
		builder.setMessage(getResources().getString(R.string.comment_message));
		builder.setBackButton(getResources().getString(R.string.comment_sure),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The flag is stored before the market is opened, so later saves pass the
						// limit check even when no market app can be started.
						KuaiquConfig.setInpaintComment(CropMainActivity.this,1);//评论过
						
						CropMainActivity.this.dialog.dismiss();
						CropMainActivity.this.dialog = null;
						
						/**
						 *  转到应用市场
						 */
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, 
		                            Uri.parse("market://details?id=com.example.photoeditor"));
							CropMainActivity.this.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(CropMainActivity.this.getApplicationContext(), 
									R.string.no_market_installed, Toast.LENGTH_SHORT).show();
						}
						
					}
				});
		builder.setConfirmButton(getResources().getString(R.string.comment_cancel),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								CropMainActivity.this.dialog.dismiss();
								CropMainActivity.this.dialog = null;
							}
						});
		
		dialog = builder.createQuitDialog();
		dialog.show();
	
	}
	
	public String getSaveFileName(String givenName){
		String extName=givenName.lastIndexOf(".") < 0 ? ".png" : givenName.substring(givenName.lastIndexOf("."));
		return AllConstanceData.APP_TAG+MyTimeUtils.getNowDateString()+extName;
	}
	
	
	private void takePhoto() {
		getImageFromCamera();
	}
	
	private void pickImage() {  //system photo gallery
		Crop.pickImage(CropMainActivity.this);
	}
	@SuppressWarnings("deprecation")
	protected void getImageFromCamera() {

	    Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");

	    String fileName="Temp_camera"+String.valueOf(System.currentTimeMillis())+".png";
	    	
	    File file = new File(mTempDir,fileName);
	        
	    if(!file.exists()){
	        	
	    	try {
	        	   file.createNewFile();
	        	 } catch (IOException e) {
	        		e.printStackTrace();
	        	 }
	     }
	        
	     if (Build.VERSION.SDK_INT >= 24){
	    	 //from API 24 on, a file:// uri can't be handed to another app, so a MediaStore content uri is used
	    	 getImageByCamera.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,getImageContentUri(this,file));
	     }
	     else{
	        getImageByCamera.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,Uri.fromFile(file));
	     }

	    // Set before the camera starts because the result branch reads the photo from this path,
	    // not from the returned intent. The picture it replaces is kept for a cancel.
	    mOldPhotoPathString=mCurrentPhotoPath;
	    mCurrentPhotoPath=file.getPath();
	    startActivityForResult(getImageByCamera, REQUEST_CODE_CAPTURE_CAMERA);
	    
	}
	/**
	 * Looks up the media store row whose DATA column equals the file's absolute path. If a row is
	 * found, its content uri is returned. If not, a new row is inserted for a file that exists,
	 * and the insert's uri is returned. A missing file gives null.
	 */
	public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                // The file was created just before in getImageFromCamera, so this branch normally
                // applies to a fresh capture.
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		
		super.onActivityResult(requestCode, resultCode, result);
		// A cancelled or failed (404) crop and a cancelled camera roll back to the picture kept
		// when they started, or to none for a camera opened with none. The old path is cleared,
		// so a second cancel changes nothing. The ImageView is not reset here.
		if (resultCode == Activity.RESULT_CANCELED || resultCode == Crop.RESULT_ERROR) {
			if(resultCode == Crop.RESULT_ERROR){
				handleCrop(resultCode, result);
			}
			if(mOldPhotoPathString != null){
				mCurrentPhotoPath = mOldPhotoPathString;
				mOldPhotoPathString = null;
				selectPictureUri = Uri.fromFile(new File(mCurrentPhotoPath));
			}else if(requestCode == REQUEST_CODE_CAPTURE_CAMERA){
				mCurrentPhotoPath = null;
			}
		}else if(resultCode == Activity.RESULT_OK){
			// A picked picture that still has data goes straight to beginCrop, so the crop output
			// becomes the current picture.
			if(requestCode == Crop.REQUEST_PICK){//用户从图库（显示所有文件夹的图片），通过系统应用选择图片后，调用此方法
				if(result != null && result.getData() != null){
					selectPictureUri = result.getData();
					showImageView.setImageURI(result.getData());//uri to bitmap
					mCurrentPhotoPath=MyUriUtils.getAbsolutePathFromUri(CropMainActivity.this, result);
					
					File file = new File(mCurrentPhotoPath);
					if(file.length()<=0){
						ImageUtil.scanImageFile(this, mCurrentPhotoPath);
						selectPictureUri = null;
						mCurrentPhotoPath = null;
						Toast.makeText(this, "原文件可能已被删除！", Toast.LENGTH_SHORT).show();
					}else{
						if(selectPictureUri != null){
							
							beginCrop(selectPictureUri);
						}else{
							Toast.makeText(this, "请先选择照片！", Toast.LENGTH_SHORT).show();
						}
					}
				}
				
			}else  if(requestCode == Crop.REQUEST_CROP){//crop result
				handleCrop(resultCode, result);
			}else if(requestCode == REQUEST_CODE_CAPTURE_CAMERA){
				// The capture at the path set before launch is shown and then handed straight to
				// the crop.
				if(mCurrentPhotoPath != null){					
					selectPictureUri = Uri.fromFile(new File(mCurrentPhotoPath));
					showImageView.setImageURI(selectPictureUri);
					
					if(selectPictureUri != null){
					
						beginCrop(selectPictureUri);
					}else{
						Toast.makeText(this, "请先选择照片！", Toast.LENGTH_SHORT).show();
					}
				}
			}
			
		}
	}
	private void handleCrop(int resultCode, Intent result) {//裁剪
		if (resultCode == Activity.RESULT_OK) {
			if(result != null){
				// The uri given by the crop, not the file created in beginCrop, decides the
				// current path from here on.
				selectPictureUri = Crop.getOutput(result);
				showImageView.setImageURI(selectPictureUri);
				mOldPhotoPathString = null;
				// Resolves the path from the crop's output uri, so save and continue use the
				// cropped file.
				mCurrentPhotoPath = MyUriUtils.getFilePathByUri(this, selectPictureUri);
				L.l("=======Uri:"+selectPictureUri);
				L.l("============NOW Current Path:"+mCurrentPhotoPath);
			}
		} else if (resultCode == Crop.RESULT_ERROR) {//crop error
			Toast.makeText(this, Crop.getError(result).getMessage(),Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/* clear the dir */
	
	
	private void clearTempDir(){
		// Deletes each direct entry of the temp directory; a non-empty subdirectory is not
		// removed, because File.delete fails on it.
		File dirFile=new File(mTempDir.getAbsolutePath());
		if(dirFile.isDirectory()){
			File[] files=dirFile.listFiles();
			for (int i = 0; i < files.length; i++) {
				if(files[i].exists()){
					files[i].delete();
				}
			}
		}
	}
	
	
	
	private void beginCrop(Uri source) { //开始裁剪，
		
		// Each crop gets its own name, so an earlier output that is being cropped again is not
		// deleted before it is read.
		String imageName="Temp_"+String.valueOf(SystemClock.currentThreadTimeMillis())+".png";
		File file = new File(mTempDir,imageName);
        
        if(file.exists()){
        	file.delete();
        }else{
        	try {
        		file.createNewFile();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
        
        // Same rollback as for the camera: the old path comes back on a cancel or crop error, and
        // a success clears it.
        mOldPhotoPathString=mCurrentPhotoPath;
        mCurrentPhotoPath=file.getAbsolutePath();
        selectPictureUri = Uri.fromFile(file);
		
        
		// The output uri is the new temp file, and the result returns under Crop.REQUEST_CROP.
		Crop crop= new Crop(source);
		
		crop.output(selectPictureUri).setCropType(false).start(CropMainActivity.this);
		
	}
	
	@Override
	@SuppressWarnings("deprecation")
	protected void onDestroy() {
		super.onDestroy();
		
		clearTempFile();
	}
	
	/**
	 * Only the fixed "Temp_.png" name is checked here; the timestamped crop outputs and camera
	 * files are removed by clearTempDir the next time the activity is created.
	 */
	private void clearTempFile(){
		File imageFile=new File(mTempDir,"Temp_"+".png");
		
		if(imageFile.exists()||imageFile.length()>0){
			
			imageFile.delete();
		}
	}
	
}
