/*
 * A ViewPager that pages through a list of media paths, building an image page or a video page for
 * each path, and that can delete the current page's file. ViewPagerAdapter picks the page kind
 * from the path's extension. Image pages load through the shared ImageLoader with one shared
 * DisplayImageOptions. Video pages get a thumbnail frame and a delayed message to mUpdateHandler,
 * which fits the video view to the frame's aspect ratio. Image views report drags through
 * startDrag and stopDrag, which keep the pager from taking touch events while a child is being
 * dragged.
 */
package com.welvevia.kuaiqu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.telsabex.videoclip.camera.imageloader.DisplayImageOptions;
import com.telsabex.videoclip.camera.imageloader.ImageLoader;
import com.telsabex.videoclip.camera.imageloader.displayer.MatrixBitmapDisplayer;
import com.welvevia.kuaiqu.ui.R;
import com.telsabex.videoclip.camera.utils.FileOperateUtil;
import com.telsabex.videoclip.ui.view.MatrixImageView;
import com.telsabex.videoclip.ui.view.MyVideoView;
import com.telsabex.videoclip.utils.L;

import java.io.IOException;

import java.util.List;

public class ShowPicturePager extends ViewPager implements
		MatrixImageView.OnMovingListener {
	public static final String TAG = "AlbumViewPager";

	/**
	 * Set by startDrag and cleared by stopDrag; while true, onInterceptTouchEvent leaves every
	 * event to the child.
	 */
	private boolean mChildIsBeingDragged = false;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;
	private MatrixImageView.OnSingleTapListener onSingleTapListener;
	private OnPlayVideoListener onPlayVideoListener = null;

	/** 按视频宽高比缩放播放区域 */
	private Handler mUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The message comes from initVideoWidthHeight: obj carries the page's views, and arg1
			// and arg2 carry the frame's width and height.
			PassValue passValue = (PassValue) msg.obj;
			int surfaceWidth = passValue.thumbImageView.getWidth();
			int surfaceHeight = passValue.thumbImageView.getHeight();
			L.l("=====surface width:" + surfaceWidth + "====height:"
					+ surfaceHeight);
			// Fits the video inside the thumbnail view's box and keeps its aspect ratio. For
			// example, a 1080x1920 view (ratio 0.5625) and a 1920x1080 frame (ratio about 1.78)
			// give a wider video, so the width stays 1080 and the height becomes (int)(1080/1.78)
			// = 607.
			double surfaceRatio = (double) surfaceWidth / surfaceHeight;
			double videoRatio = (double) msg.arg1 / msg.arg2;
			if (videoRatio > surfaceRatio) {
				surfaceHeight = (int) ((double) surfaceWidth / videoRatio);
			} else {
				surfaceWidth = (int) ((double) surfaceHeight * videoRatio);
			}
			passValue.videoView.setVideoScale(surfaceWidth, surfaceHeight);

		}
	};

	public void setOnPlayVideoListener(OnPlayVideoListener onPlayVideoListener) {
		this.onPlayVideoListener = onPlayVideoListener;
	}

	public interface OnPlayVideoListener {
		/** 初始化播放器 */
		void initPlayView(MyVideoView myvideoView, String path,
				ImageView imgview, ImageButton imageButton);

		/** 播放视频 */
		void onClickPlay();
	}

	public ShowPicturePager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Every image page shares these options: a stub drawable while loading, an error drawable
		// on failure, a memory cache only, and a matrix displayer for the zoomable view.
		mImageLoader = ImageLoader.getInstance(context);
		mOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.ic_stub)
				.showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(false).displayer(new MatrixBitmapDisplayer())
				.build();
	}

	/** 删除当前页对应的文件，返回新的页码提示 */
	public String deleteCurrentPath() {
		// Expects the adapter set on this pager to be a ViewPagerAdapter; the result is the new
		// "current/total" label.
		ViewPagerAdapter viewPagerAdapter = (ViewPagerAdapter) getAdapter();
		return viewPagerAdapter.deleteCurrentItem(getCurrentItem());
	}

	public class ViewPagerAdapter extends PagerAdapter {
		private List<String> paths;
		private Context context;

		public ViewPagerAdapter(Context context, List<String> paths) {
			this.paths = paths;
			this.context = context;
		}

		/**
		 * Together with notifyDataSetChanged after a deletion, this makes the pager rebuild every
		 * page, so the remaining pages shift into place.
		 */
		@Override
		public int getItemPosition(Object object) {
			// 强制更新PagerView
			return POSITION_NONE;
		}

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The extension checks are case-sensitive, so a path ending in ".MP4" takes the image
			// branch.
			String path = paths.get(position);

			// 如果是视频
			if (path.endsWith(".mp4") || path.endsWith(".avi")
					|| path.endsWith(".flv")) {
				// 视频
				return getLayoutFromVideo(container, position);

			} else if (path.endsWith(".gif")) {
				// .gif
				return getLayoutFromGifImg(container, position);

			} else {
				// .png,.jpg,.bmp
				return getLayoutFromImg(container, position);
			}
		}

		private View getLayoutFromImg(ViewGroup container, int position) {
			View layout = View.inflate(context, R.layout.item_album_pager, null);
			container.addView(layout);
			MatrixImageView imageView = (MatrixImageView) layout
					.findViewById(R.id.image);
			imageView.setOnMovingListener(ShowPicturePager.this);
			imageView.setOnSingleTapListener(onSingleTapListener);
			final String path = paths.get(position);
			layout.setTag(path);
			// fromNet is written on the shared options object just before each load, so it
			// reflects only the page being built now.
			if (path.startsWith("http://")) {
				mOptions.fromNet = true;
			} else {
				mOptions.fromNet = false;
			}
			mImageLoader.loadImage(path, imageView, mOptions);

			return layout;
		}

		private View getLayoutFromGifImg(ViewGroup container, int position) {
			return null;
		}

		private View getLayoutFromVideo(ViewGroup container, int position) {
			View layout = View.inflate(context, R.layout.item_video_pager, null);
			container.addView(layout);
			final MyVideoView videoView = (MyVideoView) layout
					.findViewById(R.id.video_layout);
			final ImageButton imageButton = (ImageButton) layout
					.findViewById(R.id.button_play);
			final ImageView imgView = (ImageView) layout
					.findViewById(R.id.img_view_background);
			final String path = paths.get(position);
			// Puts a frame from the video in the background image and schedules the resize before
			// any playback.
			initVideoWidthHeight(path, imgView, videoView);
			// Player setup waits until the play button is tapped: the listener first gets this
			// page's views and path, then is told to play. With no listener set, a tap does
			// nothing.
			imageButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (onPlayVideoListener != null) {
						onPlayVideoListener.initPlayView(videoView, path,
								imgView, imageButton);
						onPlayVideoListener.onClickPlay();
					}
				}
			});
			layout.setTag(path);

			return layout;
		}

		public void initVideoWidthHeight(final String path,
				final ImageView thumbImageView, final MyVideoView videoView) {
			MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();

			try {
				// Any exception from reading the frame is caught below, so a page whose file can't
				// be read gets no thumbnail and no resize message.
				if (!path.isEmpty()) {
					// 获取 Video 的缩略图信息,视频缩略图
					mediaMetadataRetriever.setDataSource(path);
				}
				Bitmap bm = mediaMetadataRetriever.getFrameAtTime();
				int width = bm.getWidth();
				int height = bm.getHeight();
				thumbImageView.setImageBitmap(bm);
				thumbImageView.invalidate();

				final PassValue passValue = new PassValue();
				passValue.path = path;
				passValue.thumbImageView = thumbImageView;
				passValue.videoView = videoView;
				Message message = new Message();
				message.obj = passValue;
				message.arg1 = width;
				message.arg2 = height;
				// The handler reads the thumbnail view's current width and height, so the 100 ms
				// delay lets that view be laid out before it is measured.
				mUpdateHandler.sendMessageDelayed(message, 100);

			} catch (Exception e) {
				Log.e("SDLMain", "MediaMetadataRetriever exception " + e);
			} finally {
				try {
					// The retriever is released whether or not the frame was read.
					mediaMetadataRetriever.release();
				} catch (IOException e) {
				}
			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the page view returned by instantiateItem, which was already added to
			// the container.
			container.removeView((View) object);
		}

		/** 删除当前图片 */
		public String deleteCurrentItem(int position) {
			// Deletes the file, removes the path from the list passed in by the caller, and
			// refreshes the pager. For example, deleting one of 5 paths while the pager is at
			// index 2 returns "3/4", and deleting the only path returns "0/0".
			String path = paths.get(position);
			if (path != null) {
				FileOperateUtil.deleteSourceFile(path, getContext());
				paths.remove(path);
				notifyDataSetChanged(); // 更新pagerView
				String show = "0/0";
				if (paths.size() > 0) {
					show = getCurrentItem() + 1 + "/" + paths.size();
				}
				return show;
			} else {
				return null;
			}

		}
	}

	/**
	 * Carries one video page's views to mUpdateHandler inside a Message.
	 */
	class PassValue {
		String path;
		MyVideoView videoView;
		ImageView thumbImageView;
	}

	/** 子视图拖动时不拦截触摸事件 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mChildIsBeingDragged) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Called by a MatrixImageView while it pans its image, so the pager stops intercepting until
	 * stopDrag.
	 */
	@Override
	public void startDrag() {
		mChildIsBeingDragged = true;
	}

	@Override
	public void stopDrag() {
		mChildIsBeingDragged = false;
	}

	/**
	 * Each image page takes the listener that is current when the page is built, so pages built
	 * earlier keep the old one.
	 */
	public void setOnSingleTapListener(MatrixImageView.OnSingleTapListener onSingleTapListener) {
		this.onSingleTapListener = onSingleTapListener;
	}
}
