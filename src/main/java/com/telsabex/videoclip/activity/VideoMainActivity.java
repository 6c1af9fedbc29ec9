/*
 * Lets the user pick a video and a picture or GIF mark, place the mark over the playing video, and
 * hand a watermark job to the service. onCreate registers a receiver for the service's three
 * broadcasts and opens the video picker at once. A picked video sets the duration, fits the video
 * and the mark's overlay to the frame, and starts playback; a picked mark becomes the overlay's
 * drawable. Range bar moves update the percentages and the shown seconds. Save copies the mark,
 * converts the overlay's size and position to video pixels by the width ratio, builds the command,
 * and shows a progress dialog that only the receiver updates and dismisses.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.data.MTTTFUtils;
import com.telsabex.videoclip.manager.MTWaterMarkingManager;
import com.telsabex.videoclip.manager.WaterMarkingCmd;
import com.telsabex.videoclip.ui.view.MyVideoView;
import com.telsabex.videoclip.utils.DrawableBitmapUtils;
import com.telsabex.videoclip.utils.FileUtils;
import com.telsabex.videoclip.utils.ImageUtil;
import com.telsabex.videoclip.utils.L;
import com.telsabex.videoclip.utils.ViewUtils;
import com.welvevia.kuaiqu.view.RangeSeekBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifWatermarkImageView;
import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

/**
 * 视频水印: a picture or GIF mark, placed and sized over a picked video, shown only between the
 * two seconds chosen on the range bar (WaterMarkingCmd types 1 and 2). The watermark service
 * runs the job; its ACTION_WATERMARKING_* broadcasts report progress and the end.
 */
public class VideoMainActivity extends Activity implements View.OnClickListener {
	/**
	 * Request codes tell the two pickers apart in onActivityResult; LOAD_FROM_GALLERY is the mark
	 * picture screen.
	 */
	private static final int REQUEST_MEDIA_SELECT_VIDEO = 101;
	private static final int LOAD_FROM_GALLERY = 0;

