/*
 * Shows a swipeable pager of the picture paths passed in the launching intent, with a position
 * counter, a close button and a save button that appears only when the bundle flag SOURCE is set.
 * When a pager page holds a video, the pager calls initPlayView to hand over its video view, path,
 * first-frame image and play button. Playback is then driven by onClickPlay, which posts messages
 * to mHandler. Message 1 refreshes the counter, 2 sizes the video to its first frame, and 3
 * toggles between startPlay and stopPreviewClicked. The video fields stay null until initPlayView
 * runs, so the play and stop paths depend on that call coming first.
 */
package com.telsabex.videoclip.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.camera.imageloader.ImageLoader;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.ui.view.MyVideoView;
import com.telsabex.videoclip.ui.view.ShowPicturePager;
import com.telsabex.videoclip.utils.BitmapUtil;
import com.telsabex.videoclip.utils.FileUtils;
import com.telsabex.videoclip.utils.MyCatchException;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PicturesPreviewActivity extends MyCatchException implements
	ShowPicturePager.OnPlayVideoListener{

	TextView tvImageNum;
	Button btnConfirm;
	private ShowPicturePager pager;
	private ShowPicturePager.ViewPagerAdapter adapter;
	private int currentIndex;//当前选图编号
	private RelativeLayout mBackGroundLayout;
	Button saveButton;//保存按钮
	
	private MyVideoView mMyVideoView;
	private String mVideoPath;//视频路径
	private ImageView mImgFirstFrame = null;//首帧
	private boolean m_bIsPreviewing = false;//是否在播放
	
	private boolean is_from_source = false;//是否从素材库跳转过来
	
	public List<String> bmpStr = new ArrayList<String>(); 
	private ImageButton imgButton;
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * Created on the main thread, so its messages run there and may touch views. Messages come
	 * from page selection (1), initPlayView (2) and onClickPlay (3).
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// With zero pictures the confirm button is disabled and the counter is blanked
				// instead of showing "0/0".
				int total = bmpStr.size();
				if (total == 0) {
					btnConfirm.setEnabled(false);
					tvImageNum.setText("");
				} else {
					// The counter shows currentIndex + 1 because currentIndex is zero-based. For example, currentIndex
					// 2 of 5 pictures shows "3/5".
					tvImageNum.setText((currentIndex + 1) + "/" + total);
				}
			} else if(msg.what == 2) {
				initVideoWidthHeight();
			} else if(msg.what == 3) {
				//如果点击预览时检查是否选择了视频
				if(mVideoPath != null && mVideoPath.isEmpty()) {
					Toast.makeText(PicturesPreviewActivity.this, R.string.choose_file, Toast.LENGTH_SHORT).show();
					return;
				}
				// m_bIsPreviewing decides the direction of the toggle: false starts playback and
				// true returns to the first-frame view.
				if (m_bIsPreviewing == false) { // 现在是停止状态
					startPlay();
				} else { // 现在是播放状态
					stopPreviewClicked();
				}
			} else if(msg.what == 4) {
				
			}
		}
	};
	
	/**
	 * Any change in scroll state while a video plays stops it and restores the play icon, so a
	 * video never keeps playing off screen. Selecting a page stores its index and posts message 1
	 * so the counter follows.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
			if(mMyVideoView != null && mMyVideoView.isPlaying()) {
				mMyVideoView.stopPlayback();
				m_bIsPreviewing = false;
				imgButton.setBackgroundResource(R.drawable.video_player_bg);
			}
			
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		@Override
		public void onPageSelected(int position) {
			currentIndex = position;
			mHandler.sendEmptyMessage(1);
			
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Thread.setDefaultUncaughtExceptionHandler(this);//手动调用异常处理类
		setContentView(R.layout.activity_shuiyin_preview);
		
		mBackGroundLayout = (RelativeLayout) findViewById(R.id.pictures_layout);
		tvImageNum = (TextView) findViewById(R.id.tv_num_of_images);
		btnConfirm = (Button) findViewById(R.id.btn_to_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		
		
		saveButton = (Button) findViewById(R.id.btn_save_picture);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Saves the entry of bmpStr on the page shown (currentIndex). A bitmap missing from the
				// LRU cache ends in the "empty" toast instead.
				Bitmap bitmap = ImageLoader.getInstance(
						PicturesPreviewActivity.this).getBitmapFromLruCache(
						bmpStr.get(currentIndex));
				if (bitmap != null) {
					String name = FileUtils.generateFileName(
							FileUtils.PREFIX_PICTURE_DOWN, ".jpg");
					boolean isSuccess = BitmapUtil.saveBitmap(bitmap,
							AllConstanceData.PicturePath, name);
					if (isSuccess) {
						Toast.makeText(PicturesPreviewActivity.this, "保存素材成功！",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(PicturesPreviewActivity.this, "保存素材失败！",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(PicturesPreviewActivity.this, "图片是空的",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Without the "VALUE" bundle, bmpStr stays the empty list and is_from_source stays false,
		// so the save button is hidden.
		Intent intent = getIntent();
		if (intent != null) {
			Bundle localBundle = intent.getBundleExtra("VALUE");
			if (localBundle != null) {
				this.bmpStr = localBundle.getStringArrayList("SELECT_LIST");
				boolean isSource = localBundle.getBoolean("SOURCE");
				if(isSource) {
					is_from_source = true;
				}else {
					is_from_source = false;
				}
			}
		}
		
		
		// INVISIBLE rather than GONE keeps the button's space in the layout.
		if(is_from_source) {
			saveButton.setVisibility(View.VISIBLE);
		}else {
			saveButton.setVisibility(View.INVISIBLE);
		}
		
		
		pager = (ShowPicturePager) findViewById(R.id.viewpager);
		pager.setOnPageChangeListener(pageChangeListener);
		// The adapter is an inner class of the pager, built on the same bmpStr list that the
		// counter and the save button index into.
		adapter = pager.new ViewPagerAdapter(this, this.bmpStr);
		pager.setOnPlayVideoListener(this);
		pager.setAdapter(adapter);

		// Posts message 1 so the counter shows "1/n" for the first page before any swipe.
		currentIndex = 0;
		mHandler.sendEmptyMessage(1);
	}
	
	/**
	 * 点击播放按钮播放视频
	 */
	@Override
	public void onClickPlay() {
		// Registers the prepared listener that starts playback once setVideoPath in startPlay has
		// prepared the file. It also registers the completion listener that returns to the
		// first-frame view, then posts message 3 after 50 ms. Message 3 starts or stops playback
		// on the main thread.
		mMyVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				mMyVideoView.start();
			}
		});

		mMyVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer player) {
				stopPreviewClicked();
			}
		});

		mMyVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mHandler.sendEmptyMessageDelayed(4, 10);
				}
				return false;
			}
		});
		mHandler.sendEmptyMessageDelayed(3, 50);
	}
	
	/**
	 * Only resets the UI and the flag; it does not call stopPlayback. The completion listener and
	 * the toggle both reuse it.
	 */
	void stopPreviewClicked() {
		m_bIsPreviewing = false;
		
		imgButton.setVisibility(View.VISIBLE);
		imgButton.setBackgroundResource(R.drawable.video_player_bg);
		
		mImgFirstFrame.setVisibility(View.VISIBLE);
		mMyVideoView.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Sets the flag before the path is loaded, so a second toggle stops playback even before
	 * preparation ends. Any exception from setVideoPath is ignored.
	 */
	public void startPlay() {
		m_bIsPreviewing = true;
		
		imgButton.setBackgroundResource(R.drawable.video_pause_bg);
		mMyVideoView.setVisibility(View.VISIBLE);
		mImgFirstFrame.setVisibility(View.INVISIBLE);

		try {
			mMyVideoView.setVideoPath(mVideoPath);
		} catch (Exception e) {
			
		}
        mHandler.sendEmptyMessageDelayed(4, 2000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers pages with no video, where initPlayView never ran.
		if (mMyVideoView != null && mMyVideoView.isPlaying()) {
			mMyVideoView.stopPlayback();
		}
	}
	
	@SuppressLint("NewApi")
	public void initVideoWidthHeight() {
		// Decodes the first frame, shows it in mImgFirstFrame, and scales the video view to fit
		// that frame's aspect ratio inside the image view. All failures are logged, and the
		// retriever is released in finally.
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (!mVideoPath.isEmpty()) {
				// The header map goes with the path to setDataSource, which sends these headers
				// when the path is a remote URL.
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put(
								"User-Agent",
								"Mozilla/5.0 (Linux; U; Android 4.4.2; zh-CN; MW-KW-001 Build/JRO03C) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 UCBrowser/1.0.0.001 U4/0.8.0 Mobile Safari/533.1");
				retriever.setDataSource(mVideoPath, headers);
			}

			Bitmap bmp = retriever.getFrameAtTime();
			int iFirstFrameWidth = bmp.getWidth();// 首帧图片的宽
			int iFirstFrameHeight = bmp.getHeight();// 首帧图片的高

			mImgFirstFrame.setImageBitmap(bmp);
			mImgFirstFrame.invalidate();

			// Uses the image view's current laid-out size; before layout both are 0, and the video
			// scale becomes 0 by 0.
			int iScreenWidth = mImgFirstFrame.getWidth();
			int iScreenHeight = mImgFirstFrame.getHeight();

			// Example: a 1920x1080 frame gives wh≈1.778, so a 1080-wide view gets height
			// 1080/1.778≈607. A 720x1280 frame gives wh=0.5625, so a 1600-high view gets width
			// 900. A square frame (wh=1) takes the else branch and keeps the height.
			double wh = iFirstFrameWidth / (double) iFirstFrameHeight;

			if (wh > 1) {// 视频宽大于高
				iScreenHeight = (int) (iScreenWidth / wh);
			} else {
				iScreenWidth = (int) (iScreenHeight * wh);
			}
			mMyVideoView.setVideoScale(iScreenWidth, iScreenHeight);
		} catch (Exception e) {
			Log.e("SDLMain", "MediaMetadataRetriever exception " + e);
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
	}
	
	
	/**
	 * 初始化视频流
	 * @param videoView
	 * @param videoPath
	 * @param imageVideo
	 * @param imageButton
	 */
	@Override
	public void initPlayView(MyVideoView videoView, String videoPath,
			ImageView imageVideo,ImageButton imageButton) {
		// Stores the views the pager supplies; startPlay, stopPreviewClicked and the page listener
		// all use these fields. The same prepared and completion listeners are set here, and
		// message 2 is posted after 30 ms to load the first frame and size the video.
		this.mMyVideoView = videoView;
		this.mVideoPath = videoPath;
		this.mImgFirstFrame = imageVideo;
		this.imgButton = imageButton;
		
		mMyVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				mMyVideoView.start();
			}
		});

		mMyVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				stopPreviewClicked();
			}
		});
		mHandler.sendEmptyMessageDelayed(2, 30);
	}
	
}
