/*
 * Drives the app's main menu screen: each menu and bottom-bar view gets the same id-based click
 * handler, which opens the matching activity, and the screen also restores a saved login and keeps
 * the profile image in step with the login state. Login checks and head-image downloads run on
 * worker threads. These threads post what/obj messages to mHandler, which alone touches views and
 * fills user data on the UI thread. A stored Weixin user is checked first and has its full profile
 * filled only after a background validity check succeeds, while a stored SYW user is filled at
 * once. Back, the popup's exit item and the quit dialog all clear the stick and template managers
 * before finishing.
 */
package com.telsabex.videoclip.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.moutian.manager.LoginUserManager;
import com.moutian.manager.StickManager;
import com.moutian.manager.TemplateManager;
import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;
import com.moutian.utils.MyPreferenceUtil;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.camera.view.AppQuitDialog;
import com.telsabex.videoclip.ui.view.CircleImageView;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuMainActivity extends BaseCGEActivity{

	/**
	 * Message codes read by mHandler, each selecting a different branch there; the three values
	 * must stay distinct because they are not final.
	 */
	private static int UPDATE_TITLE_IMG = 1;
	private static int UPDATE_TITLE_IMAGE_DEFAULT = 2;
	private static int UPDATE_WEIXIN_USER = 3;

	private long exitTime = 0;
	private FeedbackAgent mUmengFeedBack = null;
	private Button shareButton;
	private Button dojo_button;
	private Button aboutmeButton;
	private RelativeLayout remove_watermark_button;
	private RelativeLayout add_watermark_button;
	private RelativeLayout crop_video_button;
	private RelativeLayout filter_video_button;
	private Button bottom_user;
	private ImageButton userImageButton;
	private CircleImageView userCircleImageView;
	private Button bottom_camera;
	private Button bottom_pictures;
	/**
	 * Quit dialog from showDialog; an older instance is dismissed and dropped before a new one is
	 * built, so at most one is referenced at a time.
	 */
	private Dialog dialog = null;
	private final int YanZhengGuoQi = 2;
	/**
	 * Holds the last head image delivered by a worker thread through UPDATE_TITLE_IMG.
	 */
	private Bitmap userTitleImage = null;
	private ImageView mImageView;
	private Button first_page_button;
	private Button kuaiqu_button;
	private Button dianzan_button;
	/**
	 * Built on the first user-button tap and reused afterwards; later taps only show or dismiss
	 * this same instance.
	 */
	private PopupWindow popupWindow;// 菜单窗口

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu_main);
		remove_watermark_button = (RelativeLayout) findViewById(R.id.remove_watermark_button);
		add_watermark_button = (RelativeLayout) findViewById(R.id.add_watermark_button);
		crop_video_button = (RelativeLayout) findViewById(R.id.crop_video_button);
		filter_video_button = (RelativeLayout) findViewById(R.id.filter_video_button);
		mImageView = (ImageView) findViewById(R.id.background_view);
		shareButton = (Button) findViewById(R.id.share_app);
		dojo_button = (Button) findViewById(R.id.dao_chang);
		aboutmeButton = (Button) findViewById(R.id.about_me);
		bottom_user = (Button) findViewById(R.id.bottom_user);
		userImageButton = (ImageButton) findViewById(R.id.user_button);
		bottom_camera = (Button) findViewById(R.id.bottom_camera);
		bottom_pictures = (Button) findViewById(R.id.bottom_pictures);
		userCircleImageView = (CircleImageView) findViewById(R.id.profile_image);

		// Each view gets its own listener instance, but all of them share the same id-based
		// dispatch in MyClickListener.
		remove_watermark_button.setOnClickListener(new MyClickListener());
		add_watermark_button.setOnClickListener(new MyClickListener());
		crop_video_button.setOnClickListener(new MyClickListener());
		filter_video_button.setOnClickListener(new MyClickListener());
		bottom_user.setOnClickListener(new MyClickListener());
		userImageButton.setOnClickListener(new MyClickListener());
		bottom_camera.setOnClickListener(new MyClickListener());
		bottom_pictures.setOnClickListener(new MyClickListener());
		aboutmeButton.setOnClickListener(new MyClickListener());
		shareButton.setOnClickListener(new MyClickListener());
		dojo_button.setOnClickListener(new MyClickListener());

		// Kept for onClickPosition(0), which opens the feedback screen; sync is started here, at
		// creation.
		mUmengFeedBack = new FeedbackAgent(this);
		mUmengFeedBack.sync();
		// umeng更新检查结果
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				switch (updateStatus) {
					case 0 : // has update
						UmengUpdateAgent.showUpdateDialog(MenuMainActivity.this, updateInfo);
						break;
					case 1 : // has no update
						onClickPosition(1);
						break;
					case 3 : // time out
						onClickPosition(3);
						break;
					default :
						break;
				}
			}
		});

		// Runs after every view is bound, because the handler messages it triggers write to
		// userCircleImageView.
		initUserLogin();
	}

	/**
	 * Restores a saved login from preferences. A Weixin record is parsed into the WeixinUser
	 * singleton and passed to a background check, and the title is refreshed only through
	 * UPDATE_WEIXIN_USER if that check passes. Otherwise a SYW record, if present, is parsed
	 * synchronously and the title is updated at once; with no login this posts the default image.
	 */
	public void initUserLogin() {
		String wxUserLocal = MyPreferenceUtil.getWeixinUserLocal(this);
		if (wxUserLocal != null) {
			try {
				JSONObject wxUserJsonObj = new JSONObject(wxUserLocal);

				WeixinUser user = WeixinUser.Instance();
				// A missing key throws JSONException, which stops the rest of the parse and shows
				// a failure toast; fields already set stay set on the singleton.
				user.setOpenId(wxUserJsonObj.getString("openid"));
				user.setAccess_token(wxUserJsonObj.getString("access_token"));
				user.setRefresh_token(wxUserJsonObj.getString("refresh_token"));
				user.setExpires_in(wxUserJsonObj.getLong("expires_in"));

				// Tag 2 selects the validity check in WXLoginThread.run; any other tag makes the
				// thread do nothing.
				new WXLoginThread(user, 2).start();
			} catch (JSONException e) {
				Toast.makeText(this, "微信登录失败", Toast.LENGTH_SHORT).show();
			}
		} else {
			String sywUserLocal = MyPreferenceUtil.getSYWUserLocal(this);
			if (sywUserLocal != null) {
				try {
					JSONObject syUserJsonObj = new JSONObject(sywUserLocal);
					SYWUser user = SYWUser.Instance();
					user.setUserName(syUserJsonObj.getString("username"));
					user.setWebToken(syUserJsonObj.getString("web_token"));
					user.setRules(syUserJsonObj.getString("rules"));
					user.setGroupId(syUserJsonObj.getInt("group_id"));
					user.setFromTime(syUserJsonObj.getInt("from_time"));
					user.setEndTime(syUserJsonObj.getInt("end_time"));

					user.setMtId(syUserJsonObj.getString("mt_id"));
					user.setAgentTag(syUserJsonObj.getString("agent_tag"));
					// Runs only after all SYW fields are set; a JSONException on any earlier key
					// skips it.
					LoginUserManager.updateUserRules(this);

				} catch (JSONException e) {
					Toast.makeText(this, "系统用户登录失败", Toast.LENGTH_SHORT).show();

				}
			}
			// Runs whether or not a SYW user was restored, so a screen with no login still gets
			// the default-image message.
			updateTitle();
		}
	}

	/**
	 * Fills the WeixinUser singleton's profile and account fields from the same stored JSON string
	 * whose token fields initUserLogin reads. It runs on the UI thread, through
	 * UPDATE_WEIXIN_USER, only after the background validity check has passed.
	 */
	private void fillWeixinUserData() {
		String userJson = MyPreferenceUtil.getWeixinUserLocal(this);
		try {
			JSONObject userJsonObj = new JSONObject(userJson);
			WeixinUser weixinUser = WeixinUser.Instance();

			weixinUser.setNickName(userJsonObj.getString("nickname"));
			weixinUser.setSex(userJsonObj.getString("sex"));
			weixinUser.setLanguage(userJsonObj.getString("language"));
			weixinUser.setCity(userJsonObj.getString("city"));
			weixinUser.setProvince(userJsonObj.getString("province"));
			weixinUser.setCountry(userJsonObj.getString("county"));
			weixinUser.setHeadimgurl(userJsonObj.getString("headimgurl"));

			weixinUser.setUnionid(userJsonObj.getString("unionid"));

			weixinUser.setWebToken(userJsonObj.getString("web_token"));
			weixinUser.setUserName(userJsonObj.getString("username"));
			weixinUser.setGroupId(userJsonObj.getInt("group_id"));
			weixinUser.setFromTime(userJsonObj.getInt("from_time"));
			weixinUser.setEndTime(userJsonObj.getInt("end_time"));
			weixinUser.setRules(userJsonObj.getString("rules"));
			LoginUserManager.updateUserRules(this);
		} catch (JSONException e) {
			Toast.makeText(this, "微信用户从本地获取数据登录失败.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs the validity check off the UI thread and reports success only; a failed check posts
	 * nothing, so the title stays as it was.
	 */
	private class WXLoginThread extends Thread {
		private WeixinUser user;
		private int tag;

		public WXLoginThread(WeixinUser user, int tag) {
			this.user = user;
			this.tag = tag;
		}

		@Override
		public void run() {
			if (tag == 2) {
				boolean valid = LoginUserManager.isUserValid(user);
				if (valid) {
					// 更新用户信息
					mHandler.sendEmptyMessage(UPDATE_WEIXIN_USER);
				}
			}
		}
	}

	/**
	 * Created on the UI thread with the main looper, so every branch runs there and may touch
	 * views; worker threads reach the UI only through this handler.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == UPDATE_TITLE_IMG) {
				userTitleImage = (Bitmap) msg.obj;
				userCircleImageView.setImageBitmap(userTitleImage);
			} else if (msg.what == UPDATE_TITLE_IMAGE_DEFAULT) {
				// The placeholder is decoded again for each default message, which can arrive on
				// every resume while logged out.
				Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.user_img);
				userCircleImageView.setImageBitmap(bm);
			} else if (msg.what == UPDATE_WEIXIN_USER) {
				// The profile data is filled before updateTitle, which then fetches the head image
				// from the WeixinUser singleton.
				fillWeixinUserData();
				updateTitle();
			}
		}
	};

	/**
	 * Refreshes the profile image to match the login state. For a logged-in Weixin user, a new
	 * thread fetches the head bitmap and posts UPDATE_TITLE_IMG only if the bitmap is non-null.
	 * Other logged-in users leave the image unchanged. No login posts UPDATE_TITLE_IMAGE_DEFAULT.
	 * Because onResume calls this too, each resume can start another fetch thread.
	 */
	private void updateTitle() {
		if (LoginUserManager.isLogin()) {
			if(LoginUserManager.getLogingUser() instanceof WeixinUser){
				new Thread(new Runnable() {
					public void run() {
						Bitmap bm = WeixinUser.Instance().getHeadImgBitmap();
						if (bm != null) {
							Message msg = new Message();
							msg.obj = bm;
							msg.what = UPDATE_TITLE_IMG;
							mHandler.sendMessage(msg);
						}
					}
				}).start();
			}
		} else {
			Message msg = new Message();
			msg.what = UPDATE_TITLE_IMAGE_DEFAULT;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateTitle();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the bitmap behind background_view once the activity is destroyed.
		recycleViewBackgroundBitmap(mImageView);
	}

	/**
	 * Detaches the background before recycling its bitmap so the view no longer draws it, and
	 * clears the callback so the drawable drops its reference to the view. The cast expects a
	 * BitmapDrawable or null; any other background type throws ClassCastException.
	 */
	private void recycleViewBackgroundBitmap(View v) {
		BitmapDrawable bd = (BitmapDrawable) v.getBackground();
		v.setBackgroundResource(0);
		if (bd != null) {
			bd.setCallback(null);
			bd.getBitmap().recycle();
		}
	}


	/**
	 * Inflates the popup menu, wires its items and shows it centered over view's window. Every
	 * item except exit dismisses the popup before acting; exit calls exit() directly. The touch
	 * interceptor returns false, so touches reach the popup normally. The background drawable lets
	 * the focusable popup close on an outside touch.
	 */
	public void showMenuPopupWindow(Context context, View view) {
		View menuView = LayoutInflater.from(context).inflate(R.layout.popup_window_menu, null);
		Button qingbao_button = (Button) menuView.findViewById(R.id.qingbao);
		Button shengji_button = (Button) menuView.findViewById(R.id.shengji);
		Button gushi_button = (Button) menuView.findViewById(R.id.gushi);
		// The story item is hidden, so its listener below runs only if the item is made visible
		// again.
		gushi_button.setVisibility(View.GONE);
		Button shuoming_button = (Button) menuView.findViewById(R.id.shuoming);
		Button exitapp_button = (Button) menuView.findViewById(R.id.exitapp);
		qingbao_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing() && popupWindow != null) {
					popupWindow.dismiss();
				}
				Intent intent = new Intent(MenuMainActivity.this, AboutAgentAppActivity.class);
				startActivity(intent);
			}
		});

		shuoming_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (popupWindow.isShowing() && popupWindow != null) {
					popupWindow.dismiss();
				}

				Intent intent = new Intent(MenuMainActivity.this, FontManagerActivity.class);// 字体管理
				startActivity(intent);
			}
		});

		shengji_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing() && popupWindow != null) {
					popupWindow.dismiss();
				}
				// Forces an update check; the result arrives through the update listener
				// registered in onCreate.
				UmengUpdateAgent.forceUpdate(MenuMainActivity.this);

			}
		});

		gushi_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupWindow.isShowing() && popupWindow != null) {
					popupWindow.dismiss();
				}

				Intent intent = new Intent(MenuMainActivity.this, AboutAppActivity.class);
				startActivity(intent);

			}
		});

		exitapp_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exit();
			}
		});

		// The final true makes the popup focusable, so it receives key events such as Back while
		// it is shown.
		popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_bg));

		popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {// 捕捉back事件
		// Back is routed to exit(), which clears the managers and finishes, and the superclass
		// handling is skipped; every other key falls through to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clears the stick and template manager singletons, then finishes this activity.
	 */
	public void exit() {
		StickManager.Instance(this).clearStickManager();
		TemplateManager.Instance(this).clearTemplateManager();
		finish();
	}

	/**
	 * Builds a quit dialog showing one of four messages at random, and the same random index also
	 * picks the back button. An odd index (1 or 3), or no login, gives the market button; an even
	 * index (0 or 2) with a login gives the share button. For example, index 2 with a logged-in
	 * user gives clickNumber 0 and the share button. Confirm dismisses the dialog and popup,
	 * clears the managers and finishes.
	 */
	protected void showDialog() {
		String[] messageArray = new String[] { getResources().getString(R.string.dialog_msg), getResources().getString(R.string.dialog_msg1),
				getResources().getString(R.string.dialog_msg2), getResources().getString(R.string.dialog_msg3), };
		Random rand = new Random();

		final int number = rand.nextInt(messageArray.length);
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
		int clickNumber = number % 2;

		AppQuitDialog.Builder builder = new AppQuitDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.dialog_title));
		builder.setMessage(messageArray[number]);
		builder.setBackButton(
				(clickNumber == 1 || !LoginUserManager.isLogin()) ? getResources().getString(R.string.dialog_back) : getResources().getString(R.string.share_back),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Login is checked again at click time, so if the login state changed
						// while the dialog was open, the action may not match the button's label.
						if (clickNumber == 1 || !LoginUserManager.isLogin()) {

							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.videoapp"));
								startActivity(intent);

							} catch (ActivityNotFoundException e) {
								Toast.makeText(getApplicationContext(), R.string.no_market_installed, Toast.LENGTH_SHORT).show();
							}
						} else {
							sharePromotePicture();
						}
					}
				});
		builder.setConfirmButton(getResources().getString(R.string.dialog_exit), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int which) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					// Clearing the field lets the next showDialog start with no stale dialog.
					dialog = null;
				}
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}

				StickManager.Instance(MenuMainActivity.this).clearStickManager();
				TemplateManager.Instance(MenuMainActivity.this).clearTemplateManager();
				finish();

			}
		});

		dialog = builder.create();
		dialog.show();
	}

	/**
	 * Maps a code to an action: 0 opens feedback, 1 shows the latest-version toast and 3 the
	 * timeout toast; any other value does nothing. The update listener supplies codes 1 and 3.
	 */
	public void onClickPosition(int position) {
		if (position == 0) {
			mUmengFeedBack.startFeedbackActivity();
		}
		if (position == 1) {
			Toast.makeText(this, getResources().getString(R.string.latestversion) + getResources().getString(R.string.version_name), Toast.LENGTH_SHORT)
					.show();
		}
		if (position == 3) {
			Toast.makeText(this, getResources().getString(R.string.time_out), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads UMENG_CHANNEL from the manifest meta-data of this activity's package. If the lookup
	 * throws, for example a NullPointerException when there is no meta-data bundle, it returns the
	 * initial empty string; if the bundle lacks the key, it returns null.
	 */
	public String getUmengChanel(Context context) {
		String channel = "";

		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = appInfo.metaData;
			channel = bundle.getString("UMENG_CHANNEL");
		} catch (Exception e) {

		}

		return channel;
	}

	/**
	 * Dispatches on view id. Most ids start one fixed activity, share_app requires a login and
	 * otherwise shows a toast, and user_button toggles the popup. remove_watermark_button and
	 * dao_chang both open MainRepaintVideoActivity.
	 */
	class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.share_app) {
				if(LoginUserManager.isLogin()){
					sharePromotePicture();
				}else{
					Toast.makeText(MenuMainActivity.this, "您没登录，请先登录才能获取您的昵称和头像，谢谢!", Toast.LENGTH_LONG).show();
				}
			}else if (v.getId() == R.id.remove_watermark_button) {
				System.gc();
				Intent intent = new Intent(MenuMainActivity.this, MainRepaintVideoActivity.class);
				startActivity(intent);
			}else if (v.getId() == R.id.add_watermark_button) {
				Intent intent = new Intent(MenuMainActivity.this, VideoMainActivity.class);
				startActivity(intent);
			}else if (v.getId() == R.id.crop_video_button) {
				Intent intent = new Intent(MenuMainActivity.this, CropVideoActivity.class);
				startActivity(intent);
			}else if (v.getId() == R.id.filter_video_button) {
				Intent intent = new Intent(MenuMainActivity.this, VideoDealActivity.class);
				startActivity(intent);
			}else if (v.getId() == R.id.about_me) {
				Intent intent = new Intent(MenuMainActivity.this, AboutMeActivity.class);
				startActivity(intent);
			}else if (v.getId() == R.id.user_button) {
				// The first tap builds and shows the popup; later taps toggle that same instance,
				// centered over bottom_user.
				if (popupWindow == null) {
					showMenuPopupWindow(MenuMainActivity.this, findViewById(R.id.bottom_user));
				} else {
					if (popupWindow.isShowing()) {
						popupWindow.dismiss();
					} else {
						popupWindow.showAtLocation((View) findViewById(R.id.bottom_user), Gravity.CENTER, 0, 0);
					}
				}
			}else if (v.getId() == R.id.bottom_camera) {
				Intent intent = new Intent(MenuMainActivity.this, CameraActivity.class);
				startActivity(intent);
			}else if (v.getId() == R.id.bottom_pictures) {
				startImgsFileListActivity();
			}else if (v.getId() == R.id.dao_chang) {
				Intent intent = new Intent(MenuMainActivity.this, MainRepaintVideoActivity.class);
				startActivity(intent);
			}else if (v.getId() == R.id.first_page) {
				Intent intent = new Intent(MenuMainActivity.this, CameraVideoActivity.class);
				startActivity(intent);
			}
		}

	}

	private void startImgsFileListActivity() {
		Intent intent = new Intent(this, AblumActivity.class);
		startActivity(intent);
	}

	private void sharePromotePicture() {
	}

}
