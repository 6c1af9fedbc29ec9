/*
 * Shows a splash screen that, on first launch, holds everything behind a privacy dialog that
 * cannot be cancelled, and otherwise restores a saved login before moving on to MainTabActivity.
 * onCreate builds the dialog. When the first-use preference is already set, or once the user
 * agrees, checkVersion and then initUserLogin run. initUserLogin restores either the stored WeChat
 * user, validated on a background thread, or the stored system user, and each of its branches
 * posts a delayed message to mHandler. The handler applies user data or shows a toast, records
 * screen sizes, then starts the main screen and finishes. The only other exit is declining the
 * dialog.
 */
package com.telsabex.videoclip.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.moutian.manager.LoginUserManager;
import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;
import com.moutian.utils.MyPreferenceUtil;
import com.telsabex.videoclip.data.GetImageFolderSingleInstance;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.UserProtocolActivity;
import com.telsabex.videoclip.data.GetFontTTFSingleInstance;
import com.telsabex.videoclip.template.utils.ScreenUtils;
import com.telsabex.videoclip.utils.L;
import com.telsabex.videoclip.utils.MyConfig;
import com.yanzhenjie.permission.AndPermission;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动画面， 控制用户登录， 描述系统主要的配置信息等。
 */
public class SplashActivity extends BasePermissionActivity {
	private static int SPLASH_REQUEST_CODE=222;
	private RelativeLayout mRelativeLayout;
	private ImageView showCenterImageView;
	/**
	 * Message codes for mHandler. UPDATE_SYW_USER has an empty branch, so it only triggers the
	 * shared screen setup and navigation that every message gets.
	 */
	private static int UPDATE_SYW_USER = 2;
	private static int UPDATE_WEIXIN_USER = 3;
	private static int UPDATE_WEIXIN_USER_FAIL = 4;

