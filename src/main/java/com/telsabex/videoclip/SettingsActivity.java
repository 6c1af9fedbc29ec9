/*
 * Shows the settings screen: links to the privacy and user-protocol pages, a logout button that is
 * visible only while a Weixin web token is held, and a cache size readout with a clear action.
 * Logout runs on a worker thread, which posts BEGIN, then SUCCESS or FAIL, then END messages to
 * mHandler, so the wait dialog and toasts run on the UI thread. Cache size is found by
 * getFolderSize, which walks the internal, mounted external and video cache folders, and
 * getFormatSize turns the total into text. Clearing deletes those folders and then refreshes the
 * readout.
 */
package com.telsabex.videoclip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.moutian.manager.LoginUserManager;
import com.moutian.model.WeixinUser;
import com.moutian.utils.MyPreferenceUtil;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;
import com.telsabex.videoclip.activity.AboutPrivacyActivity;
import com.telsabex.videoclip.utils.VideoTool;

import java.io.File;
import java.math.BigDecimal;

public class SettingsActivity extends AppCompatActivity {

	Button mLogoutBtn = null;

	TextView mCacheSizeTxt = null;
	RelativeLayout mClearCacheLayout = null;
	RelativeLayout mPrivacyLayout = null;
	RelativeLayout mUserProLayout = null;
	
