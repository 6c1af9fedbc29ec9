/*
 * Lets the user pick a gallery picture or take a camera photo, crop it, pass it to a cover screen
 * and save a copy. mCurrentPhotoPath names the file shown and saved. selectPictureUri is the uri
 * the crop reads. mOldPhotoPathString holds the path in use before a camera or crop was started,
 * so that a cancel can return to it. Every started activity reports back through onActivityResult,
 * which dispatches on request and result code. Camera and crop write their output files into
 * mTempDir, and the fixed crop output file is deleted in onDestroy.
 */
package com.welvevia.kuaiqu.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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
import com.telsabex.videoclip.utils.MyTimeUtils;
import com.telsabex.videoclip.utils.MyUriUtils;

import java.io.File;
import java.io.IOException;

public class CoverCropActivity extends Activity{
	
	private Button mCoverButton;  //cover
	private Button mCropButton; //crop
	private Button mSelectPictureButton;//selectpicture,camera
	private Button mSaveButton;//save
	private Button mCancelButton;//cancel
	private ImageView showImageView;  //show bg image 
	
	private PopupWindow popupWindow;
	/**
	 * Set by a gallery pick, by a camera result, when a crop starts and by a cover result; the
	 * crop button reads only this uri, not mCurrentPhotoPath.
	 */
	private Uri selectPictureUri; //the select picture uri
	
	/**
	 * Request codes that onActivityResult uses to tell the camera and cover results apart from the
	 * Crop pick and crop requests.
	 */
	private static final int REQUEST_CODE_CAPTURE_CAMERA = 1458;
	private static final int REQUEST_COVER = 0x4B0;
	
