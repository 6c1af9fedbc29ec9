/*
 * Lists the stickers of one category, given by the CLASS_ID and CLASS_NAME extras, and on a tap
 * downloads and saves that sticker, then finishes with RESULT_OK. onCreate reads the extras and
 * starts a thread that posts BEGIN_LOADING, then LIST_LOADED carrying the list from StickManager.
 * The UI-thread handler hides the spinner and installs a new adapter. A tap reads the URL from the
 * current adapter's list, and the save callback posts FINISH_ACTIVITY.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.moutian.goods.GoodsStick;
import com.moutian.manager.CoverImageManager;
import com.moutian.manager.StickManager;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.ui.view.store.StickGridViewContentAdapter;

import java.util.ArrayList;

/**
 * 贴纸详情页
 */
public class StickDetailActivity extends Activity {

	private Button backButton;
	private TextView titleTextView;
	private GridView gridView;
	private ProgressBar loadingStickView;
	
	/**
	 * Stays 0 when the extra is absent. onCreate then never starts loading, and the grid stays
	 * empty.
	 */
	private int class_id;
	private String class_name;
	
	
	private final int BEGIN_LOADING=1;
	private final int FINISH_ACTIVITY = 2;
	private final int LIST_LOADED = 3;
	
	protected Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			// The list message has its own code, so no class id can be taken for another message.
			if (msg.what == LIST_LOADED) {
				loadingStickView.setVisibility(View.GONE);//加载完成隐藏进度条
				//设置GridView
				ArrayList<GoodsStick> list=(ArrayList<GoodsStick>)msg.obj;
				updateGridView(list);
			}else if(msg.what == BEGIN_LOADING){
				loadingStickView.setVisibility(View.VISIBLE);//加载网络等待转圈
			}else if(msg.what == FINISH_ACTIVITY){
				// The path is passed but not used, and the result Intent is empty. StickActivity
				// still needs it to be non-null before it will act on RESULT_OK.
				finishActivity((String)msg.obj);
			}
		}
	};

	
	
	
	/**
	 * 保存单个图片到本地。
	 * @param urlPath
	 */
	private void setStickBitmap(final String urlPath){
		CoverImageManager mManager =new CoverImageManager();
		mManager.loadBitmapZone(this, urlPath, new CoverImageManager.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap bitmap, String imageUrl) {
				// Loads whose URL differs from the requested one, ignoring case, are dropped. The
				// finish is routed through mHandler.
				if(urlPath.equalsIgnoreCase(imageUrl)){
					//进行图片的保存这里已经转成位图
					CoverImageManager.saveStickEncrypt(bitmap);
					mHandler.sendEmptyMessage(FINISH_ACTIVITY);
				}
			}
		},200,200);
	}

	private void finishActivity(String urlPath){
		Intent intent=new Intent();
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stick_detail);
		gridView=(GridView)this.findViewById(R.id.getStickDetailGridView);
		// A colour value of 0 makes the pressed-item highlight transparent.
		gridView.setSelector(new ColorDrawable(0));//设置GridView点击背景色为透明
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				StickGridViewContentAdapter mContentGridViewAdapter=(StickGridViewContentAdapter)gridView.getAdapter();
				// Before LIST_LOADED arrives there is no adapter, so taps are ignored.
				if (mContentGridViewAdapter!=null) {
					String stickUrl=mContentGridViewAdapter.getBsList().get(position).getImg_url();
					setStickBitmap(stickUrl);
				}
			}
		});
		titleTextView=(TextView)findViewById(R.id.detail_title);
		loadingStickView=(ProgressBar)findViewById(R.id.loading_stick_detail_progress);
		backButton=(Button)findViewById(R.id.back_stick);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		getIntentValue();//获取数值
		if (class_name!=null) {
			titleTextView.setText(class_name);
		}
		if (class_id!=0) {
			initCommonClassContentView(class_id);
		}
	}
	
	/**
	 *获取传递过来的数据，生成不同的class_id进行
	 * 
	 */
	private void getIntentValue(){
		Intent intent=this.getIntent();
		if (intent!=null) {
			class_id=intent.getIntExtra("CLASS_ID",0);
			class_name=intent.getStringExtra("CLASS_NAME");
		}
	}
	/**
	 * 更新GridView
	 */
	private void updateGridView(ArrayList<GoodsStick> list){
		StickGridViewContentAdapter adapter=new StickGridViewContentAdapter(this,list);
		gridView.setAdapter(adapter);
	}

	/**
	 * 加载指定类型的所有贴纸
	 */
	private void initCommonClassContentView(final int tagClass) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A new Message is built for each send because a sent Message belongs to the queue
				// and must not be reused.
				Message msg = new Message();
				msg.what = BEGIN_LOADING;
				mHandler.sendMessage(msg);

				msg = new Message();
				msg.what = LIST_LOADED;
				StickManager mManager=StickManager.Instance(StickDetailActivity.this);
				// The list is fetched on this background thread, so only the result crosses to the
				// UI thread, inside the message.
				ArrayList<GoodsStick> list = mManager.getSticksListFromClassId(tagClass);
				msg.obj = list;
				mHandler.sendMessage(msg);
			}
		}).start();
	}




}