	/**
	 * Message codes passed from the logout thread to mHandler. The thread sends BEGIN first, then
	 * SUCCESS or FAIL depending on the result of loginOut, then END.
	 */
	private static final int BEGIN_LOGINOUT = 1;
	private static final int END_LOGINOUT = 2;
	private static final int SUCCESS_LOGOUT = 3;
	private static final int FAIL_LOGOUT = 4;
	private DialogPlus dialog;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		Button returnBackButton = (Button)findViewById(R.id.returnback);
		returnBackButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
   		mPrivacyLayout = (RelativeLayout) findViewById(R.id.layout_privacy);
		mPrivacyLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingsActivity.this, AboutPrivacyActivity.class);
				startActivity(intent);
			}
		});

		mUserProLayout = (RelativeLayout) findViewById(R.id.layout_user_protocol);
		mUserProLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SettingsActivity.this, UserProtocolActivity.class);
				startActivity(intent);
			}
		});

		mLogoutBtn = (Button)findViewById(R.id.logout);
		mLogoutBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//断开服务器
				startLogoutThread();
			}
		});

		//判断是否登录
		if (WeixinUser.Instance().getWebToken() != null) {
			mLogoutBtn.setVisibility(View.VISIBLE);
		}

		mClearCacheLayout = (RelativeLayout) findViewById(R.id.layout_clear_cache);
		mClearCacheLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearAllCache(SettingsActivity.this);
			}
		});

		mCacheSizeTxt = (TextView) findViewById(R.id.txt_cache_size);
		// The size is computed from disk right here, on the UI thread, while onCreate runs.
		mCacheSizeTxt.setText(getTotalCacheSize(SettingsActivity.this));

	}

	/**
	 * A new dialog is built on every BEGIN message and kept in the field, so END dismisses the one
	 * that was last shown.
	 */
	private void createDialog() {
		dialog = DialogPlus.newDialog(this)
				.setContentHolder(new ViewHolder(R.layout.logout_wait_layout))
				.setGravity(Gravity.CENTER)
				.create();
	}

	/**
	 * 微信的退出登录
	 */
	public void startLogoutThread() {
		new Thread(new Runnable() {
			public void run() {
				mHandler.sendEmptyMessage(BEGIN_LOGINOUT);
				// This call runs on the worker thread; the UI is touched only through mHandler
				// messages.
				boolean success = LoginUserManager.loginOut(WeixinUser.Instance().getWebToken() ,LoginUserManager.getLogingUser().getUsername());
				if(success){
					mHandler.sendEmptyMessage(SUCCESS_LOGOUT);
				}else{
					mHandler.sendEmptyMessage(FAIL_LOGOUT);
				}
				// END is sent after the result message, so on success finish() runs before the
				// dialog is dismissed.
				mHandler.sendEmptyMessage(END_LOGINOUT);
			}
		}).start();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, so
	 * handleMessage runs on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == BEGIN_LOGINOUT) {
				//显示对话框
				createDialog();
				dialog.show();
			}
			else if (msg.what == END_LOGINOUT) {
				//隐藏对话框
				dialog.dismiss();
			} else if (msg.what == SUCCESS_LOGOUT) {
				// In-memory and stored user data are cleared before the button is hidden and the
				// screen is closed.
				clearUserInfo();
				mLogoutBtn.setVisibility(View.INVISIBLE);
				Toast.makeText(SettingsActivity.this,"退出登录成功!",Toast.LENGTH_SHORT).show();
				//退出SettingsActivity
				finish();
			} else if (msg.what == FAIL_LOGOUT) {
				Toast.makeText(SettingsActivity.this,"退出登录失败!",Toast.LENGTH_LONG).show();
			}

		}

	};


	private void clearUserInfo() {
		//清除内存中的微信用户信息
		WeixinUser.Instance().clear(this);
		//清除文件中微信用户的各种信息
		MyPreferenceUtil.saveWeixinUserNameLocal(this, "");
		MyPreferenceUtil.saveWeixinUserWebToken(this, "");
		MyPreferenceUtil.saveWeixinUserImgUrlLocal(this, "");
		MyPreferenceUtil.saveWeixinUserNickNameLocal(this, "");
		MyPreferenceUtil.saveWeixinUserAccessToken(this, "");
	}


	@Override
	protected void onResume() {
		super.onResume();
		//判断是否登录
		if (WeixinUser.Instance().getWebToken() != null) {
			mLogoutBtn.setVisibility(View.VISIBLE);
		} else {
			mLogoutBtn.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * 统计内部缓存、外部缓存(SD卡已挂载时)和视频缓存目录的总大小
	 */
	public String getTotalCacheSize(Context context) {
		long cacheSize = getFolderSize(context.getCacheDir());
		//sd卡的缓存
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			cacheSize += getFolderSize(context.getExternalCacheDir());
		}
		//将视频的缓存路径也计入cache大小
		cacheSize += getFolderSize(new File(VideoTool.mVideoCachePath));

		return getFormatSize(cacheSize);
	}
	
    public void clearAllCache(Context context) {
    	deleteDir(context.getCacheDir());
    	// The internal cache is deleted in every case. The video cache is deleted only when
    	// external storage is mounted and deleteDir returned true for the external cache.
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		if (deleteDir(context.getExternalCacheDir())) {
				deleteDir(new File(VideoTool.mVideoCachePath));
			}
    	}
    	// The size is read again from disk, so anything that deletion left behind is still
    	// counted.
    	mCacheSizeTxt.setText(getTotalCacheSize(SettingsActivity.this));
    }
    
    /**
     * Deletes depth first, so a directory is empty by the time dir.delete() runs on it. It returns
     * false at the first child that fails and leaves the remaining entries in place. A plain file
     * skips the loop and is deleted directly.
     */
    private boolean deleteDir(File dir) {
    	if (dir != null && dir.isDirectory()) {
    		String[] children = dir.list();
    		for (int i=0;i<children.length;i++) {
    			boolean success = deleteDir(new File(dir, children[i]));
    			if (!success) {
    				return false;
    			}
    		}
    	}
    	return dir.delete();
    }
	
	/**
	 * Adds up file lengths recursively. For a plain file or a missing folder, listFiles returns
	 * null; the exception this causes is caught and printed, and the size counted so far is
	 * returned, so such a path counts as 0.
	 */
	public long getFolderSize(File file){
		long size = 0;
		try {
			File[] fileList = file.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				//如果下面还有文件
				if (fileList[i].isDirectory()){
					size = size + getFolderSize(fileList[i]);
				} else {
					size = size + fileList[i].length();
				}
					
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * 格式化单位
	 * @param size
	 */
	public String getFormatSize(double size) {
		// Each step divides by 1024 and stops at the first unit whose value is below 1. For
		// example, 1536 bytes gives kiloByte 1.5 and megaByte about 0.0015, which returns
		// "1.50KB". Anything under 1024 bytes returns "0K".
		double kiloByte = size / 1024;
		if (kiloByte < 1) {
			return "0K";
		}
		
		double megaByte = kiloByte / 1024;
		if (megaByte < 1) {
			// Double.toString passes the short decimal form to BigDecimal, which then rounds
			// half-up to two places.
			BigDecimal result1 =  new BigDecimal(Double.toString(kiloByte));
			return result1.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
		}
		
		double gigaByte = megaByte / 1024;
		if (gigaByte < 1) {
			BigDecimal result2  = new BigDecimal(Double.toString(megaByte));
			return result2.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
		}
		
		double teraBytes = gigaByte / 1024;
		if (teraBytes < 1) {
			BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
			return result3.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
		}
		BigDecimal result4 = new BigDecimal(teraBytes);
		return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "TB";
	}
}