	/**
	 * Null means no picture is chosen, and the cover and save buttons then show a toast instead of
	 * acting.
	 */
	private String mCurrentPhotoPath ; //select picture path
	/**
	 * Non-null only while a camera or crop started from an existing picture has not yet returned;
	 * a success clears it and a cancel restores it.
	 */
	private String mOldPhotoPathString;//old bg path
	private File mTempDir;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cover_crop_main_activity);
		
		mCoverButton=(Button)this.findViewById(R.id.cover);
		mCropButton=(Button)this.findViewById(R.id.crop);
		mSelectPictureButton=(Button)this.findViewById(R.id.select_picture);
		showImageView=(ImageView)this.findViewById(R.id.imageview);
		mSaveButton=(Button)this.findViewById(R.id.save_pictrue);
		mCancelButton=(Button)this.findViewById(R.id.back_covercrop);
		
		mCoverButton.setOnClickListener(mListener);
		mCropButton.setOnClickListener(mListener);
		mSelectPictureButton.setOnClickListener(mListener);
		mSaveButton.setOnClickListener(mListener);
		mCancelButton.setOnClickListener(mListener);
		
		// Only builds the path; the directory is not created here, so the temp files below rely on
		// it already existing.
		mTempDir = new File(AllConstanceData.ImageTempPath);
		
		
	}
	
	OnClickListener mListener=new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if(v.getId() == R.id.cover){  //============>COVER
				// CoverActivity receives the file path under "path", and its answer returns under
				// REQUEST_COVER with the new image path.
				if(mCurrentPhotoPath != null){
					Intent intent = new Intent(CoverCropActivity.this, CoverActivity.class);
					intent.putExtra("path", mCurrentPhotoPath);
					CoverCropActivity.this.startActivityForResult(intent,REQUEST_COVER);
				}else{
					Toast.makeText(CoverCropActivity.this, "请先选择照片！", Toast.LENGTH_SHORT).show();
				}
				
				
			}else if(v.getId()==R.id.crop){ //==============>CROP
				
				if(selectPictureUri != null){
					beginCrop(selectPictureUri);
				}else{
					Toast.makeText(CoverCropActivity.this, "请先选择照片！", Toast.LENGTH_SHORT).show();
				}
				
			}else if(v.getId()==R.id.select_picture){  //===========>SELECT
				showMenuPopupWindow(CoverCropActivity.this, mSelectPictureButton);
			}else if(v.getId()==R.id.save_pictrue){   //============> SAVE
				
				if(mCurrentPhotoPath != null){
					// Copies the shown file into SavePath under a generated name; on success the
					// folder is rescanned and the shared image folder list is reloaded so the copy
					// appears there.
					if(FileOperateUtil.copyFile(mCurrentPhotoPath, 
							AllConstanceData.SavePath+File.separator+getSaveFileName(mCurrentPhotoPath))){
						
						Toast.makeText(CoverCropActivity.this, "保存成功!", Toast.LENGTH_SHORT).show();
						ImageUtil.scanImageDir(CoverCropActivity.this, AllConstanceData.SavePath);
						GetImageFolderSingleInstance.Instance(CoverCropActivity.this).flashInit();
					}else{
						Toast.makeText(CoverCropActivity.this, "保存照片不成功！原因可能是无法读取数据。", Toast.LENGTH_SHORT).show();
					}
				}else{

					Toast.makeText(CoverCropActivity.this,"没有要保存的照片", Toast.LENGTH_SHORT).show();
				}
				
			}else if(v.getId()==R.id.back_covercrop){ //===========>CANCEL
				CoverCropActivity.this.finish();
			}
			
		}
	};
	
	
	/**
	 * Builds a new popup on every call and replaces the field, so the two button handlers below
	 * always dismiss the latest one before starting the gallery or the camera.
	 */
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
		
		// The last argument makes the popup focusable, so it takes key and touch focus while
		// shown; the interceptor returns false and lets every touch through to the popup's own
		// views.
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
	public String getSaveFileName(String givenName){
		// Takes everything from the last dot, e.g. "/a/b.photo.jpg" gives ".jpg". A path with no
		// dot gives ".png".
		String extName=givenName.lastIndexOf(".") < 0 ? ".png" : givenName.substring(givenName.lastIndexOf("."));
		// The name is APP_TAG, then the current date string, then the extension, so two saves of
		// the same file give different names only if the date string differs.
		return AllConstanceData.APP_TAG+MyTimeUtils.getNowDateString()+extName;
	}
	
	
	private void takePhoto() {
		getImageFromCamera();
	}
	
	private void pickImage() {  //system photo gallery
		Crop.pickImage(CoverCropActivity.this);
	}
	protected void getImageFromCamera() {

	    Intent getImageByCamera = new Intent("android.media.action.IMAGE_CAPTURE");
	    	
	    // The current time in milliseconds keeps each capture file distinct, so an earlier photo
	    // is not overwritten.
	    String fileName="Temp_camera"+String.valueOf(System.currentTimeMillis())+".png";
	    	
	    File file = new File(mTempDir,fileName);
	        
	    // A failed createNewFile is only printed; the camera is still started with the same output
	    // uri.
	    if(!file.exists()){
	        try {
	        	file.createNewFile();
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
	    }
	        
	    getImageByCamera.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,Uri.fromFile(file));
	    // Set before the camera starts because the result branch reads the photo from this path,
	    // not from the returned intent. The picture it replaces is kept for a cancel.
	    mOldPhotoPathString=mCurrentPhotoPath;
	    mCurrentPhotoPath=file.getPath();
	        
	    startActivityForResult(getImageByCamera, REQUEST_CODE_CAPTURE_CAMERA);
	    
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
			// The path is resolved from the returned uri. A zero length (File.length also gives 0
			// for a missing file) means the media entry points to a deleted file, so the folder is
			// rescanned and the selection is cleared.
			if(requestCode == Crop.REQUEST_PICK){//用户从图库，通过系统应用选择图片后，调用此方法
				if(result != null && result.getData() != null){
					selectPictureUri = result.getData();
					showImageView.setImageURI(result.getData());
					mCurrentPhotoPath=MyUriUtils.getAbsolutePathFromUri(CoverCropActivity.this, result);
					
					File file = new File(mCurrentPhotoPath);
					if(file.length()<=0){
						ImageUtil.scanImageFile(this, mCurrentPhotoPath);
						selectPictureUri = null;
						mCurrentPhotoPath = null;
						Toast.makeText(this, "原文件可能已被删除！", Toast.LENGTH_SHORT).show();
					}
				}
				
			}else  if(requestCode == Crop.REQUEST_CROP){//crop result
				handleCrop(resultCode, result);
			}else if(requestCode == REQUEST_CODE_CAPTURE_CAMERA){
				// The photo is read from the path set before launch; the returned intent is not
				// used here.
				if(mCurrentPhotoPath != null){					
					selectPictureUri = Uri.fromFile(new File(mCurrentPhotoPath));
					showImageView.setImageURI(selectPictureUri);
					mOldPhotoPathString = null;
				}
			}else if (requestCode == REQUEST_COVER) {
				// The cover screen's path arrives in the "DATA" bundle under "img_path"; a missing
				// bundle or path leaves the current picture unchanged.
				if(result != null){
					Bundle bundle=result.getBundleExtra("DATA");
					if(bundle != null){
						String path=bundle.getString("img_path");
						if(path != null){							
							selectPictureUri = Uri.fromFile(new File(path));
							mCurrentPhotoPath=path;
							showImageView.setImageURI(selectPictureUri);
						}
					}
				}
			}
			
		}
	}
	/**
	 * mCurrentPhotoPath already points to the output file from beginCrop, so a successful crop
	 * only has to update the uri and view and drop the rollback path.
	 */
	private void handleCrop(int resultCode, Intent result) {//裁剪
		if (resultCode == Activity.RESULT_OK) {
			if(result != null){
				selectPictureUri = Crop.getOutput(result);
				showImageView.setImageURI(selectPictureUri);
				mOldPhotoPathString = null;
				
			}
		} else if (resultCode == Crop.RESULT_ERROR) {//crop error
			// Reached through the error branch of onActivityResult, where the result intent
			// carries the crop's exception.
			Toast.makeText(this, Crop.getError(result).getMessage(),Toast.LENGTH_SHORT).show();
		}
	}
	
	private void beginCrop(Uri source) { //开始裁剪，
		
		// Every crop writes to this one fixed name, so repeated crops reuse a single temp file,
		// which clearTempFile later removes.
		File file = new File(mTempDir,"Temp_"+".png");
        
        // An existing file is removed so the crop starts with an empty output, unless it is the
        // picture being cropped (a crop of the cropped result), which the crop reads first.
        if(file.exists() && !file.getAbsolutePath().equals(mCurrentPhotoPath)){
        	file.delete();
        }else{
        	try {
        		file.createNewFile();
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
        }
        
        // For example, cropping a gallery picture at path A gives old = A and current = the temp
        // file; a cancel restores A and a success keeps the temp file.
        mOldPhotoPathString=mCurrentPhotoPath;
        mCurrentPhotoPath=file.getAbsolutePath();
        selectPictureUri = Uri.fromFile(file);
		
        
		Crop crop= new Crop(source);
		
		// The result comes back under Crop.REQUEST_CROP, or as Crop.RESULT_ERROR on failure.
		crop.output(selectPictureUri).setCropType(false).start(CoverCropActivity.this);
	}
	@Override
	@SuppressWarnings("deprecation")
	protected void onDestroy() {
		super.onDestroy();
		
		clearTempFile();
	}
	
	/**
	 * Removes only the fixed crop output; camera capture files stay in mTempDir.
	 */
	private void clearTempFile(){
		File imageFile=new File(mTempDir,"Temp_"+".png");
		
		if(imageFile.exists()||imageFile.length()>0){
			
			imageFile.delete();
		}
	}
	
}
