/*
 * Shows a swipeable album of local or network images, GIFs and videos, one path per page. The
 * inner adapter picks each page's layout from the path's extension. Videos get a first-frame
 * background and a play button that hands the page's views to an OnPlayVideoListener. GIFs go to a
 * GifImageView, and other images load through the shared ImageLoader into a MatrixImageView. Those
 * image views report drags through startDrag/stopDrag, which keeps the pager from taking their
 * touches. Deleting removes the file and its path, then rebuilds every page.
 */
package com.telsabex.videoclip.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.camera.imageloader.DisplayImageOptions;
import com.telsabex.videoclip.camera.imageloader.ImageLoader;
import com.telsabex.videoclip.camera.imageloader.displayer.MatrixBitmapDisplayer;
import com.telsabex.videoclip.camera.utils.FileOperateUtil;
import com.telsabex.videoclip.utils.L;

import java.io.File;
import java.io.IOException;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ShowPicturePager extends ViewPager implements
		MatrixImageView.OnMovingListener {
	public static final String TAG = "AlbumViewPager";

	/**
	 * Set while a MatrixImageView page is being dragged, and read by onInterceptTouchEvent.
	 */
	private boolean mChildIsBeingDragged = false;

	private ImageLoader mImageLoader;
	/**
	 * Built once and shared by every image page; its fromNet flag is rewritten before each load.
	 */
	private DisplayImageOptions mOptions;
	private MatrixImageView.OnSingleTapListener onSingleTapListener;
	private OnPlayVideoListener onPlayVideoListener = null;

	@Override
	public void startDrag() {
		mChildIsBeingDragged = true;
	}

	@Override
	public void stopDrag() {
		mChildIsBeingDragged = false;
	}

	public ShowPicturePager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mImageLoader = ImageLoader.getInstance(context);
		mOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub) // resource or
				// drawable
				.showImageOnFail(R.drawable.ic_error) // resource or drawable
				.cacheInMemory(true).cacheOnDisk(false)
				.displayer(new MatrixBitmapDisplayer()).build();
	}

	public void setOnSingleTapListener(MatrixImageView.OnSingleTapListener onSingleTapListener) {
		this.onSingleTapListener = onSingleTapListener;
	}

	public void setOnPlayVideoListener(OnPlayVideoListener onPlayVideoListener) {
		this.onPlayVideoListener = onPlayVideoListener;
	}

	/* 删除当前的相片，返回“当前页/总数”信息*/
	public String deleteCurrentPath() {
		// Requires a ViewPagerAdapter to be set on this pager; any other adapter makes this cast
		// fail.
		ViewPagerAdapter viewPagerAdapter = ((ViewPagerAdapter) getAdapter());
		return viewPagerAdapter.deleteCurrentItem(getCurrentItem());
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While a child image is dragged, returning false leaves the move events with that child
		// instead of turning them into a page swipe.
		if (mChildIsBeingDragged) {
			return false;
		} else {
			return super.onInterceptTouchEvent(ev);
		}
	}

	public class ViewPagerAdapter extends PagerAdapter {
		/**
		 * Held by reference, so deleteCurrentItem also shrinks the list the caller passed in.
		 */
		private List<String> paths;
		private Context context;

		public ViewPagerAdapter(Context context, List<String> paths) {
			this.paths = paths;
			this.context = context;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return paths.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public int getItemPosition(Object obj) {
			// POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so pages
			// after a deleted one show their shifted paths.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Matching is case-sensitive, so for example clip.MP4 falls through to the still-image
			// branch.
			String segment = paths.get(position);
			if (segment.endsWith(".mp4") || segment.endsWith(".avi")
					|| segment.endsWith(".flv")) {
				return getLayoutFromVideo(container, position);
			} else {
				if (segment.endsWith(".gif")) {
					return getLayoutFromGifImg(container, position);
				} else {
					return getLayoutFromImg(container, position);
				}
			}
		}

		private View getLayoutFromGifImg(ViewGroup container, int position) {
			View view = View.inflate(context, R.layout.item_album_pager, null);
			container.addView(view);
			MatrixImageView imageView = (MatrixImageView) view
					.findViewById(R.id.image);
			// This layout also holds the zoomable image view, which is hidden here so only the GIF
			// view shows.
			imageView.setVisibility(View.GONE);
			GifImageView gifImageView = (GifImageView) view.findViewById(R.id.gifimage);

			String img_path = paths.get(position);
			view.setTag(img_path);
			try {
				// A missing file yields null and leaves the GIF view empty; a GIF that fails to
				// decode is only logged.
				gifImageView.setImageDrawable(getDrawableByPath(img_path));
			} catch (IOException e) {
				e.printStackTrace();
			}
			return view;
		}

		/*
		 * GIF 文件用 GifDrawable 加载以便播放动画，其他图片用 Drawable.createFromPath。
		 * 文件不存在时返回 null。
		 */
		public Drawable getDrawableByPath(String path) throws IOException {
			File gifFile = new File(path);
			Drawable drawable = null;
			if (gifFile.exists()) {
				if (path.endsWith(".gif")) {
					drawable = new GifDrawable(gifFile);
				} else {
					drawable = Drawable.createFromPath(path);
				}
				return drawable;
			} else {
				return null;
			}
		}

		private View getLayoutFromImg(ViewGroup container, int position) {
			View view = View.inflate(context, R.layout.item_album_pager, null);
			container.addView(view);
			MatrixImageView imageView = (MatrixImageView) view
					.findViewById(R.id.image);
			// The pager receives this view's drag start and stop, which gate its touch
			// interception.
			imageView.setOnMovingListener(ShowPicturePager.this);
			imageView.setOnSingleTapListener(onSingleTapListener);
			String img_path = paths.get(position);
			view.setTag(img_path);
			L.l("===sssssss====img_path:" + img_path);

			// Paths starting with "http" are loaded from the network, the others from their file.
			mOptions.fromNet = img_path.startsWith("http");

			mImageLoader.loadImage(img_path, imageView,
					mOptions);
			return view;
		}

		private View getLayoutFromVideo(ViewGroup container, int position) {
			View view = View.inflate(context, R.layout.item_video_pager, null);
			container.addView(view);
			final MyVideoView videoView = (MyVideoView) view
					.findViewById(R.id.video_layout);

			final ImageButton imageButton = (ImageButton) view
					.findViewById(R.id.button_play);
			final ImageView imgView = (ImageView) view
					.findViewById(R.id.img_view_background);

			final String path = paths.get(position);
			// Puts the video's first frame into the background view before anything is played.
			initVideoWidthHeight(path, imgView, videoView);

			imageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without a listener the button does nothing; with one, initPlayView receives
					// this page's views before onClickPlay is called.
					if (onPlayVideoListener != null) {
						onPlayVideoListener.initPlayView(videoView, path, imgView, imageButton);
						onPlayVideoListener.onClickPlay();
					}
				}
			});
			view.setTag(path);
			return view;
		}

		@SuppressLint("NewApi")
		public void initVideoWidthHeight(String videoPath, ImageView imageView, MyVideoView videoView) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				// Any failure below, such as a source with no readable frame, is only logged and
				// leaves the background view empty.
				if (!videoPath.isEmpty()) {
					retriever.setDataSource(videoPath);
				}
				Bitmap bitmap = retriever.getFrameAtTime();
				int bitmapWidth = bitmap.getWidth();
				int bitmapHeight = bitmap.getHeight();

				imageView.setImageBitmap(bitmap);
				imageView.invalidate();
				int imgWidth = imageView.getWidth();
				int imgHeight = imageView.getHeight();

				double videoProportion = (double) bitmapWidth / bitmapHeight;
				double screenProportion = (double) imgWidth / imgHeight;
			} catch (Exception e) {
				Log.e("SDLMain", "MediaMetadataRetriever exception " + e);
			} finally {
				// The retriever is released whether or not a frame was read.
				try {
					retriever.release();
				} catch (IOException e) {
				}
			}
		}

		public String deleteCurrentItem(final int pos) {
			String pageInfo = null;
			// Throws IndexOutOfBoundsException when pos is outside the list.
			String path = paths.get(pos);
			if (path != null) {
				FileOperateUtil.deleteSourceFile(path, getContext());
				// Removes the first entry equal to path, then rebuilds all pages through
				// POSITION_NONE.
				paths.remove(path);
				notifyDataSetChanged();

				// Example: with five paths, deleting one leaves size 4; if the pager then reports
				// item 2, the result is 3/4. An emptied list gives 0/0.
				int size = paths.size();
				if (size > 0) {
					String curTotalPic = size + "";
					String curPageNum = (getCurrentItem() + 1) + "";
					pageInfo = curPageNum + "/" + curTotalPic;
				} else {
					pageInfo = "0/0";
				}
			}
			return pageInfo;
		}
	}

	/**
	 * Receives a video page's views when its play button is tapped; the shown code calls
	 * initPlayView first, then onClickPlay.
	 */
	public interface OnPlayVideoListener {
		void onClickPlay();

		void initPlayView(MyVideoView videoView, String path, ImageView imageView, ImageButton imageButton);
	}
}
