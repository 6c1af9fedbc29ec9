/*
 * Hosts the app's main screen: a two-page ShowMainPager (home and me) switched by a bottom tab
 * bar, whose icons and text colours mark the selected tab. Feature buttons inside the pager pages
 * report to MainListener, which runs a permission check with a request code and starts the
 * matching activity if the check passes. onSucceed maps the same request codes to the same
 * activities, so the two places must be kept in step. At startup a write-storage check either
 * loads data at once or shows a dialog asking for that permission.
 */
package com.telsabex.videoclip.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.ui.view.ShowMainPager;
import com.telsabex.videoclip.utils.L;
import com.umeng.analytics.MobclickAgent;

public class MainTabActivity extends BasePermissionActivity implements View.OnClickListener {
	private LinearLayout mHomeLayout;
	private LinearLayout mMeLayout;
	private ImageView mHome;
	private ImageView mMe;
	private TextView mHomeTextView;
	private TextView mMeTextView;
	private ShowMainPager mViewPager;
	private ShowMainPager.ViewPagerAdapter adapter;

	/**
	 * Index of the pager page shown at start; 0 is the home page, which matches the pressed home
	 * icon that initView sets.
	 */
	private int current_select_id = 0;
	private int CAMERA_TAG_OPEN = 1;
	private int CAMERA_TAG_CLOSE = 0;

	/**
	 * Pager indices that the two tab buttons switch to; they must match the page order of
	 * ShowMainPager.ViewPagerAdapter.
	 */
	private int TAG_HOME = 0;
	private int TAG_ME = 1;

	/**
	 * Request codes are passed to the permission checks and matched again in onSucceed, where each
	 * one selects the activity to open. They must stay distinct across both the private and public
	 * groups.
	 */
	private static final int PERMISSION_REQUEST_CODE_REPAINT_VIDEO = 101;
	private static final int PERMISSION_REQUEST_CODE_WATERMARK_VIDEO = 100;
	private static final int PERMISSION_REQUEST_CODE_WATERMARK_PICTURE = 103;


	public static final int SPLASH_REQUEST_CODE_MAIN_TAB = 108;
	public static final int PERMISSION_REQUEST_CODE_REPAINT_PICTURE = 104;
	public static final int PERMISSION_REQUEST_CODE_HOT = 105;
	public static final int PERMISSION_REQUEST_CODE_TECH = 106;
	public static final int PERMISSION_REQUEST_CODE_TAKE = 107;

