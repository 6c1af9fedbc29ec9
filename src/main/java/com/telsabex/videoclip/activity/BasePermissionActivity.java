/*
 * Base activity that prepares the app's storage and manages runtime permissions for the screens
 * built on it. prepareFolder creates each working directory and then copies bundled assets, and
 * InitData sets up the image-folder and font singletons. The have* methods check permissions and,
 * depending on their flag or fixed request code, start a request through requestMyPermissions.
 * That method stores the requested array in the shared permissions field, so onFailed can
 * re-request the same set or name it in a dialog. System results go into
 * onRequestPermissionsResult, which hands them to AndPermission, and the library then calls back
 * onSucceed or onFailed here.
 */
package com.telsabex.videoclip.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.moutian.manager.TemplateManager;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.data.GetFontTTFSingleInstance;
import com.telsabex.videoclip.data.GetImageFolderSingleInstance;
import com.telsabex.videoclip.utils.L;
import com.telsabex.videoclip.utils.MyAssetUtil;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.io.IOException;

public class BasePermissionActivity extends Activity implements PermissionListener {
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	//准备基本目录
	public void prepareFolder() {
		//root
		File root = new File(AllConstanceData.RootPath);
		// mkdirs also creates any missing parent folders, so a nested path such as the image temp
		// folder does not depend on the root block running first; folders that already exist are
		// left alone.
		if(!root.exists()){
			root.mkdirs();
		}
		//root cache
		File cacheRootE = new File(AllConstanceData.RootPathE);
		if(!cacheRootE.exists()){
			cacheRootE.mkdirs();
		}
				
		//root/MyImageTemp/
		File imageTemp = new File(AllConstanceData.ImageTempPath);
		if(!imageTemp.exists()){
			imageTemp.mkdirs();
		}		
		//root cahce/MyImageTemp/
		File imageTempE = new File(AllConstanceData.ImageTempPathE);
		if(!imageTempE.exists()){
			imageTempE.mkdirs();
		}			
		
		//root/font/
		File fontDir = new File(AllConstanceData.FontTypeFacePath);
		if(!fontDir.exists()){
			fontDir.mkdirs();
		}
		//root/OFont/
		File officialFontDir = new File(AllConstanceData.FontOfficialTypeFacePath);
		if(!officialFontDir.exists()){
			officialFontDir.mkdirs();
		}
		
		File template = new File(AllConstanceData.TemplatePath);
		if(!template.exists()){
			template.mkdirs();
		}
		
		File staticTemplate = new File(TemplateManager.StaticTemplatePath);
		if(!staticTemplate.exists()){
			staticTemplate.mkdirs();
		}
		
		
		File staticTemplateTemp = new File(TemplateManager.StaticTemplateTempPath);
		if(!staticTemplateTemp.exists()){
			staticTemplateTemp.mkdirs();
		}
		
		// Runs after every directory block above, so the asset copy starts only once the folders
		// have been created.
		copyAssetFileToSdcard();
	}
	
