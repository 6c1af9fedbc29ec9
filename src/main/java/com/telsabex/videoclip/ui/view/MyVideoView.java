/*
 * A VideoView whose layout size is set directly and which reports the displayed size of its
 * current video. setVideoPath records the path and clears the cached size. The getters then read
 * width, height and rotation lazily from the file's metadata with MediaMetadataRetriever, swapping
 * the two for a 90 or 270 degree rotation, and keep the result until the next path is set.
 */
package com.telsabex.videoclip.ui.view;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.VideoView;

/**
 * A VideoView that is given its size (setVideoScale) and tells the size of the video it plays.
 */
public class MyVideoView extends VideoView {
	private String mPath;
	private int mVideoWidth, mVideoHeight;

	public MyVideoView(Context context) {
		super(context);
	}

	public MyVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoScale(int width, int height) {
		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = width;
		params.height = height;
		setLayoutParams(params);
	}

	@Override
	public void setVideoPath(String path) {
		mPath = path;
		// Clearing the cache makes readVideoSize fetch the new video's size on the next getter
		// call.
		mVideoWidth = mVideoHeight = 0;
		super.setVideoPath(path);
	}

	/** Width of the video set (0 before one is set), as shown (rotation applied). */
	public int getVideoWidth() {
		readVideoSize();
		return mVideoWidth;
	}

	public int getVideoHeight() {
		readVideoSize();
		return mVideoHeight;
	}

	private void readVideoSize() {
		// A width above zero means the size is already cached. A failed read leaves 0, so the read
		// is tried again on every getter call.
		if (mPath == null || mVideoWidth > 0) {
			return;
		}
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(mPath);
			int w = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
			int h = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
			String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			// Example: a 1920x1080 recording tagged with rotation "90" yields width 1080 and
			// height 1920.
			boolean turned = rotation != null && (rotation.equals("90") || rotation.equals("270"));
			mVideoWidth = turned ? h : w;
			mVideoHeight = turned ? w : h;
		} catch (Exception e) {
			// Missing or non-numeric metadata ends here, because parseInt throws on null or on
			// text, so both getters return 0.
			mVideoWidth = mVideoHeight = 0;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
	}
}