	public static final int CHECK_WRITE_PERMISSION = 109;
	public static final int PERMISSION_REQUEST_CODE_QUICK_CLIP  = 110;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_black(this);
		setContentView(R.layout.activity_main_tab);
		initView();
		initEvent();
		// This check passes false as its second argument, unlike the click handlers. InitData(0)
		// runs here only when the check passes; otherwise the explanatory dialog is shown instead.
		if (!haveGetPermissionForWrite(CHECK_WRITE_PERMISSION,false)) {
			showNoteInfoDialog();
		} else {
			L.l("===init=====");
			InitData(0);
		}
	}

	/**
	 * 权限判断
	 */
	public void showNoteInfoDialog(){
		new AlertDialog.Builder(this)
				.setMessage(getResources().getString(R.string.note_info))
				.setPositiveButton("授权写入存储权限",new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog,int which){
						// When this check passes at once, folders are prepared and the pager views
						// refreshed here. The SPLASH_REQUEST_CODE_MAIN_TAB branch of onSucceed
						// repeats this refresh and also calls InitData(0).
						if(haveGetPermissionForWrite(SPLASH_REQUEST_CODE_MAIN_TAB,true)){
							prepareFolder();
							mViewPager.updateVideoAllView();
							mViewPager.updateStickAllView();
							adapter.notifyDataSetChanged();
						} }
				})
				.setNegativeButton("取消此授权",new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
						if (dialog != null) {
							dialog.dismiss();
						} }
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
					}
				})
				.show();

	}
	@Override
	protected void onResume() {
		super.onResume();
		L.l("==========onResume=====");
		// Re-runs the pager's me-view setup on every resume, including the first one after
		// onCreate.
		mViewPager.initLoginMeView();
		// MobclickAgent.onResume here and MobclickAgent.onPause in onPause are a pair for Umeng
		// session tracking and must stay matched.
		MobclickAgent.onResume(this);
	}

	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initEvent() {

		mHomeLayout.setOnClickListener(this);
		mMeLayout.setOnClickListener(this);

	}

	private void initView() {
		// The pager gets the activity and MainListener before its adapter is created, so the pages
		// it builds can route feature clicks back here. The adapter is an inner class of
		// ShowMainPager, hence the mViewPager.new form.
		mViewPager = (ShowMainPager) findViewById(R.id.main_view_page);
		mViewPager.setActivity(this);
		mViewPager.setMainListener(new MainListener());
		adapter =  mViewPager.new ViewPagerAdapter(this,null);
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(current_select_id);
		mHomeLayout = (LinearLayout) findViewById(R.id.tab_home);
		mMeLayout = (LinearLayout) findViewById(R.id.tab_me);
		mHome = (ImageView) findViewById(R.id.tab_home_button);
		mMe = (ImageView) findViewById(R.id.tab_me_button);
		mHomeTextView = (TextView) findViewById(R.id.tab_home_text);
		mMeTextView = (TextView) findViewById(R.id.tab_me_text);
		mHome.setImageResource(R.drawable.main_home_down);
	}

	@Override
	public void onClick(View v) {

		// Each branch switches the page, then resetImg greys both tabs before the chosen one is
		// highlighted, so exactly one tab looks selected. Only the me branch also calls
		// adapter.updateSourceView.
		switch (v.getId()) {
			case R.id.tab_home:
				mViewPager.setCurrentItem(TAG_HOME);
				resetImg();
				mHome.setImageResource(R.drawable.main_home_down);
				mHomeTextView.setTextColor(Color.parseColor("#ff3371"));
				break;
			case R.id.tab_me:
				mViewPager.setCurrentItem(TAG_ME);
				adapter.updateSourceView();
				resetImg();
				mMe.setImageResource(R.drawable.main_me_down);
				mMeTextView.setTextColor(Color.parseColor("#ff3371"));
				break;
		}
	}

	/**
	 * Sets both tabs to the normal icon and grey #969696 text; callers then repaint the selected
	 * tab with its pressed icon and #ff3371.
	 */
	private void resetImg() {
		mHome.setImageResource(R.drawable.main_home_normal);
		mMe.setImageResource(R.drawable.main_me_normal);
		mHomeTextView.setTextColor(Color.parseColor("#969696"));
		mMeTextView.setTextColor(Color.parseColor("#969696"));
	}

	@Override
	public void onSucceed(int requestCode){
		L.l("=======onSucceed====="+requestCode);
		if(requestCode == PERMISSION_REQUEST_CODE_WATERMARK_VIDEO){
			Intent intent = new Intent(MainTabActivity.this, VideoMainActivity.class);
			startActivity(intent);
		}
		if(requestCode == PERMISSION_REQUEST_CODE_REPAINT_VIDEO){
			Intent intent = new Intent(MainTabActivity.this, MainRepaintVideoActivity.class);
			startActivity(intent);
		}

		if(requestCode == PERMISSION_REQUEST_CODE_REPAINT_PICTURE){
			Intent intent = new Intent(MainTabActivity.this, InpaintActivity.class);
			startActivity(intent);
		}

		if(requestCode == PERMISSION_REQUEST_CODE_WATERMARK_PICTURE){
			Intent intent = new Intent(MainTabActivity.this, ImgMainActivity.class);
			startActivity(intent);
		}

		//点击抖印迹
		if(requestCode == PERMISSION_REQUEST_CODE_HOT){
			// The hot and tech features are gated on write permission, so once it is granted,
			// folders are prepared and data initialised before their activity opens.
			prepareFolder();
			InitData(0);
			Intent intent = new Intent(MainTabActivity.this, DouyinMainActivity.class);
			startActivity(intent);
		}
		//点击科技用此产品
		if(requestCode == PERMISSION_REQUEST_CODE_TECH){
			prepareFolder();
			InitData(0);
			Intent intent = new Intent(MainTabActivity.this, MainYinQuanActivity.class);
			startActivity(intent);
		}

		//拍摄
		if(requestCode == PERMISSION_REQUEST_CODE_TAKE){
			Intent intent = new Intent(MainTabActivity.this, CameraActivity.class);
			startActivity(intent);
		}

		// Same refresh as the dialog's positive button, plus InitData(0), which onCreate skipped
		// when write permission was missing.
		if(requestCode == SPLASH_REQUEST_CODE_MAIN_TAB){
			prepareFolder();
			InitData(0);
			mViewPager.updateVideoAllView();
			mViewPager.updateStickAllView();
			adapter.notifyDataSetChanged();
		}
		if(requestCode == PERMISSION_REQUEST_CODE_QUICK_CLIP){
			Intent toCropVideoActivity = new Intent(this, CropVideoActivity.class);
			startActivity(toCropVideoActivity);
		}
	}

	/**
	 * Maps each feature view id to a permission check and a target activity. When the check
	 * returns true the activity starts immediately; otherwise nothing more happens here, and
	 * onSucceed opens it under the same code.
	 */
	public class MainListener implements View.OnClickListener{

	@Override
	public void onClick(View v) {
			//  水印
			if(v.getId()==R.id.water_video_layout){
				if(haveGetCameraAndAudio(PERMISSION_REQUEST_CODE_WATERMARK_VIDEO,true)){
					Intent intent = new Intent(MainTabActivity.this, VideoMainActivity.class);
					startActivity(intent);
				}
				//  媒体
			}else if(v.getId()==R.id.repaint_video_layout){
				if(haveGetCameraAndAudio(PERMISSION_REQUEST_CODE_REPAINT_VIDEO,true)){
					Intent intent = new Intent(MainTabActivity.this, MainRepaintVideoActivity.class);
					startActivity(intent);
				}
				//抠图
			}else if(v.getId()==R.id.repaint_picture_layout){
				if(haveGetCameraAndAudio(PERMISSION_REQUEST_CODE_REPAINT_PICTURE,true)){
					Intent intent = new Intent(MainTabActivity.this, InpaintActivity.class);
					startActivity(intent);
				}
				//图片
			}else if(v.getId()==R.id.water_picture_layout){
				if(haveGetCameraAndAudio(PERMISSION_REQUEST_CODE_WATERMARK_PICTURE,true)){
					Intent intent = new Intent(MainTabActivity.this, ImgMainActivity.class);
					startActivity(intent);
				}
			}
			//抖印迹
			else if(v.getId()==R.id.hot_source_button){
				// Only the hot and tech buttons check write storage permission; every other
				// feature checks camera and audio.
				if(haveGetPermissionForWrite(PERMISSION_REQUEST_CODE_HOT,true)){
				Intent intent = new Intent(MainTabActivity.this, DouyinMainActivity.class);
				startActivity(intent);
				}
				//科技用此产品
			}else if(v.getId()==R.id.tech_button){
				if(haveGetPermissionForWrite(PERMISSION_REQUEST_CODE_TECH,true)){
				Intent intent = new Intent(MainTabActivity.this, MainYinQuanActivity.class);
				startActivity(intent);
				}
				//拍摄
			}else if(v.getId()==R.id.take_photo_button){
				if(haveGetCameraAndAudio(PERMISSION_REQUEST_CODE_TAKE,true)){
				Intent intent = new Intent(MainTabActivity.this, CameraActivity.class);
				startActivity(intent);
				}
			}else if(v.getId() == R.id.quick_function_layout){
				if(haveGetCameraAndAudio(PERMISSION_REQUEST_CODE_QUICK_CLIP,true)){
					Intent toCropVideoActivity = new Intent(MainTabActivity.this, CropVideoActivity.class);
					startActivity(toCropVideoActivity);
				}
			}
	}



	}
}
