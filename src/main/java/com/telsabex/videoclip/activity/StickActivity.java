/*
 * Shows sticker categories as pager tabs and returns the chosen sticker to the caller as a saved
 * image path. initData starts a thread that posts LOAD_CLASS_NAME, to show the spinner, and then
 * LOAD_CLASS_END once StickManager's instance is non-null. The handler then hides the spinner and
 * builds one fragment per category in initPager. Grid taps arrive in onClickGridView, which
 * downloads the image, saves it with CoverImageManager.saveStickEncrypt and posts FINISH_ACTIVITY.
 * That message returns RESULT_OK with the path extra. A RESULT_OK result from StickDetailActivity,
 * opened by a fragment's more button, ends the same way.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.moutian.goods.GoodsClass;
import com.moutian.goods.GoodsStaticTemplate;
import com.moutian.goods.GoodsStick;
import com.moutian.manager.CoverImageManager;
import com.moutian.manager.LoginUserManager;
import com.moutian.manager.StickManager;
import com.moutian.moutianshuiyinwang.indicator.BaseFragment;
import com.moutian.moutianshuiyinwang.indicator.StickViewPagerAdapter;
import com.moutian.moutianshuiyinwang.indicator.TabPagerIndicator;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.ui.view.store.NavigatorFragment;
import com.telsabex.videoclip.ui.view.store.OriginalStickFragment;
import com.telsabex.videoclip.utils.L;

import java.io.File;
import java.util.ArrayList;

public class StickActivity extends com.moutian.moutianshuiyinwang.indicator.BaseActivity implements BaseFragment.GridViewOnItemClickListener, BaseFragment.MoreButtonClickListener {
	private TabPagerIndicator mPagerIndicator;
	private ViewPager mViewPager;
	private RelativeLayout mNagRoot;
	private TextView mTvTitle;
	private ProgressBar loadingStickManager;
	private Button mBackStick;
	
	private Handler mHandler;

	/**
	 * Indexed in step with mTitles, so page position i shows category i. onPageSelected relies on
	 * this alignment.
	 */
	private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	private StickViewPagerAdapter mPagerAdapter;

	private ArrayList<GoodsClass> mTitles;
	
	private final int LOAD_CLASS_NAME = 0;//通知加载了绑定类型数据
	private final int LOAD_CLASS_END = 1;//通知加载完成
	/**
	 * Not a message code: it is compared with category ids in initPager. The matching category
	 * gets an OriginalStickFragment with both listeners set, and all other categories get
	 * NavigatorFragment.
	 */
	private final int COMMON_CLASS_ID = 15;//通知调用原创类型数据
	private final int FINISH_ACTIVITY = 16;//退出activity
	/**
	 * Request code for StickDetailActivity, matched in onActivityResult.
	 */
	private final int FROM_STICK = 17;
	
	public StickActivity() {
		super();
		// Created in the constructor on the constructing thread. Its branches use
		// loadingStickManager, mViewPager and mPagerIndicator, so initView must have assigned them
		// before the loader's messages are handled.
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				if(msg.what == LOAD_CLASS_NAME){
					loadingStickManager.setVisibility(View.VISIBLE);//加载网络等待转圈
				}else if(msg.what == LOAD_CLASS_END){
					loadingStickManager.setVisibility(View.GONE);//加载完成隐藏进度条
					initPager();
				}else if(msg.what == FINISH_ACTIVITY){
					finishActivity();
				}
			};
		};
	}

	@Override
	protected int getContentViewLayoutID() {
		return R.layout.activity_pager_indicator;
	}

	@Override
	protected void initListener() {
	}

	private void initPager(){
		// Cleared first so that a repeated LOAD_CLASS_END rebuilds the list instead of appending
		// duplicate pages.
		mFragments.clear();
		mTitles = StickManager.Instance(this).getMainStickClassList();
		for (int i=0;i<mTitles.size();i++) {
			if (mTitles.get(i).getId()==COMMON_CLASS_ID) {
				OriginalStickFragment mStickFragment= OriginalStickFragment.newInstance(this, i,COMMON_CLASS_ID);
				mStickFragment.setGridViewOnItemClickListener(StickActivity.this);
				mStickFragment.setMoreButtonClickListener(this);
				mFragments.add(mStickFragment);
			}else {
				NavigatorFragment mNavigatorFragment=NavigatorFragment.newInstance(this,i,mTitles.get(i).getId());
				mFragments.add(mNavigatorFragment);
			}
		}
		mPagerAdapter = new StickViewPagerAdapter(getSupportFragmentManager(), mFragments,mTitles);
		mViewPager.setAdapter(mPagerAdapter);
		mPagerIndicator.setViewPager(mViewPager);
		mPagerIndicator.setIndicatorMode(TabPagerIndicator.IndicatorMode.MODE_WRAP_EXPAND_SAME, true);
		mPagerIndicator.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Any page other than 0 is cast to NavigatorFragment, which assumes the common
				// category sits at index 0. Navigator pages get the click listener and a grid
				// refresh each time they are selected, not when they are created.
				if (position>0) {
					NavigatorFragment mFragment=(NavigatorFragment)mFragments.get(position);
					mFragment.setGridViewOnItemClickListener(StickActivity.this);
					mFragment.updateGrid();
				}else {
					L.l("=======position:"+position);
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	
	@Override
	protected void initView() {
		mPagerIndicator = (TabPagerIndicator) findViewById(R.id.pagerIndicator);
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mNagRoot=(RelativeLayout)findViewById(R.id.nag_root);
		mTvTitle=(TextView)findViewById(R.id.tv_title);
		loadingStickManager=(ProgressBar)findViewById(R.id.loading_all_stick);
		mBackStick=(Button)findViewById(R.id.back_stick);
		mBackStick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initColor();
	}

	public void initColor() {
		int mColor = Color.parseColor("#fe7c09");
		mPagerIndicator.setIndicatorColor(mColor);
		mPagerIndicator.setTextColor(Color.WHITE);
		mTvTitle.setTextColor(Color.WHITE);
	}

	@Override
	protected void initData() {
		startLoadStick();
	}
	private void startLoadStick(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Posted before the manager lookup. The handler queue keeps order, so the spinner
				// appears before LOAD_CLASS_END hides it.
				mHandler.sendEmptyMessage(LOAD_CLASS_NAME);
				// If the instance is null, LOAD_CLASS_END is never sent, the spinner keeps showing
				// and no pager is built.
				if(StickManager.Instance(StickActivity.this)!=null){
					mHandler.sendEmptyMessage(LOAD_CLASS_END);
				}
			}
		}).start();
	}
	
	
	@Override
	public void onClickGridView(GoodsStick gs) {
		if (gs!=null) {
			int id =gs.getClassId();
			// Stickers in class 51 pass through adjustUserRules first; stickers in every other
			// class are applied directly.
			if (id==51) {
				if (adjustUserRules()) {
					setStickBitmap(gs.getImg_url());
				}
			}else {
				setStickBitmap(gs.getImg_url());
			}
		}
	}
	
	/**
	 * Login is checked before VIP status, so only one toast is shown. It returns true only for a
	 * logged-in VIP user.
	 */
	private boolean adjustUserRules(){
		if (!LoginUserManager.isLogin()) {//未登录
			Toast.makeText(this, R.string.need_to_login, Toast.LENGTH_SHORT).show();
			return false;
		}else if (!LoginUserManager.isVIP()) {//不是会员
			Toast.makeText(this, R.string.need_to_vip, Toast.LENGTH_SHORT).show();
			return false;
		}else {
			return true;
		}
	}

	@Override
	public void onClickTemplateGridView(GoodsStaticTemplate gst,Bitmap temp) {

	}
	
	private void finishActivity(){
		Intent intent=new Intent();
		// The extra is a fixed path built from CoverImageManager's ImageTempPath and
		// saveStickName, not the URL of the picked sticker.
		intent.putExtra("bitmapPath",CoverImageManager.ImageTempPath+File.separator+CoverImageManager.saveStickName);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	private void setStickBitmap(final String urlPath){
		CoverImageManager mManager=new CoverImageManager();
		// The callback ignores loads whose URL differs from the requested one, ignoring case.
		// Finishing goes through mHandler instead of being called directly from the callback.
		mManager.loadBitmapZone(mContext, urlPath, new CoverImageManager.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap bitmap, String imageUrl) {
				if (urlPath.equalsIgnoreCase(imageUrl)) {
					CoverImageManager.saveStickEncrypt(bitmap);
					mHandler.sendEmptyMessage(FINISH_ACTIVITY);
				}
			}
		}, 200, 200);
	}

	@Override
	public void onClickMoreButton(int classid, String className) {
		Intent intent=new Intent(mContext, StickDetailActivity.class);
		intent.putExtra("CLASS_ID", classid);
		intent.putExtra("CLASS_NAME", className);
		startActivityForResult(intent, FROM_STICK);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a non-null Intent with RESULT_OK ends this screen. Leaving the detail screen with
		// Back gives no data, so the category list stays open.
		if (data!=null) {
			if (resultCode==Activity.RESULT_OK) {
				switch (requestCode) {
				case FROM_STICK:
					finishActivity();
					break;
				default:
					break;
				}
			}
		}
	}
	
}