	/**
	 * Built on the UI thread while the activity is constructed, so messages posted from the login
	 * thread are handled on the UI thread, where toasts and starting activities are allowed.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 更新微信用户。
			if (msg.what == UPDATE_WEIXIN_USER) {
				fillWeixinUserData();
			} else if (msg.what == UPDATE_SYW_USER) {
			} else if (msg.what == UPDATE_WEIXIN_USER_FAIL) {
				Toast.makeText(SplashActivity.this, "微信验证过期，请重新授权!", Toast.LENGTH_SHORT).show();
			}
			// Runs for every message code, including unknown ones, so each message posted by
			// initUserLogin ends the splash screen.
			MyConfig.initScreenWidthHeight(SplashActivity.this, getApplicationContext());
			L.l(""+ScreenUtils.getScreenSize(SplashActivity.this).toString());// 获取屏幕大小。
			L.l(""+ScreenUtils.getScreenSizeFromDensity(SplashActivity.this).toString());// 获取屏幕大小。
			L.l(""+ScreenUtils.getScreenSizeFromDm(SplashActivity.this).toString());// 获取屏幕大小。
			goToMainActivity();
		}
	};


	/**
	 * Re-reads the same stored WeChat JSON that initUserLogin parsed, this time for the profile
	 * fields, and is reached only after the background validity check succeeded. A missing key
	 * makes getString or getInt throw, which stops the fill partway: setters already called stay
	 * applied, and updateUserRules is skipped.
	 */
	private void fillWeixinUserData() {
		String userInfo = MyPreferenceUtil.getWeixinUserLocal(this);
		try {
			JSONObject jObj = new JSONObject(userInfo);
			WeixinUser user = WeixinUser.Instance();
			user.setNickName(jObj.getString("nickname"));
			user.setSex(jObj.getString("sex"));
			user.setLanguage(jObj.getString("language"));
			user.setCity(jObj.getString("city"));
			user.setProvince(jObj.getString("province"));
			user.setCountry(jObj.getString("county"));
			user.setHeadimgurl(jObj.getString("headimgurl"));
			user.setUnionid(jObj.getString("unionid"));
			user.setWebToken(jObj.getString("web_token"));
			user.setUserName(jObj.getString("username"));
			user.setGroupId(jObj.getInt("group_id"));
			user.setFromTime(jObj.getInt("from_time"));
			user.setEndTime(jObj.getInt("end_time"));
			user.setRules(jObj.getString("rules"));
			// Called only after every field is set, so the rules update sees the complete user.
			LoginUserManager.updateUserRules(this);
			Toast.makeText(this, "微信默认登录成功.", Toast.LENGTH_SHORT).show();
		} catch (JSONException e) {
			Toast.makeText(this, "微信用户从本地获取数据登录失败.", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * A stored WeChat record takes precedence, and the system-user record is read only when no
	 * WeChat record exists. The WeChat path answers after 300 ms and the system path after 500 ms.
	 */
	public void initUserLogin() {
		// 进行微信免密登录
		String weixinUser = MyPreferenceUtil.getWeixinUserLocal(this);
		if (weixinUser != null) {
			try {
				// 成功返回为json。
				JSONObject jObj = new JSONObject(weixinUser);
				final WeixinUser finalUser = WeixinUser.Instance();
				finalUser.setOpenId(jObj.getString("openid"));
				finalUser.setAccess_token(jObj.getString("access_token"));
				finalUser.setRefresh_token(jObj.getString("refresh_token"));
				finalUser.setExpires_in(jObj.getLong("expires_in"));
				// The validity check runs off the UI thread, and its outcome reaches the UI only
				// through mHandler.
				new Thread(new Runnable() {
					@Override
					public void run() {
						// 可能会登录失败。
						if (LoginUserManager.isUserValid(finalUser)) {
							mHandler.sendEmptyMessageDelayed(UPDATE_WEIXIN_USER, 300);
						} else {
							mHandler.sendEmptyMessageDelayed(UPDATE_WEIXIN_USER_FAIL, 300);
						}
					}
				}).start();
			} catch (JSONException e1) {
				Toast.makeText(this, "微信登录失败", Toast.LENGTH_SHORT).show();
				// On unparsable WeChat JSON this still posts a message so navigation happens, but
				// the system-user record is not tried.
				mHandler.sendEmptyMessageDelayed(UPDATE_SYW_USER, 500);
			}
		} else {
			String sywUser = MyPreferenceUtil.getSYWUserLocal(this);
			if (sywUser != null) {
				// 系统用户登录成功。
				try {
					JSONObject jObj = new JSONObject(sywUser);
					SYWUser user = SYWUser.Instance();
					user.setUserName(jObj.getString("username"));
					user.setWebToken(jObj.getString("web_token"));
					user.setRules(jObj.getString("rules"));
					user.setGroupId(jObj.getInt("group_id"));
					user.setFromTime(jObj.getInt("from_time"));
					user.setEndTime(jObj.getInt("end_time"));
					user.setMtId(jObj.getString("mt_id"));
					user.setAgentTag(jObj.getString("agent_tag"));
					LoginUserManager.updateUserRules(this);
					Toast.makeText(this, "系统账号登录成功.", Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					Toast.makeText(this, "系统用户登录失败", Toast.LENGTH_SHORT).show();
				}
			}
			// Posted whether the system record is absent, parsed or broken, so the splash screen
			// always advances on this path.
			mHandler.sendEmptyMessageDelayed(UPDATE_SYW_USER, 500);
		}
	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_white(SplashActivity.this);
		setContentView(R.layout.activity_splash);
		mRelativeLayout = (RelativeLayout)findViewById(R.id.splash_layout);
		showCenterImageView = (ImageView)findViewById(R.id.show_img);
		// Either shows the consent dialog or goes straight to version check and login, depending
		// on the stored first-use flag.
		showProtocolAndUserSecret();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 检查新版本
	 */
	public void checkVersion() {
		// Compares the installed versionCode with the stored one and stores it only when larger.
		// For example, installed 12 with stored 10 stores 12, while installed 10 with stored 12
		// leaves 12. InitData sits inside the try, so if getVersionCode throws, data
		// initialisation is skipped as well.
		try {
			int newVerCode=getVersionCode();
			int oldVerCode=MyConfig.getNewVersionCode(this);
			if (newVerCode>oldVerCode) {
				MyConfig.setNewVersion(this, newVerCode);
			}
			InitData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *    初始化数据
	 */
	public void InitData(){
		// Without write-storage permission, folder, image and font setup are skipped silently; no
		// permission request is made here.
		if (AndPermission.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			prepareFolder();
			GetImageFolderSingleInstance.Instance(getApplicationContext());//初始化图片
			GetFontTTFSingleInstance.instance().init();//添加字体的名字
		}
	}

	private void goToMainActivity(){
		Intent intent=new Intent(this,MainTabActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.splash_slide_in, R.anim.splash_slide_out);
		// Finishing removes the splash from the back stack, so Back on the main screen does not
		// return here.
		finish();
	}

	/**
	 *  解决回收背景图的问题
	 */

	private void recycleBackgroundBitmap(View mView){
		// The cast throws if the background is not a BitmapDrawable. The background is cleared
		// before recycling so the view never draws a recycled bitmap.
		BitmapDrawable bd = (BitmapDrawable)mView.getBackground();
		mView.setBackgroundResource(0);
		if (bd != null) {
			bd.setCallback(null);
			bd.getBitmap().recycle();
		}
	}

	/**
	 * 显示用户的协议信息和安全条款信息
	 */
	private void showProtocolAndUserSecret(){
		LayoutInflater lf = LayoutInflater.from(this);
		final View rootView = lf.inflate(R.layout.alert_user_protocol, null, false);
		// Declining finishes the activity without any login. Agreeing stores the first-use flag
		// and then runs the same two calls as a returning launch.
		final AlertDialog ad = new AlertDialog.Builder(this)                   
		.setTitle(getResources().getString(R.string.privacy_title))
		.setView(rootView)
		.setNegativeButton("暂不使用", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {  
				finish();
			}  
		})
		.setPositiveButton("同意", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The check below only tests for a non-empty string, so storing "false" marks the
				// dialog as already seen.
				MyPreferenceUtil.setFirstUse(SplashActivity.this, "false");
				checkVersion();
				initUserLogin();
			}
		}).create();
		// Back and outside touches cannot dismiss the dialog, which forces one of the two buttons.
		ad.setCancelable(false);
		final TextView tv = (TextView)rootView.findViewById(R.id.txt_info);
		tv.setText(R.string.msg_privacy_protocol1);
		String first = getResources().getString(R.string.msg_privacy_protocol2);
		SpannableString blueString = new SpannableString(first);
		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent();
				intent.setClass(SplashActivity.this, UserProtocolActivity.class);
				startActivity(intent);
			}
			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);// 设置清除下划线
				ds.setColor(Color.BLUE);
			}
		};
		// The span covers the whole string, from 0 to its length, so all of it opens the protocol
		// screen.
		blueString.setSpan(clickableSpan, 0, first.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The final text is protocol1, then clickable protocol2, then clickable protocol3, then
		// plain protocol4.
		tv.append(blueString);
		String second = getResources().getString(R.string.msg_privacy_protocol3);
		SpannableString underline = new SpannableString(second);
		underline.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(SplashActivity.this, AboutPrivacyActivity.class);
				startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);// 设置清除下划线
				ds.setColor(Color.BLUE);
			}
		}, 0, second.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.append(underline);
		String third = getResources().getString(R.string.msg_privacy_protocol4);
		tv.append(third);
		// Without LinkMovementMethod the clickable spans would not receive taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		String state= MyPreferenceUtil.getFirstUse(SplashActivity.this);
		// A null or empty flag means first launch, so the dialog is shown.
		if (state!=null&&!state.isEmpty()) {
			//直接初始化
			checkVersion();
			initUserLogin();
		}else {
			ad.show();
		}
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
	}


	/**
	 * getPackageInfo can throw NameNotFoundException, which checkVersion catches.
	 */
	private int getVersionCode() throws Exception{
		PackageManager manager=getPackageManager();
		PackageInfo info=manager.getPackageInfo(getPackageName(), 0);
		return info.versionCode;
	}


}
