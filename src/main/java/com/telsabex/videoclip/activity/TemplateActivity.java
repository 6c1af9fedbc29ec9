/*
 * Lists template classes as swipeable tabs and returns a chosen template image to the caller.
 * Class names are fetched on a worker thread that posts to mHandler, which toggles the progress
 * bar and then builds one fragment per class in initPager. Fragments call back into this activity.
 * A grid click saves the template bitmap to a fixed PNG path and finishes with that path under
 * "bitmapPath". The more button and the add button open TemplateDetailActivity or
 * TemplateStoreActivity for a result, which is passed straight through as this activity's own
 * result.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.moutian.goods.GoodsClass;
import com.moutian.goods.GoodsStaticTemplate;
import com.moutian.goods.GoodsStick;
import com.moutian.manager.CoverImageManager;
import com.moutian.manager.LoginUserManager;
import com.moutian.manager.TemplateManager;
import com.moutian.moutianshuiyinwang.indicator.BaseFragment;
import com.moutian.moutianshuiyinwang.indicator.StickViewPagerAdapter;
import com.moutian.moutianshuiyinwang.indicator.TabPagerIndicator;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.template.TemplateStoreActivity;
import com.telsabex.videoclip.ui.view.store.ActivityResultInterface;
import com.telsabex.videoclip.ui.view.store.NavigatorTemplateFragment;
import com.telsabex.videoclip.ui.view.store.OriginalTemplateFragment;
import com.telsabex.videoclip.utils.L;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the grid, more-button and activity-result listener for the fragments it creates, so a
 * selection in any page ends in this activity.
 */