	private MyVideoView mVideoView;
	private GifWatermarkImageView mWatermarkView;
	private TextView mTimeTextView;
	private ProgressDialog mProgressDialog;
	private String mVideoPath;
	private String mWatermarkPath;
	/**
	 * Read from the file's metadata and 0 until a video is picked; it becomes whole seconds for
	 * the range bar and the time window.
	 */
	private int mDuration; // 毫秒
	/**
	 * Range bar ends as percentages from 0 to 100, starting as the whole video.
	 */
	private double mMinPercent = 0, mMaxPercent = 100;
	/**
	 * Derived by showTimeWindow and passed to the command as its min and max values.
	 */
	private int mMinSecond, mMaxSecond;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are acted on only while this screen's progress dialog is up; before a
			// save, or after the job has ended, they are ignored.
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				return;
			}
			if (WaterMarkingService.ACTION_WATERMARKING_UPDATE.equals(intent.getAction())) {
				// A missing "percent" extra shows as 0.
				mProgressDialog.setMessage(getString(R.string.progress_msg, "" + intent.getIntExtra("percent", 0)));
			} else if (WaterMarkingService.ACTION_WATERMARKING_DONE.equals(intent.getAction())) {
				mProgressDialog.dismiss();
				ViewUtils.showToastShort(VideoMainActivity.this, R.string.str_video_watermarking_done);
				startActivity(new Intent(VideoMainActivity.this, FinishedWatermarkActivity.class));
			} else {
				// The only other registered action is CANCEL, so this branch ends a cancelled job.
				mProgressDialog.dismiss();
				ViewUtils.showToastShort(VideoMainActivity.this, R.string.str_video_watermarking_canceled);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_black(this);
		setContentView(R.layout.activity_video_main);
		mVideoView = (MyVideoView) findViewById(R.id.video_main_view);
		mWatermarkView = (GifWatermarkImageView) findViewById(R.id.video_main_watermark);
		mTimeTextView = (TextView) findViewById(R.id.video_main_time);
		mWatermarkView.setEditable(true);
		findViewById(R.id.video_main_back).setOnClickListener(this);
		findViewById(R.id.video_main_select).setOnClickListener(this);
		findViewById(R.id.video_main_choose_watermark).setOnClickListener(this);
		findViewById(R.id.video_main_save).setOnClickListener(this);
		((RangeSeekBar) findViewById(R.id.video_main_range)).setOnRangeChangeListener(new RangeSeekBar.OnRangeChangeListener() {
			@Override
			public void onRangeChange(double min, double max) {
				mMinPercent = min;
				mMaxPercent = max;
				showTimeWindow();
			}
		});
		// Registered in onCreate and unregistered in onDestroy, so both calls happen once per
		// instance.
		IntentFilter filter = new IntentFilter(WaterMarkingService.ACTION_WATERMARKING_UPDATE);
		filter.addAction(WaterMarkingService.ACTION_WATERMARKING_DONE);
		filter.addAction(WaterMarkingService.ACTION_WATERMARKING_CANCEL);
		registerReceiver(mReceiver, filter);
		openSelectMedia();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	private void openSelectMedia() {
		// Only one video can be picked; it comes back in onActivityResult under
		// REQUEST_MEDIA_SELECT_VIDEO.
		MediaPickerActivity.open(this, REQUEST_MEDIA_SELECT_VIDEO,
				new MediaOptions.Builder().selectVideo().canSelectMultiVideo(false).build());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.video_main_back) {
			finish();
		} else if (v.getId() == R.id.video_main_select) {
			openSelectMedia();
		} else if (v.getId() == R.id.video_main_choose_watermark) {
			Intent intent = new Intent(this, SelectWatermarkPictureActivity.class);
			intent.putExtra("activity_tag", "video");
			startActivityForResult(intent, LOAD_FROM_GALLERY);
		} else if (v.getId() == R.id.video_main_save) {
			saveVideoWatermark();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker returns here and leaves the current video and mark as they were.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQUEST_MEDIA_SELECT_VIDEO) {
			ArrayList<MediaItem> items = MediaPickerActivity.getMediaItemSelected(data);
			if (items != null && !items.isEmpty()) {
				// Only the first picked item is used.
				setVideo(items.get(0).getPathOrigin(this));
			}
		} else if (requestCode == LOAD_FROM_GALLERY) {
			// The picture screen returns the path in the bundle "All_Shuiyin" under the key
			// "Shuiyin_Path".
			String path = data.getBundleExtra("All_Shuiyin").getString("Shuiyin_Path");
			Drawable mark;
			try {
				// The ".gif" extension picks the loader: GifDrawable throws IOException on a bad
				// file, and createFromPath returns null.
				mark = path.endsWith(".gif") ? new GifDrawable(new File(path)) : Drawable.createFromPath(path);
			} catch (IOException e) {
				mark = null;
			}
			if (mark == null) {
				Toast.makeText(this, "水印图片无法打开:" + path, Toast.LENGTH_LONG).show();
				return;
			}
			// The path is kept only after its drawable opened, so saveVideoWatermark never gets a
			// mark that could not be shown.
			mWatermarkPath = path;
			mWatermarkView.setWaterMarkDrawable(mark);
			mWatermarkView.setCenterPoint(new PointF(mWatermarkView.getWidth() / 2f, mWatermarkView.getHeight() / 2f));
		}
	}

	/** Plays the video, fitted into its frame with the mark's view over it. */
	private void setVideo(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			// Any failure, such as a missing file or missing duration metadata (parseInt of null
			// throws), shows the toast and keeps the previous video.
			mDuration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
		} catch (Exception e) {
			Toast.makeText(this, "此视频已不存在:" + path, Toast.LENGTH_LONG).show();
			return;
		} finally {
			try {
				// Runs on success and on failure, so the retriever is released either way.
				retriever.release();
			} catch (IOException e) {
			}
		}
		mVideoPath = path;
		mVideoView.setVideoPath(path);
		View frame = findViewById(R.id.video_main_frame);
		// Fit without cropping: a 1920x1080 video in a 1080x1080 frame gives min(0.5625, 1.0) =
		// 0.5625, so it is shown at 1080x608.
		float zoom = Math.min((float) frame.getWidth() / mVideoView.getVideoWidth(), (float) frame.getHeight() / mVideoView.getVideoHeight());
		int width = Math.round(mVideoView.getVideoWidth() * zoom);
		int height = Math.round(mVideoView.getVideoHeight() * zoom);
		mVideoView.setVideoScale(width, height);
		// The overlay takes the exact size of the shown video, so one width ratio in
		// saveVideoWatermark maps overlay pixels to video pixels.
		ViewGroup.LayoutParams params = mWatermarkView.getLayoutParams();
		params.width = width;
		params.height = height;
		mWatermarkView.setLayoutParams(params);
		mWatermarkView.setCenterPoint(new PointF(width / 2f, height / 2f));
		((RangeSeekBar) findViewById(R.id.video_main_range)).setCurrentVideoDuration(mDuration / 1000);
		showTimeWindow();
		mVideoView.start();
	}

	/** Whole seconds of the range bar's part of the video; all of it at the right end. */
	private void showTimeWindow() {
		// For 10500 ms and min 20%, 10.5 × 20 / 100 = 2.1 rounds to 2. At the right end the max
		// rounds up, (10500 + 999) / 1000 = 11, so the last part second is kept; at 50% it is
		// round(5.25) = 5.
		mMinSecond = (int) Math.round(mDuration / 1000.0 * mMinPercent / 100);
		mMaxSecond = mMaxPercent >= 100 ? (mDuration + 999) / 1000 : (int) Math.round(mDuration / 1000.0 * mMaxPercent / 100);
		mTimeTextView.setText(getString(R.string.video_watermark_time, mMinSecond, mMaxSecond));
	}

	/**
	 * Hands the job to the service with a copy of the mark (the service deletes the mark when the
	 * job is cancelled) and the preview path beside the output.
	 */
	private void saveVideoWatermark() {
		if (mVideoPath == null || mWatermarkPath == null) {
			Toast.makeText(this, R.string.video_watermark_choose_first, Toast.LENGTH_SHORT).show();
			return;
		}
		// The temp folder is made before the mark copy is written into it.
		new File(AllConstanceData.ImageTempPath).mkdirs();
		boolean gif = mWatermarkPath.endsWith(".gif");
		// Fixed names, so each save overwrites the previous temp mark.
		String markPath = AllConstanceData.ImageTempPath + File.separator + (gif ? "temp_watermark.gif" : "tmp_watermark.png");
		if (gif) {
			// A GIF is copied byte for byte to keep its frames, while a still picture is redrawn
			// with the overlay's matrix.
			MTTTFUtils.copyFile(mWatermarkPath, markPath);
		} else {
			// turned as shown; the command scales it to the size shown
			Bitmap mark = DrawableBitmapUtils.drawableToBitmap(mWatermarkView.getWaterMarkDrawable());
			mark = Bitmap.createBitmap(mark, 0, 0, mark.getWidth(), mark.getHeight(), mWatermarkView.getWaterMarkMatrix(1.0f), true);
			ImageUtil.saveScreenshot(markPath, mark);
		}
		// Video pixels per overlay pixel: a 1920-wide video shown 1080 wide gives about 1.78,
		// applied to the mark's size and position.
		float scale = (float) mVideoView.getVideoWidth() / mWatermarkView.getWidth();
		PointF position = mWatermarkView.getWaterMarkPosition(scale);
		// For an output of ".../name.mp4", the preview path is ".../name" with the extension cut
		// off.
		String outPath = AllConstanceData.VideoPath + File.separator + FileUtils.generateFileName(FileUtils.PREFIX_VIDEO, ".mp4");
		WaterMarkingCmd cmd = new WaterMarkingCmd(mVideoPath, markPath,
				Math.round(mWatermarkView.mViewWidth * scale), Math.round(mWatermarkView.mViewHeight * scale),
				Math.round(position.x), Math.round(position.y), outPath, outPath.substring(0, outPath.lastIndexOf('.')));
		cmd.setWatermarkType(gif ? WaterMarkingCmd.VIDEO_AND_GIF : WaterMarkingCmd.VIDEO_AND_PNG_JPG);
		cmd.setMinValue(mMinSecond);
		cmd.setMaxValue(mMaxSecond);
		cmd.setThreadCount(2);
		MTWaterMarkingManager.starWaterMarkingService(this, cmd, mDuration);
		// The dialog cannot be cancelled by the user, so it stays until the receiver dismisses it
		// on DONE or CANCEL.
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.str_processing), true, false);
	}
}