	/**
	 * An IOException from building or running the copier is caught and printed, so prepareFolder
	 * still returns normally when the copy fails.
	 */
	private void copyAssetFileToSdcard(){
	 	MyAssetUtil myAssetUtil;
		try {
			myAssetUtil = new MyAssetUtil(this);
			myAssetUtil.copy();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The image-folder loader gets the application context rather than this activity, so it does
	 * not hold on to a screen that may be destroyed.
	 */
	public void InitData(int flag){
		//多张图加载的加载器
		GetImageFolderSingleInstance.Instance(getApplicationContext());
		GetFontTTFSingleInstance.instance().init();
	}	
	
	/**
	 * Holds the array from the most recent requestMyPermissions call, starting empty; onFailed
	 * reads it to retry or to build its message.
	 */
	String[] permissions=new String[]{};

	/**
	 * Returns true only when both camera and audio are granted. Otherwise it returns false right
	 * away, and if ifHasRequest is set it also starts a request whose outcome arrives later
	 * through onSucceed or onFailed.
	 */
	public boolean haveGetCameraAndAudio(int requestCode,boolean ifHasRequest){
        // 权限是否已经 OK
		String[] permissionList = new String[] { Manifest.permission.CAMERA,  Manifest.permission.RECORD_AUDIO}; 
        if (!AndPermission.checkPermission(this, permissionList)) {
            if(ifHasRequest)requestMyPermissions(permissionList,requestCode);	
            return false;
        }else {
        	return true;
        }
    }
    
	/**
	 * Always requests on a miss, using the fixed request code 100.
	 */
	public boolean haveGetPermissionForCamera(){
        // 权限是否已经 OK
		String[] permissionList = new String[] { Manifest.permission.CAMERA};           
        if (!AndPermission.checkPermission(this, permissionList)) {
        	requestMyPermissions(permissionList,100);
            return false;
        }else {
        	return true;
        }
    }
	
	/**
	 * Despite its name, ifShowToast decides whether a storage request is sent when the permission
	 * is missing.
	 */
	public boolean haveGetPermissionForWrite(int requestCode,boolean ifShowToast){
        // 权限是否已经 OK
		String[] permissionList = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE};           
        if (!AndPermission.checkPermission(this, permissionList)) {
        	if(ifShowToast)requestMyPermissions(permissionList,requestCode);	
            return false;
        }else {
        	return true;
        }
    }
	
	/**
	 * Always requests on a miss, using the fixed request code 300.
	 */
	public boolean haveGetPermissionForAudio(){
        // 权限是否已经 OK
		String[] permissionList = new String[] { Manifest.permission.RECORD_AUDIO};           
        if (!AndPermission.checkPermission(this, permissionList)) {
        	requestMyPermissions(permissionList,300);
            return false;
        }else {
        	return true;
        }
    }    
	/**
	 * Overwrites the shared permissions field before sending, so a later onFailed acts on this
	 * array; the rationale listener is used whenever the library asks for an explanation.
	 */
	public void requestMyPermissions(String []permission,int requestCode){
		this.permissions=permission;
	    AndPermission.with(this)
        .requestCode(requestCode)
        .rationale(rationaleListener)
        .permission(permissions)
        .send();
	}

	@Override
	public void onSucceed(int requestCode) {
        L.l("=======onSucceed=====");
	}
	/*
	 * 给定权限数组，返回权限中文名组合字符串，方便用户查阅
	 */
	public String getPermissionsShortString(String []permission){
		StringBuffer mBuffer=new StringBuffer();
		for (int i = 0; i < permission.length; i++) {
			if(Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission[i])){
				mBuffer.append("读写存储（导致无法初始化目录）、");
			}else if(Manifest.permission.CAMERA.equals(permission[i])){
				mBuffer.append("相机拍摄、");
			}else if(Manifest.permission.RECORD_AUDIO.equals(permission[i])){
				mBuffer.append("录制音频");
			}
		}
		return mBuffer.toString();
	}
	@Override
	public void onFailed(int requestCode) {	
        L.l("=======onFailed=====");
    	// If the system would still show a rationale, the user has not chosen "don't ask again",
    	// so the same set is requested again with the same code. Otherwise a dialog explains the
    	// refusal and offers the app settings page.
    	if(AndPermission.getShouldShowRationalePermissions(this,permissions)){
    		requestMyPermissions(permissions, requestCode);
    	}else {
    		
    		AlertDialog.Builder mBuilder=new AlertDialog.Builder(this)
    		 .setMessage(getResources().getString(R.string.reject_no_ask_begin)+getPermissionsShortString(permissions)+getResources().getString(R.string.reject_no_ask_end))
	            .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialogInterface, int i) {
	                    // Opens this app's system details page; onActivityResult receives the same
	                    // requestCode when the user returns.
	                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	                    Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
	                    intent.setData(uri);
	                    startActivityForResult(intent, requestCode);
	                }
	            })
	            .setNegativeButton("取消使用此功能", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialogInterface, int i) {
	                    // Cancelling only closes the dialog; the permission stays denied.
	                    if (dialogInterface != null)dialogInterface.dismiss();
	                }
	            }).setOnCancelListener(new DialogInterface.OnCancelListener() {				
					@Override
					public void onCancel(DialogInterface dialog) {
						L.l("======fail=====hand=====");
					}
				});
	            mBuilder.show();
    	}
		
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
     int[] grantResults) {
        L.l("=========1===onRequestPermissionsResult=====permission");
        // Passes this activity as the listener, so AndPermission replies through onSucceed or
        // onFailed. The parameter permissions hides the field of the same name inside this method.
        AndPermission.onRequestPermissionsResult(this, requestCode, permissions, grantResults, this);
    }
	
	/**
	 * Shown when AndPermission asks for an explanation. Accepting calls rationale.resume() to
	 * continue the pending request, and refusing closes this activity.
	 */
	private RationaleListener rationaleListener = new RationaleListener() {
		@Override
		public void showRequestPermissionRationale(int requestCode, final Rationale rationale) {
			new AlertDialog.Builder(BasePermissionActivity.this).setTitle(getResources().getString(R.string.warm_info))
					.setMessage(getResources().getString(R.string.reject_note))
					.setPositiveButton(getResources().getString(R.string.accept), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							L.l("=========1===request=====permission");
							dialog.cancel();
							rationale.resume();
						}
					}).setNegativeButton(getResources().getString(R.string.reject), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							L.l("=========2===request=====permission");
							dialog.cancel();
							
							BasePermissionActivity.this.finish();
						}
					}).show();

		}
	};
}