public class TemplateActivity extends com.moutian.moutianshuiyinwang.indicator.BaseActivity
		implements BaseFragment.GridViewOnItemClickListener, BaseFragment.MoreButtonClickListener,
		ActivityResultInterface {

	private Button mBackStick;
	private RelativeLayout mNagRoot;
	private StickViewPagerAdapter mPagerAdapter;
	/**
	 * Filled by initPager. Entry i names the page at position i and is also the title list handed
	 * to the pager adapter.
	 */
	private ArrayList<GoodsClass> mTitles;
	/**
	 * Rebuilt by initPager in the same order as mTitles, so a ViewPager position indexes both
	 * lists; onPageSelected depends on this.
	 */
	private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	/**
	 * Message codes for mHandler: LOAD_CLASS_NAME shows the progress bar, and LOAD_CLASS_END hides
	 * it and builds the pages.
	 */
	private final int LOAD_CLASS_NAME = 0x00;
	private final int LOAD_CLASS_END = 0x01;

	/**
	 * The class whose id equals this value gets an OriginalTemplateFragment with a more-button
	 * listener; every other class gets a NavigatorTemplateFragment.
	 */
	private final int JIERI_CLASS_ID = 52;
	/**
	 * Handler code whose obj is the saved image path, or null if saving failed.
	 */
	private final int FINISH_ACTIVITY = 0x10;

	private final int FROM_TEMPLATE_EDIT = 0x11;
	/**
	 * Request code for TemplateDetailActivity; LOAD_DEFINE_TEMPLATE below is the one for
	 * TemplateStoreActivity. onActivityResult passes an OK result from either through.
	 */
	private final int FROM_TEMPLATE_MORE = 0x12;
	public int LOAD_DEFINE_TEMPLATE = 11;

	private ViewPager mViewPager;
	private TabPagerIndicator mPagerIndicator;
	private TextView addTextView;
	private PopupWindow settingPopupWindow;
	private TextView mTvTitle;
	private ProgressBar loadingStaticManager;

	/**
	 * Created during construction on the main thread, so the no-argument Handler is bound to the
	 * main Looper. The loading thread and image callbacks post here so that views are only touched
	 * on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == LOAD_CLASS_NAME) {
				loadingStaticManager.setVisibility(View.VISIBLE);
			} else if (msg.what == LOAD_CLASS_END) {
				loadingStaticManager.setVisibility(View.GONE);
				initPager();
			} else if (msg.what == FINISH_ACTIVITY) {
				backToActivity((String) msg.obj);
			}
		}
	};

	private void initPager() {
		// Clearing first keeps a repeated call from appending a second set of fragments behind the
		// first.
		mFragments.clear();
		mTitles = TemplateManager.Instance(this).getMainStaticTemplateClassList();
		// Example: class ids [7, 52, 9] give a Navigator page for 7 at position 0, the Original
		// page at 1 and a Navigator page for 9 at 2. Each fragment gets its position and its class
		// id.
		for (int i = 0; i < mTitles.size(); i++) {
			if (mTitles.get(i).getId() == JIERI_CLASS_ID) {
				OriginalTemplateFragment f = OriginalTemplateFragment.newInstance(this, i, JIERI_CLASS_ID);
				f.setGridViewOnItemClickListener(this);
				f.setMoreButtonClickListener(this);
				f.setActivityResultInterface(this);
				mFragments.add(f);
			} else {
				NavigatorTemplateFragment f = NavigatorTemplateFragment.newInstance(this, i, mTitles.get(i).getId());
				f.setGridViewOnItemClickListener(this);
				f.setActivityResultInterface(this);
				mFragments.add(f);
			}

		}
		// Both lists come from the same loop, so fragments and titles have the same length and
		// order.
		mPagerAdapter = new StickViewPagerAdapter(getSupportFragmentManager(), mFragments, mTitles);
		mViewPager.setAdapter(mPagerAdapter);
		// The indicator is attached only after the pager has its adapter and pages.
		mPagerIndicator.setViewPager(mViewPager);
		mPagerIndicator.setIndicatorMode(TabPagerIndicator.IndicatorMode.MODE_WRAP_EXPAND_SAME, true);
		
		mPagerIndicator.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int position) {
				// The class 52 page, wherever it sits, is skipped. Every other page is a
				// NavigatorTemplateFragment: its grid click listener is set again and its grid
				// refreshed on each selection (initPager sets the listener first, for a first page
				// that is never selected).
				if(mFragments.get(position) instanceof NavigatorTemplateFragment){
	               NavigatorTemplateFragment fragment = (NavigatorTemplateFragment) mFragments.get(position);
					fragment.setGridViewOnItemClickListener(TemplateActivity.this);
					fragment.updateGrid();
				}else{
					L.l("=======position:" + position);
				}
			}
		});
	}

	@Override
	protected int getContentViewLayoutID() {
		return R.layout.activity_template;
	}

	@Override
	protected void initView() {
		// All views are looked up before initColor, which styles mPagerIndicator and mTvTitle.
		mPagerIndicator = (TabPagerIndicator)findViewById(R.id.pagerIndicator);
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mNagRoot = (RelativeLayout) findViewById(R.id.nag_root);
		mTvTitle = (TextView) findViewById(R.id.tv_title);
		addTextView = (TextView) findViewById(R.id.add_button);
		loadingStaticManager = (ProgressBar) findViewById(R.id.loading_all_template);
		mBackStick = (Button) findViewById(R.id.back_template);
		mBackStick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes without setResult, so the caller gets RESULT_CANCELED and no data.
				TemplateActivity.this.finish();
			}
		});
		addTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The store result arrives in onActivityResult with LOAD_DEFINE_TEMPLATE. When it
				// is OK and carries data, this screen closes as well.
				Intent mIntent = new Intent(TemplateActivity.this, TemplateStoreActivity.class);
				startActivityForResult(mIntent, LOAD_DEFINE_TEMPLATE);
			}
		});
		initColor();
	}

	public void initColor() {
		int indicatorColor = Color.parseColor("#fe7c09");
		mPagerIndicator.setIndicatorColor(indicatorColor);
		mPagerIndicator.setTextColor(Color.WHITE);
		mTvTitle.setTextColor(Color.WHITE);
	}

	@Override
	protected void initData() {
		startLoadTemplates();
	}

	private void startLoadTemplates() {
		// Runs off the main thread and only posts codes to mHandler. LOAD_CLASS_NAME first shows
		// the bar. LOAD_CLASS_END is sent only when TemplateManager.Instance returns non-null; it
		// hides the bar and builds the pages. With a null instance the bar stays up and no pages
		// are built.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(LOAD_CLASS_NAME);
				if (TemplateManager.Instance(TemplateActivity.this) != null) {
					mHandler.sendEmptyMessage(LOAD_CLASS_END);
				}
			}
		}).start();
	}
	
	@Override
	protected void initListener() {
		
	}

	@Override
	public void onClickGridView(GoodsStick stick) {
		
	}

	/**
	 * Two routes lead to the same end. A bitmap the fragment already has is saved at once. With
	 * none, the template's preview URL is loaded through CoverImageManager and saved in its
	 * callback. Both post FINISH_ACTIVITY, so backToActivity runs on the main thread.
	 */
	@Override
	public void onClickTemplateGridView(GoodsStaticTemplate template, Bitmap tempBitmap) {
		if (tempBitmap != null) {
			String finishPath = saveScreenshot(tempBitmap);
			Message msg = new Message();
			msg.what = FINISH_ACTIVITY;
			msg.obj = finishPath;
			mHandler.sendMessage(msg);
		} else {
			CoverImageManager imageManager = new CoverImageManager();
			imageManager.loadBitmapZone(mContext, template.getPreviewUrl(), new CoverImageManager.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
					String finishPath = saveScreenshot(imageDrawable);
					Message msg = new Message();
					msg.what = FINISH_ACTIVITY;
					msg.obj = finishPath;
					mHandler.sendMessage(msg);
				}
			}, 0, 0);
		}
	}

	/**
	 * The caller reads the image path from the "bitmapPath" extra; a null path from a failed save
	 * is passed on as is.
	 */
	private void backToActivity(String finishPath) {
		Intent mIntent = new Intent();
		mIntent.putExtra("bitmapPath", finishPath);
		setResult(Activity.RESULT_OK, mIntent);
		TemplateActivity.this.finish();
	}

	public String saveScreenshot(Bitmap saveBitmap) {
		// Fixed file name: each save overwrites the previous template.png under TemplatePath, and
		// TemplateDetailActivity writes the same path.
		String bitmapPath = AllConstanceData.TemplatePath + "/" + "template.png";
		File file = new File(bitmapPath);
		FileOutputStream outStream;
		try {
			outStream = new FileOutputStream(file);
			saveBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.close();
		} catch (FileNotFoundException e) {
			Log.e("Panel", "FileNotFoundException", e);
			return null;
		} catch (IOException e) {
			Log.e("Panel", "IOEception", e);
			return null;
		}
		return bitmapPath;

	}

	private boolean adjustUserRules() {
		if (LoginUserManager.isLogin() == false) {
			Toast.makeText(this, R.string.need_to_login, Toast.LENGTH_SHORT).show();
			return false;
		} else if (LoginUserManager.isVIP() == false) {
			Toast.makeText(this, R.string.need_to_vip, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * TemplateDetailActivity reads these two extras as its class id and title; an id of 0 there
	 * loads no list.
	 */
	@Override
	public void onClickMoreButton(int id, String name) {
		Intent intent = new Intent(mContext, TemplateDetailActivity.class);
		intent.putExtra("CLASS_ID", id);
		intent.putExtra("CLASS_NAME", name);
		startActivityForResult(intent, FROM_TEMPLATE_MORE);
	}

	/**
	 * Only an OK result that carries data, from one of the two request codes, is forwarded. The
	 * child's intent becomes this activity's result unchanged and the screen closes, so the caller
	 * sees the child's choice. A cancel or null data leaves this screen open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			if (resultCode == Activity.RESULT_OK && requestCode == FROM_TEMPLATE_MORE) {
				setResult(Activity.RESULT_OK, data);
				TemplateActivity.this.finish();
			} else if (resultCode == Activity.RESULT_OK && requestCode == LOAD_DEFINE_TEMPLATE) {
				setResult(Activity.RESULT_OK, data);
				TemplateActivity.this.finish();
			}
		}
	}

	private void showAddPopupWindow( List<String> strArray) {
		if (settingPopupWindow != null) {
            if (settingPopupWindow.isShowing()) {
                settingPopupWindow.dismiss();
            }
            settingPopupWindow = null;
        }
		LayoutInflater menuInflater = LayoutInflater.from(getApplicationContext());

		View layout = menuInflater.inflate(R.layout.layout_add_popupwindow, null);
		settingPopupWindow = new PopupWindow(layout, 300, 200);
		settingPopupWindow.setContentView(layout);
		ListView listView = (ListView) layout.findViewById(R.id.picture_size_settings);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, strArray);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(addItemClickListener);

		settingPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));// 重要
		settingPopupWindow.setFocusable(true);
		settingPopupWindow.showAsDropDown(addTextView);
	}

	private AdapterView.OnItemClickListener addItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (settingPopupWindow != null) {
				settingPopupWindow.dismiss();
				settingPopupWindow = null;
			}
		}
	};

	/**
	 * Gives the same result shape as backToActivity, but a fragment calls it directly instead of
	 * posting through mHandler.
	 */
	@Override
	public void onActivityBack(String finishPath) {
		Intent mIntent = new Intent();
		mIntent.putExtra("bitmapPath", finishPath);
		setResult(Activity.RESULT_OK, mIntent);
		TemplateActivity.this.finish();

	}
}
