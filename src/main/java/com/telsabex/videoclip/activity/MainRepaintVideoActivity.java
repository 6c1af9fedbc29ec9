/*
 * Lets the user pick one video, play it with a seek bar and elapsed-time label, and draw
 * rectangles over it on a CoverPaintDrawView. It then runs FFmpegCmd on a background thread to do
 * one of three jobs: blank the drawn regions with delogo filters, crop to a single region, or trim
 * to a stored time range. Worker threads reach the UI only through three Handlers: mHandler shows
 * the spinner dialog, mProcessHandler polls encoding progress and handles the end of the run, and
 * myHandler drives the playback clock and sizes the drawing overlay to the video view. A source
 * path containing spaces is renamed to a space-free name for the run and renamed back when the run
 * returns 100 or 1. Once a stored trial count reaches its limit, saving needs a logged-in VIP user
 * whose decrypted rules allow it.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ffmpegcmd.FFmpegCmd;
import com.moutian.manager.LoginUserManager;
import com.moutian.manager.RulesAccessManager;
import com.moutian.utils.SecurityUtil;
import com.welvevia.kuaiqu.model.Rect;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.view.AbstractDrawView;
import com.welvevia.kuaiqu.view.CoverPaintDrawView;
import com.welvevia.kuaiqu.view.RangeSeekBar;
import com.welvevia.kuaiqu.view.SwitchButton;
import com.welvevia.kuaiqu.view.drawtool.DrawTool;
import com.welvevia.kuaiqu.view.drawtool.DrawToolFactory;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.ui.view.MyVideoView;
import com.telsabex.videoclip.utils.FileUtils;
import com.telsabex.videoclip.utils.ImageUtil;
import com.telsabex.videoclip.utils.L;
import com.telsabex.videoclip.utils.MyConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;
import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

/**
 * 视频消除功能
 */
public class MainRepaintVideoActivity extends Activity {

	private static final boolean DEBUG = true;
	private static final String TAG = "MainRepaintVideoActivity";
	public static final String KEY_PATH = "file_path";
	/**
	 * Sent to mHandler by the worker threads so that the waiting dialog is built and shown on the
	 * main thread.
	 */
	private static final int PROGRESS_BEGIN = 19;
	/**
	 * Sent to myHandler, where it refreshes the seek bar and the elapsed-time label and then
	 * re-sends itself.
	 */
	private static final int PROGRESS_CHANGED = 0;
	private static final int LOAD_FROM_VIDEO = 100;
	private static final int REQUEST_MEDIA_SELECT_VIDEO = 101;
	/**
	 * Playback position in ms. onPause saves it, onResume seeks back to it, and it is reset to 0
	 * whenever a new video is loaded.
	 */
	private int mPlayedTime = 0;
	private static final int TIME = 5000;

	private ImageButton mCutBtn = null;
	private ImageButton mPlayPauseBtn = null;
	private Button mSaveButton;
	private ImageButton mPlaySelectBtn;
	private ProgressDialog mWaitingDialog = null;
	public static final String SHARED_PREFERENCE_NAME = "kuaiqu_android";
	private CoverPaintDrawView coverPaintView;
	/**
	 * Message codes for myHandler. MSG_UPDATE and its siblings reuse the same numbers, but they go
	 * to mProcessHandler, so the two sets never collide.
	 */
	private static final int UPDATE_COVER_PAINT = 1;
	private static final int SHOW_COVER_PAINT = 2;
	private static final int DEFAULT_COVER_PAINT = 3;
	private ImageButton mDrawBackButton;
	private ImageButton mDrawTowardButton;
	private ImageButton mDrawClearButton;
	private RelativeLayout mRepaintDrawControlLayout;

	/**
	 * Toggled only by doPlayOrPause. It starts false, so the first press pauses. onPause and
	 * onResume change playback without updating it.
	 */
	private boolean isPaused = false;

	private TextView mVideoTitleShowTextView;
	private TextView mCurrentVideoTitleTextView;
	private TextView mCurrentVideoWatermarkTextView;
	private TextView mTotalVideoWatermarkTextView;

	private TextView mProcessTipTextView;
	private RelativeLayout titleMenuLayout;
	private LinearLayout bottomSettingLayout;
	private List<MediaItem> mMediaSelectedList;

	/**
	 * Created during field initialisation, so it is bound to the main looper. showWaitingDialog
	 * therefore runs on the UI thread even when the message comes from a worker.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == PROGRESS_BEGIN) {

				showWaitingDialog();

			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_black(this);
		setContentView(R.layout.activity_main_remove_video);

		titleMenuLayout = (RelativeLayout) findViewById(R.id.title_layout);
		bottomSettingLayout = (LinearLayout) findViewById(R.id.bottom_setting_layout);
		// May be null. initViews then skips loading a video and waits for the picker result.
		mCurrentVideoPath = getIntent().getStringExtra(KEY_PATH);
		mSharedPreferences = getSharedPreferences(SHARED_PREFERENCE_NAME,
				Context.MODE_PRIVATE);
		Button backButton = (Button) findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// The hint toast appears only while the stored trial count is still below
		// KuaiquConfig.MAX_SAVE_VIDEO_COUNT.
		if (KuaiquConfig
				.getRepaintVideoSaveCount(MainRepaintVideoActivity.this) < KuaiquConfig.MAX_SAVE_VIDEO_COUNT) {
			Toast.makeText(MainRepaintVideoActivity.this,
					"长按【裁剪】按钮可以裁剪长视频为短视频（时间裁剪）;" + "直接按则是画面尺寸裁剪。"
					, Toast.LENGTH_LONG).show();
		}
		initViews();
	}

	public void hideWaitingDialog() {
		// Does nothing when no job has shown the dialog yet.
		if (mWaitingDialog != null) {
			mWaitingDialog.dismiss();
		}
	}

	public void showWaitingDialog() {

		// One dialog instance is reused for every job. It is dismissed before being reconfigured
		// so that a second show does not stack on top of the first.
		if (mWaitingDialog == null) {
			mWaitingDialog = new ProgressDialog(MainRepaintVideoActivity.this);
		} else {
			mWaitingDialog.dismiss();
		}
		mWaitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitingDialog.setMessage("稍等,正在处理视频中...");
		mWaitingDialog.setIndeterminate(true);
		mWaitingDialog.setCancelable(false);

		// The negative button asks the native encoder to stop. The worker's blocked FFmpegCmd.run
		// then returns, and its result decides which message reaches mProcessHandler.
		mWaitingDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources()
				.getString(R.string.cancel_it), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Toast.makeText(MainRepaintVideoActivity.this,
                                "取消处理任务，稍等...", Toast.LENGTH_SHORT).show();
						FFmpegCmd.nativeStopSave();
					}

				});

		mWaitingDialog.show();
	}

	/**
	 * 把 path 重命名为 ori；若 path 含空格，则 ori 为去掉空格后的路径。
	 */
	private String dealVideoSpacePath(String path, String ori) {

		// Covers three cases. If the path holds a space or non-breaking space, the target becomes
		// the path with ASCII spaces removed, e.g. "/sdcard/My Clip.mp4" to "/sdcard/MyClip.mp4".
		// If there is no space and ori is null, the path comes back untouched. Otherwise ori is an
		// explicit target, which is how the workers rename the working copy back to the source
		// name after a run.
		if (path != null
				&& (path.contains(" ") || path.contains(""+'\u00A0'))) {
			ori = path.replaceAll(" ", "");
		} else if (ori == null) {

			return path;
		}

		// When the workers pass the same space-free path for both arguments, temp and file are the
		// same file. The rename onto itself then succeeds and the same path is returned.
		File temp = new File(path);
		File file = new File(ori);
		boolean rename = false;
		if (file.exists()) {
			// Only the same file "renames" onto itself; another file already there is kept.
			rename = file.equals(temp) && temp.renameTo(file);
		} else {
			// An empty target file is created first, and the source is then renamed over it. If
			// the rename or the create throws, rename stays false and the original path is
			// returned.
			try {
				file.createNewFile();
				rename = temp.renameTo(file);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// path, the file as it still is, is returned when the rename did not succeed.
		if (rename) {
			ori = file.getAbsolutePath();
		} else {
			ori = path;
		}
		return ori;
	}

	/**
	 * With crop_tag true, the given filter chain runs after a yuv420p format conversion, and
	 * -vcodec before -i chooses the input decoder. With crop_tag false, the video is cut between
	 * the stored min and max seconds with audio copied, and -vcodec after -i chooses the output
	 * encoder. The existence checks run on the calling thread; the encode runs on a new worker
	 * thread.
	 */
	private void hwDealVideoRepaint(final String srcFilePath, final String filters,
			final boolean crop_tag) {

		// A null path only shows the toast. Neither of the other branches runs.
		if (srcFilePath == null) {
			Toast.makeText(MainRepaintVideoActivity.this, "没有选择视频，请先选择视频!",
					Toast.LENGTH_SHORT).show();
		} else if (!new File(srcFilePath).exists()) {
			Toast.makeText(MainRepaintVideoActivity.this,
					"此文件已经不存在，请重新选择!", Toast.LENGTH_SHORT).show();
			return;
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String tempFileName = FileUtils.generateFileName(
							FileUtils.PREFIX_VIDEO, ".mp4");
					String dstFilePath = AllConstanceData.VideoPath
							+ File.separator + tempFileName;
					// With no target given, this returns either the unchanged source or a
					// space-free renamed copy. That copy is what ffmpeg reads.
					String tempPath = dealVideoSpacePath(srcFilePath, null);
					String[] args;
					if (crop_tag) {
						// The source bitrate is carried over through -b:v, so the output keeps
						// roughly the input's quality.
						String bit_rate = getVideoBitRate(tempPath);
						args = new String[] {

								"ffmpeg", "-vcodec", "h264_mediacodec","-y", "-i", tempPath,
								"-b:v", bit_rate,
								"-vf", "format=pix_fmts=yuv420p,"+filters,
								"-y", dstFilePath

						};

					} else {

						// Seconds stored by the range seek bar listener in showSettingPopupWindow.
						// They become HH:MM:SS, e.g. 75 gives "00:01:15".
						int min = MyConfig
								.getCurrentVideoMin(MainRepaintVideoActivity.this);
						int max = MyConfig
								.getCurrentVideoMax(MainRepaintVideoActivity.this);
						String strMin = getFormatVideoTime(min);
						String strMax = getFormatVideoTime(max);
						String bit_rate = getVideoBitRate(tempPath);
						args = new String[] {

								"ffmpeg", "-y","-i", tempPath,
								"-b:v", bit_rate,"-vcodec", "h264_mediacodec","-acodec",
								"copy", "-ss", strMin, "-to", strMax,"-vf", "format=pix_fmts=yuv420p",
								dstFilePath

						};
					}
					// PROGRESS_BEGIN is queued before MSG_UPDATE on the same main looper. The
					// dialog therefore exists before mProcessHandler writes progress into it.
					mHandler.sendEmptyMessage(PROGRESS_BEGIN);
					mProcessHandler.sendEmptyMessage(MSG_UPDATE);
					// Blocks this worker thread until the native run ends or is stopped from the
					// dialog.
					int result = FFmpegCmd.run(args);
					// 100 means success: a thumbnail is saved, the media scanner sees the new
					// file, and the source name is restored. 1 restores the name and reports the
					// error. Any other value only reaches the log below, and no message is posted.
					if (result == 100) {
						saveFinishVideoThumbnail(dstFilePath, tempFileName);
						ImageUtil.fileScan(MainRepaintVideoActivity.this,
								dstFilePath);
						dealVideoSpacePath(tempPath, srcFilePath);
						mProcessHandler.sendEmptyMessage(MSG_FINISH);
					} else if (result == 1) {

						dealVideoSpacePath(tempPath, srcFilePath);
						mProcessHandler.sendEmptyMessage(MSG_ERROR);
					}
					L.l("=====result:" + result);
				}
			}).start();
		}
	}
	@SneakyThrows
	public String getVideoBitRate(String videoPath) {
		String bitStr ="";
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(videoPath);
		String height = retriever
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);// 视频高度
		String width = retriever
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);// 视频宽度
		String rotation = retriever
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);// 视频旋转方向
		String duration = retriever
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);// 视频时长

		String bitrate = retriever
				.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);// 视频码率
		int intheight = 0;
		if (!TextUtils.isEmpty(height)) {
			intheight = Integer.valueOf(height);
		}
		int intwidth = 0;
		if (!TextUtils.isEmpty(width)) {
			intwidth = Integer.valueOf(width);
		}
		// Stays -1 when the metadata has no bitrate, which forces the size-over-duration fallback
		// below.
		int intbitrate = -1;
		if (!TextUtils.isEmpty(bitrate)) {
			intbitrate = Integer.valueOf(bitrate);
			}
		long ltime = 0;
		if (!TextUtils.isEmpty(duration)) {
			ltime = Long.valueOf(duration);
		}
		int introtation = 0;
		if (!TextUtils.isEmpty(rotation)) {
			introtation = Integer.valueOf(rotation);
		}
		retriever.release();
		// Without a usable bitrate in the metadata, the file's average one (size over duration).
		if (intbitrate <= 1000 && ltime > 0) {
			// The file length is a long, so the product cannot overflow int. For example,
			// 30,000,000 bytes over 60,000 ms gives 30,000,000 × 8000 / 60000 = 4,000,000 bps,
			// which becomes "4000k".
			intbitrate = (int) (new File(videoPath).length() * 8000 / ltime);
		}
		// Metadata bitrate is in bits per second and is passed to -b:v in kilobits, e.g. 2500000
		// becomes "2500k"; a value still of 1000 or less gives "1k".
		if (intbitrate > 1000){
			bitStr = intbitrate / 1000 + "k";
		}else {
			bitStr ="1k";
		}

		return bitStr;
	}

	/**
	 * A string-built variant of hwDealVideoRepaint. It adds no codec or bitrate options and does
	 * no null or existence check on the source. filters must already be complete ffmpeg option
	 * text.
	 */
	private void dealVideoRepaint(final String srcFilePath, final String filters) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				String tempFileName = FileUtils.generateFileName(
						FileUtils.PREFIX_VIDEO, ".mp4");
				String dstFilePath = AllConstanceData.VideoPath
						+ File.separator + tempFileName;
				// The command is split on single spaces below and each path then takes the place of
				// its %s whole; the source is still first renamed to a space-free copy where its
				// folder allows. Any space inside filters would become an argument break.
				String cmd = "ffmpeg -y -i %s " + filters + " %s";
				String tempPath = dealVideoSpacePath(srcFilePath, null);

				String[] args = cmd.split(" ");
				// Index 3 is the first %s after "ffmpeg", "-y" and "-i", e.g. "ffmpeg -y -i IN -vf
				// delogo=x=1:y=1:w=9:h=9 OUT". The last token is the second %s.
				args[3] = tempPath;
				args[args.length - 1] = dstFilePath;

				mHandler.sendEmptyMessage(PROGRESS_BEGIN);
				mProcessHandler.sendEmptyMessage(MSG_UPDATE);
				int result = FFmpegCmd.run(args);
				// The same result handling as hwDealVideoRepaint: 100 is success and 1 is failure,
				// and each restores the source name before notifying the UI.
				if (result == 100) {
					saveFinishVideoThumbnail(dstFilePath, tempFileName);
					ImageUtil
							.fileScan(MainRepaintVideoActivity.this, dstFilePath);
					dealVideoSpacePath(tempPath, srcFilePath);
					mProcessHandler.sendEmptyMessage(MSG_FINISH);
				} else if (result == 1) {
					dealVideoSpacePath(tempPath, srcFilePath);
					mProcessHandler.sendEmptyMessage(MSG_ERROR);
				}
			}
		}).start();
	}

	private void saveFinishVideoThumbnail(String path, String tempFileName) {
		// The thumbnail sits next to the video under the video's name without its extension, e.g.
		// "clip.mp4" gives ".../clip". It is written in PNG format.
		String thumbnailPath = AllConstanceData.VideoPath + File.separator
				+ tempFileName.substring(0, tempFileName.lastIndexOf('.'));
		Bitmap bitmap = getVideoBitmap(path);
		saveCurrentBitmap(bitmap, thumbnailPath);
	}

	public String saveCurrentBitmap(Bitmap bitmap, String savedPath) {
		// An empty string means nothing was written: either no bitmap, or the ImageTempPath folder
		// could not be created.
		if (bitmap == null)
			return "";
		File file = new File(savedPath);
		File mediaDir = new File(AllConstanceData.ImageTempPath);
		if (!mediaDir.exists()) {
			if (!mediaDir.mkdirs()) {
				return "";
			}
		}
		// An IOException is only printed, so savedPath is returned even when writing failed
		// part-way.
		try {
			file.createNewFile();
			FileOutputStream fout = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
			fout.flush();
			fout.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return savedPath;
	}

	private Bitmap getVideoBitmap(String path) {
		Bitmap bitmap;

		if (TextUtils.isEmpty(path)) {
			return null;
		}

		Uri uri = Uri.fromFile(new File(path));
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever
				.setDataSource(MainRepaintVideoActivity.this, uri);
		// With no time argument, the retriever picks a representative frame itself.
		bitmap = retriever.getFrameAtTime();
		return bitmap;
	}
	private void initViews() {
		mDurationTextView = (TextView) this.findViewById(R.id.duration);
		mPlayedTextView = (TextView) this.findViewById(R.id.has_played);
		mCutBtn = (ImageButton) this.findViewById(R.id.cut);
		mPlayPauseBtn = (ImageButton) this.findViewById(R.id.play_pause);
		mPlaySelectBtn = (ImageButton) this.findViewById(R.id.play_select);
		mSaveButton = (Button) this.findViewById(R.id.saveButton);

		coverPaintView = (CoverPaintDrawView) this.findViewById(R.id.cover_paint);

		mDrawBackButton = (ImageButton) this.findViewById(R.id.draw_back);
		mDrawTowardButton = (ImageButton) this.findViewById(R.id.draw_toward);
		mDrawClearButton = (ImageButton) this.findViewById(R.id.draw_clear);
		mRepaintDrawControlLayout = (RelativeLayout) this.findViewById(R.id.repaint_draw_layout);
		mDrawBackButton.setOnClickListener(new MyDrawListener());
		mDrawTowardButton.setOnClickListener(new MyDrawListener());
		mDrawClearButton.setOnClickListener(new MyDrawListener());
		mRepaintDrawControlLayout.setOnClickListener(new MyDrawListener());
		mVideoView = (MyVideoView) this.findViewById(R.id.vv);
		// A video height of 0 means nothing is loaded into the view yet, so the path from the
		// intent is set only then.
		if (!TextUtils.isEmpty(mCurrentVideoPath)) {
			if (mVideoView.getVideoHeight() == 0) {
				mVideoView.setVideoPath(mCurrentVideoPath);
			}
			mPlayPauseBtn.setBackgroundResource(R.drawable.stop_red);
		} else {
			mPlayPauseBtn.setBackgroundResource(R.drawable.play_red);
		}
		mPlaySelectBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				openSelectMedia();
			}
		});

		mCutBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This button only shows and hides the panel that holds the draw back, forward and
				// clear buttons.
				if (mRepaintDrawControlLayout.getVisibility() == View.INVISIBLE) {
					mRepaintDrawControlLayout.setVisibility(View.VISIBLE);
				}else{
					mRepaintDrawControlLayout.setVisibility(View.INVISIBLE);
				}

			}
		});

		mSaveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveRepaintVideo();
			}
		});

		mPlayPauseBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doPlayOrPause();
			}
		});

		mSeekBar = (SeekBar) this.findViewById(R.id.seekbar);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// Only user drags seek. The PROGRESS_CHANGED loop also sets progress, and seeking
				// on those updates would feed back into playback.
				if (fromUser) {
					mVideoView.seekTo(progress);
				}

			}
		});

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// Sizing must wait for preparation, because the video's own width and height are
				// unknown before it. setVideoScale then resizes the overlay through
				// UPDATE_COVER_PAINT.
				setVideoScale(SCREEN_DEFAULT);
				int duration = mVideoView.getDuration();
				Log.d("onCompletion", "" + duration);
				// The seek bar works in ms, so its progress maps straight to seekTo. The label
				// turns, e.g., 3,725,000 ms into "01:02:05".
				mSeekBar.setMax(duration);
				int second = duration / 1000;
				int minute = second / 60;
				int hour = minute / 60;
				second = second % 60;
				minute = minute % 60;
				mDurationTextView.setText(String.format("%02d:%02d:%02d", hour,
						minute, second));
				mVideoView.start();
				mPlayPauseBtn.setBackgroundResource(R.drawable.pause);
				// Starts the self-repeating clock loop in myHandler, which onDestroy removes.
				myHandler.sendEmptyMessage(PROGRESS_CHANGED);
			}
		});

		mVideoView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Consuming every touch keeps taps on the video from reaching the player's own
				// handling.
				return true;
			}
		});

		// The picker opens by itself 300 ms after setup, whether or not a path came in the intent.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				openSelectMedia();
			}
		},300);
	}

	public void openSelectMedia(){

		// Only a single video can be chosen. The result comes back through onActivityResult with
		// REQUEST_MEDIA_SELECT_VIDEO.
		MediaPickerActivity.open(MainRepaintVideoActivity.this,REQUEST_MEDIA_SELECT_VIDEO,
		new MediaOptions.Builder().selectVideo().canSelectMultiVideo(false).build());
	}

	private PopupWindow settingPopupWindow;
	private RangeSeekBar mVideoRangeSeekBar;
	private TextView mVideoTotalDurationTextView;

	private Button beginCropButton;

	private SwitchButton mSwitchButton;

	/**
	 * Integer division drops the part-second, e.g. 90,500 ms gives 90.
	 */
	private int getCurrentVideoDurationSecond() {
		return mVideoView.getDuration() / 1000;
	}

	private void saveCropVideoTime() {
		// Empty filters plus crop_tag false selects the time-trim command, which reads the min and
		// max seconds saved by the range listener.
		hwDealVideoRepaint(mCurrentVideoPath, "", false);
	}
	/**
	 * Takes seconds, unlike the playback labels, which start from ms. For example, 3725 gives
	 * "01:02:05".
	 */
	private String getFormatVideoTime(int time) {
		int second = time;
		int minute = second / 60;
		int hour = minute / 60;
		second = second % 60;
		minute = minute % 60;
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}

	/**
	 * Each call throws away any earlier window and builds a fresh one. The new window is square,
	 * 70% of the screen width on each side, with a transparent background.
	 */
	private void showSettingPopupWindow() {
		if (settingPopupWindow != null) {
			if (settingPopupWindow.isShowing()) {
				settingPopupWindow.dismiss();
			}
			settingPopupWindow = null;
		}
		View menuView = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.video_qushuiyin_setting_pupopwindow, null);
		mVideoTotalDurationTextView = (TextView) menuView
				.findViewById(R.id.video_total_duration);
		mVideoTitleShowTextView = (TextView) menuView
				.findViewById(R.id.show_hide_name);
		mCurrentVideoWatermarkTextView = (TextView) menuView
				.findViewById(R.id.current_video_watermark);
		mTotalVideoWatermarkTextView = (TextView) menuView
				.findViewById(R.id.total_video_watermark);
		mCurrentVideoTitleTextView = (TextView) menuView
				.findViewById(R.id.current_video_title);
		beginCropButton = (Button) menuView.findViewById(R.id._beginCropVideo);

		mTotalVideoWatermarkTextView
				.setVisibility(View.INVISIBLE);

		mSwitchButton = (SwitchButton) menuView.findViewById(R.id.sb_default);
		beginCropButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The window is dismissed and dropped before the trim starts, so a later call
				// builds a new one.
				if (settingPopupWindow.isShowing()) {
					settingPopupWindow.dismiss();
					settingPopupWindow = null;
				}
				saveCropVideoTime();
			}
		});

		mVideoRangeSeekBar = (RangeSeekBar) menuView
				.findViewById(R.id.video_setting_range);
		mVideoRangeSeekBar
				.setCurrentVideoDuration(getCurrentVideoDurationSecond());
		mVideoRangeSeekBar
				.setOnRangeChangeListener(new RangeSeekBar.OnRangeChangeListener() {

					@Override
					public void onRangeChange(double min, double max) {
						// The range bar reports percentages. For a 120 s video, 25 and 75 give
						// 30.0 and 90.0 seconds, and these are stored truncated to whole seconds.
						double minSecond = getCurrentVideoDurationSecond()
								* min / 100;
						double maxSecond = getCurrentVideoDurationSecond()
								* max / 100;
						String text = "裁剪保留从第" + minSecond + "秒到第"
								+ maxSecond + "秒";
						mCurrentVideoWatermarkTextView.setText(text);
						MyConfig.setCurrentVideoMin(MainRepaintVideoActivity.this,
								(int) minSecond);
						MyConfig.setCurrentVideoMax(MainRepaintVideoActivity.this,
								(int) maxSecond);
					}
				});

		mSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton,
										 boolean checked) {

			}
		});

		mVideoTotalDurationTextView.setText("[当前视频"
				+ getCurrentVideoDurationSecond() + "秒]");

		settingPopupWindow = new PopupWindow(findViewById(R.id.repaint_video_main), (int)(KuaiquConfig.getScreenWidth(this)*0.7),
											(int)(KuaiquConfig.getScreenWidth(this)*0.7));
		settingPopupWindow.setContentView(menuView);

		ColorDrawable dw = new ColorDrawable(0);
		settingPopupWindow.setBackgroundDrawable(dw);
		settingPopupWindow.setFocusable(true);

	}
	public void saveRepaintVideo() {
		// Drawn rectangles are in view pixels and are scaled to video pixels. A 1920-wide video
		// shown 960 wide gives scaleW 2.0.
		ArrayList<DrawTool> list = coverPaintView.getAllDrawToolsList();
		StringBuffer sb = new StringBuffer();
		float scaleW = (float) mVideoView.getVideoWidth()
				/ (float) mVideoView.getWidth();
		float scaleH = (float) mVideoView.getVideoHeight()
				/ (float) mVideoView.getHeight();

		L.l("===============repaint scale width:" + scaleW + "=====scale height:" + scaleH+"");
		int len = list.size();
		for (int i = 0; i < len; i++) {

			Rect rect = getRealRect((int)list.get(i).startX, (int)list.get(i).startY, (int)list.get(i).endX,
					(int)list.get(i).endY);
			// Scaled x and y are kept at 1 or more. The view rectangle (100,50)-(200,80) at scale
			// 2.0 becomes x=200, y=100, w=200, h=60.
			int x = max((int) (rect.x * scaleW), 1);
			int y = max((int) (rect.y * scaleH), 1);
			int w = (int) (rect.width * scaleW);
			int h = (int) (rect.height * scaleH);
			// If the box would reach the right or bottom edge, it is shortened to end one pixel
			// inside the frame.
			if (x + w >= mVideoView.getVideoWidth()) {
				w = mVideoView.getVideoWidth() - x - 1;
			}
			if (y + h >= mVideoView.getVideoHeight()) {
				h = mVideoView.getVideoHeight() - y - 1;
			}
			// The delogo filters are joined with commas and no trailing comma, so ffmpeg applies
			// them one after another in a single chain.
			String temp = "delogo=x=" + x + ":y=" + y + ":w=" + w + ":h=" + h
					+ (i == len - 1 ? "" : ",");
			sb.append(temp);
		}
		// While below the trial limit, each save raises the stored count by one. At the limit, the
		// user must pass adjustUserRules or the save stops.
		if (len > 0) {
			if (KuaiquConfig
					.getRepaintVideoSaveCount(MainRepaintVideoActivity.this) < KuaiquConfig.MAX_SAVE_VIDEO_COUNT) {
				KuaiquConfig.getRepaintVideoSaveCount(MainRepaintVideoActivity.this);
				KuaiquConfig.setRepaintVideoSaveCount(MainRepaintVideoActivity.this,
						KuaiquConfig.getRepaintVideoSaveCount(MainRepaintVideoActivity.this) + 1);
			} else {
				if (!adjustUserRules())
					return;
			}

			hwDealVideoRepaint(mCurrentVideoPath, sb.toString(),true);

		} else {
			Toast.makeText(MainRepaintVideoActivity.this, "没有处理的地方,请先在水印上画一个标记框!",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Normalises a drag made in any direction. The start (200,80) with end (100,50) gives x=100,
	 * y=50, w=100, h=30.
	 */
	public Rect getRealRect(int startX, int startY, int endX, int endY) {
		Rect rect = new Rect();
		int minX = min(startX, endX);
		int maxX = max(startX, endX);
		int minY = min(startY, endY);
		int maxY = max(startY, endY);
		rect.x = minX;
		rect.y = minY;
		rect.width = maxX - minX;
		rect.height = maxY - minY;
		return rect;
	}

	/**
	 * Crops the video to the single drawn box, using ffmpeg's crop=out_w:out_h:x:y order. It uses
	 * the same scaling and edge clamping as saveRepaintVideo, but reads the start and end points
	 * directly rather than through getRealRect.
	 */
	public void saveCropVideo() {
		ArrayList<DrawTool> list = coverPaintView.getAllDrawToolsList();
		StringBuffer sb = new StringBuffer();
		float scaleW = (float) mVideoView.getVideoWidth()
				/ (float) mVideoView.getWidth();
		float scaleH = (float) mVideoView.getVideoHeight()
				/ (float) mVideoView.getHeight();
		int len = list.size();
		if (len == 1) {
			int x = max((int) (list.get(0).startX * scaleW), 1);
			int y = max((int) (list.get(0).startY * scaleH), 1);
			int w = (int) ((list.get(0).endX - list.get(0).startX) * scaleW);
			int h = (int) ((list.get(0).endY - list.get(0).startY) * scaleH);
			w = x + w >= mVideoView.getVideoWidth() ? mVideoView.getVideoWidth()
					- x - 1 : w;
			h = y + h >= mVideoView.getVideoHeight() ? mVideoView
					.getVideoHeight() - y - 1 : h;
			sb.append("crop=" + w + ":" + h + ":" + x + ":" + y);
			if (KuaiquConfig
					.getRepaintVideoSaveCount(MainRepaintVideoActivity.this) < KuaiquConfig.MAX_SAVE_VIDEO_COUNT) {
				// The toast shows the number this save will take, one above the stored count. The
				// stored count is then raised to match.
				int count = KuaiquConfig
						.getRepaintVideoSaveCount(MainRepaintVideoActivity.this) + 1;
				Toast.makeText(
						MainRepaintVideoActivity.this,
						"您有" + KuaiquConfig.MAX_SAVE_VIDEO_COUNT
								+ "次试用机会，这是第" + count
								+ "次试用，画框区域为视频裁剪保留区域及模糊水印区域。", Toast.LENGTH_LONG).show();

				KuaiquConfig.setRepaintVideoSaveCount(MainRepaintVideoActivity.this,
						KuaiquConfig
						.getRepaintVideoSaveCount(MainRepaintVideoActivity.this) + 1);
				hwDealVideoRepaint(mCurrentVideoPath, sb.toString(), true);
			} else {
				if (!adjustUserRules())
					return;
				hwDealVideoRepaint(mCurrentVideoPath, sb.toString(), true);
			}
		} else if (len > 1) {
			Toast.makeText(MainRepaintVideoActivity.this, "裁剪视频只能画一个区域。",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(MainRepaintVideoActivity.this,
					"没有需要裁剪的区域,请先画框标注保留区域。", Toast.LENGTH_SHORT).show();
		}
	}

	private PopupWindow popupWindow;

	/**
	 * A popup menu offering the same three coverPaintView calls as MyDrawListener, centred on the
	 * given view.
	 */
	public void showMenuPopupWindow(Context context, View v) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.popup_repaint_video_menu, null);
		Button clearButton = (Button) view.findViewById(R.id.clear);
		Button backDrawButton = (Button) view.findViewById(R.id.back_draw);
		Button recoverButton = (Button) view.findViewById(R.id.recover);
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				coverPaintView.clearDrawTool();
			}
		});
		backDrawButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				coverPaintView.setRebackDraw(true);
			}
		});
		recoverButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				coverPaintView.setRebackDraw(false);
			}
		});
		// The final true makes the popup focusable.
		popupWindow = new PopupWindow(view,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);

		// Returning false lets every touch go on to the popup's normal handling.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return false;

			}
		});
		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.xiangce_bg));
		popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
	}

	/**
	 * Checks run in order: logged in, then VIP, then the rules decrypted with the user's web
	 * token. The first failure shows its toast and returns false, so decrypt runs only for
	 * logged-in VIP users.
	 */
	private boolean adjustUserRules() {
		if (!LoginUserManager.isLogin()) {
			Toast.makeText(MainRepaintVideoActivity.this, R.string.need_to_login,
					Toast.LENGTH_SHORT).show();
			return false;
		} else if (!LoginUserManager.isVIP()) {
			Toast.makeText(MainRepaintVideoActivity.this, R.string.need_to_vip,
					Toast.LENGTH_SHORT).show();
			return false;
		} else if (!RulesAccessManager.hasVipVideoWatermark(SecurityUtil
				.decrypt(LoginUserManager.getLogingUser().getRules(),
						LoginUserManager.getLogingUser().getWebToken()))) {
			Toast.makeText(MainRepaintVideoActivity.this, R.string.need_to_vip_rules,
					Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
	private String mCurrentVideoPath;
	private static MyVideoView mVideoView;
	private static TextView mDurationTextView;
	private static TextView mPlayedTextView;
	private static SeekBar mSeekBar;
	private SharedPreferences mSharedPreferences;
	/**
	 * Results other than RESULT_OK are ignored. Both request codes switch the player to the new
	 * path and restart from position 0.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case LOAD_FROM_VIDEO:
					if (DEBUG) {
						L.l("=====from video======");
					}
					if (data != null) {
						String path = data.getStringExtra(KEY_PATH);
						if(mCurrentVideoPath == path){
							mPlayPauseBtn.setBackgroundResource(R.drawable.play_red);
						}else if (!TextUtils.isEmpty(path)) {
							mCurrentVideoPath = path;
							mVideoView.setVideoPath(mCurrentVideoPath);
							mPlayedTime = 0;
							mVideoView.seekTo(mPlayedTime);
							mPlayPauseBtn.setBackgroundResource(R.drawable.play_red);
						}
					}
					break;
				case REQUEST_MEDIA_SELECT_VIDEO:
					if (DEBUG) {
						L.l("=====from select video======");
					}
					// Each item with a usable path replaces the current video in turn. The drawn
					// boxes are cleared, and DEFAULT_COVER_PAINT is posted 200 ms later rather
					// than run at once.
					mMediaSelectedList = MediaPickerActivity
							.getMediaItemSelected(data);
					if (mMediaSelectedList != null) {
						for (MediaItem item : mMediaSelectedList) {
							String path = item.getPathOrigin(MainRepaintVideoActivity.this);
							if(mCurrentVideoPath == path){
								mPlayPauseBtn.setBackgroundResource(R.drawable.play_red);
							}else if (!TextUtils.isEmpty(path)) {
								mCurrentVideoPath = path;
								mVideoView.setVideoPath(mCurrentVideoPath);
								mPlayedTime = 0;
								mVideoView.seekTo(mPlayedTime);
								coverPaintView.clearDrawTool();
								myHandler.sendEmptyMessageDelayed(DEFAULT_COVER_PAINT, 200);
							}
						}
					}
					break;

			}
		}
	}
	private static final int SCREEN_FULL = 0;
	private static final int SCREEN_DEFAULT = 1;
	/**
	 * Filled by getScreenSize in onResume and read by setVideoScale to find the space left for the
	 * video.
	 */
	private static int mScreenWidth = 0;
	private static int mScreenHeight = 0;
	/**
	 * Runs on the main looper. DEFAULT_COVER_PAINT and UPDATE_COVER_PAINT both rebuild the
	 * overlay, but only the first adds the default box. PROGRESS_CHANGED re-sends itself with no
	 * delay, so the clock refreshes on every pass of the looper until onDestroy.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){

				case DEFAULT_COVER_PAINT:
					mPlayPauseBtn.setBackgroundResource(R.drawable.stop_red);
					updateCoverPaintView(true);
					break;
				case UPDATE_COVER_PAINT:
					mPlayPauseBtn.setBackgroundResource(R.drawable.stop_red);
					updateCoverPaintView(false);
					break;
				case PROGRESS_CHANGED:
					int position = mVideoView.getCurrentPosition();
					mSeekBar.setProgress(position);
					int second = position / 1000;
					int minute = second / 60;
					int hour = minute / 60;
					second = second % 60;
					minute = minute % 60;

					mPlayedTextView.setText(String.format("%02d:%02d:%02d", hour,
							minute, second));
					sendEmptyMessage(PROGRESS_CHANGED);
					break;

				case SHOW_COVER_PAINT:
					setCoverPaintViewAbout();
					break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Gives the overlay the video view's size and a blank ALPHA_8 background of the same size. It
	 * then selects a filled-rectangle draw tool at alpha 80, and with defaultPaint set it also
	 * adds a default box.
	 */
	private void updateCoverPaintView(boolean defaultPaint){

		coverPaintView.setViewWidthHeight(mVideoView.getWidth(),
				mVideoView.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(mVideoView.getWidth(),
				mVideoView.getHeight(), Bitmap.Config.ALPHA_8);
		coverPaintView.setBackgroundBitmap(bitmap,
				AbstractDrawView.SHOW_TYPE.SCALE, AbstractDrawView.POSITION.CENTER_CENTER);

		coverPaintView.setDrawTool(DrawToolFactory
				.createDrawTool(MainRepaintVideoActivity.this, DrawToolFactory.RECT_REPAINT_FILL_STYLE));
		coverPaintView.setDrawToolAlpha(80);
		if(defaultPaint){
			coverPaintView.addDefaultRepaintVideoDrawTool();
		}
	}
	/**
	 * Lets setCoverPaintViewAbout do its setup once. The flag is cleared even when the view still
	 * has width 0, in which case the overlay is only set up later through updateCoverPaintView.
	 */
	private boolean firstTimeTag = true;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(DEBUG){
			L.l("=============onWindowFocus======");
		}
		// Posted on every focus change, gained or lost. firstTimeTag makes every call after the
		// first do nothing.
		myHandler.sendEmptyMessage(SHOW_COVER_PAINT);
	}
	private void setCoverPaintViewAbout() {
		if (firstTimeTag) {
			if (mVideoView.getWidth() > 0) {
				coverPaintView.setViewWidthHeight(mVideoView.getWidth(),
						mVideoView.getHeight());
				Bitmap bitmap = Bitmap.createBitmap(mVideoView.getWidth(),
						mVideoView.getHeight(), Bitmap.Config.ALPHA_8);
				coverPaintView.setBackgroundBitmap(bitmap,
						AbstractDrawView.SHOW_TYPE.SCALE, AbstractDrawView.POSITION.CENTER_CENTER);

				coverPaintView.setDrawTool(DrawToolFactory
						.createDrawTool(MainRepaintVideoActivity.this, DrawToolFactory.RECT_REPAINT_FILL_STYLE));
				coverPaintView.setDrawToolAlpha(80);
			}
			firstTimeTag = false;
		}
	}

	/**
	 * Uses the file name up to its first dot, e.g. "clip.v2.mp4" with 3 and 5 gives "clip-3-5". A
	 * name with no dot gives "gif-3-5".
	 */
	private String generateGifName(String videoPath, int orign, int sec) {
		String gifName = "gif";
		String videoName = new File(videoPath).getName();
		int index = videoName.indexOf('.');

		if (index != -1) {
			gifName = videoName.substring(0, index);
		}
		return gifName + "-" + orign + "-" + sec;
	}
	/**
	 * Flips between start and pause using isPaused, and sets the button icon to match the new
	 * state.
	 */
	private void doPlayOrPause() {
		if (isPaused) {
			mVideoView.start();
			mPlayPauseBtn.setBackgroundResource(R.drawable.stop_red);
		} else {
			mVideoView.pause();
			mPlayPauseBtn.setBackgroundResource(R.drawable.play_red);
		}
		isPaused = !isPaused;
	}
	@Override
	protected void onPause() {
		// The position is stored before pausing so that onResume can return to it.
		mPlayedTime = mVideoView.getCurrentPosition();
		mVideoView.pause();
		mPlayPauseBtn.setBackgroundResource(R.drawable.stop_red);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The screen size is refreshed first, because a later onPrepared call sizes the video from
		// these values.
		getScreenSize();
		mVideoView.seekTo(mPlayedTime);
		mVideoView.start();
		// The icon changes only when a video is loaded, i.e. the video height is not 0.
		if(mVideoView.getVideoHeight() != 0){
			mPlayPauseBtn.setBackgroundResource(R.drawable.stop_red);
		}
		super.onResume();
	}


	@Override
	protected void onDestroy() {
		// Ends the self-repeating clock loop so it stops touching the views after the activity is
		// gone.
		myHandler.removeMessages(PROGRESS_CHANGED);
		super.onDestroy();
	}
	private void getScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		mScreenHeight = display.getHeight();
		mScreenWidth = display.getWidth();
	}
	private void setVideoScale(int flag) {
		switch (flag) {

			case SCREEN_DEFAULT:
				// 获取video的宽和高
				int videoWidth = mVideoView.getVideoWidth();
				int videoHeight = mVideoView.getVideoHeight();
				// 可用显示区域的宽和高
				int width = mScreenWidth;
				// The space left is the screen height minus the title bar and the bottom settings
				// bar.
				int height = mScreenHeight - titleMenuLayout.getHeight() - bottomSettingLayout.getHeight();
				// 如果video的宽和高都大于0
				if (videoWidth > 0 && videoHeight > 0) {
					// 按视频宽高比适配显示区域
					if (videoWidth * height > width * videoHeight) {
						height = width * videoHeight / videoWidth;
					} else if (videoWidth * height < width * videoHeight) {
						width = height * videoWidth / videoHeight;
					}
				}
				mVideoView.setVideoScale(width, height);
				L.l("size: [" + width + ", " + height + "]");
				// The overlay is resized to the new video view size through myHandler.
				myHandler.sendEmptyMessage(UPDATE_COVER_PAINT);
				break;
			default:
				break;
		}
	}
	private void logd(String string) {
		L.l(string);
	}
	private int max(int a, int b) {

		return (a > b) ? a : b;
	}
	private int min(int a, int b) {
		return (a > b) ? b : a;
	}

	/**
	 * Codes for mProcessHandler, kept separate from myHandler's codes.
	 */
	int MSG_UPDATE = 1;
	int MSG_FINISH = 2;
	int MSG_ERROR = 3;
	private Handler mProcessHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == MSG_UPDATE) {
				// Pending updates are cleared first, so only one polling chain runs even if
				// MSG_UPDATE is sent twice.
				removeMessages(MSG_UPDATE);
				int curTime = FFmpegCmd.nativeGetCurrTime();
				int totalTime = mVideoView.getDuration();
				// Compares the native encoder time with the player's duration in ms, e.g. 15,000
				// of 60,000 gives 25. Polling repeats every second until the value reaches 100.
				int percent = curTime * 100 / totalTime;
				if (percent < 100 && totalTime > 0) {
					mWaitingDialog.setMessage("当前进度:" + percent + "%");
					sendEmptyMessageDelayed(MSG_UPDATE, 1000);
				}
			} else if (msg.what == MSG_FINISH) {
				// Stops polling, closes the dialog and opens FinishedWatermarkActivity after a run
				// that returned 100.
				removeMessages(MSG_UPDATE);
				hideWaitingDialog();
				Toast.makeText(MainRepaintVideoActivity.this, "恭喜!去水印处理成功!",
						Toast.LENGTH_SHORT).show();
				Intent watermark = new Intent(MainRepaintVideoActivity.this,
						FinishedWatermarkActivity.class);
				startActivity(watermark);
			} else if (msg.what == MSG_ERROR) {
				// Reached for result 1, which includes a run the dialog's cancel button stopped.
				removeMessages(MSG_UPDATE);
				Toast.makeText(MainRepaintVideoActivity.this, "已取消去水印任务操作!",
						Toast.LENGTH_SHORT).show();
				hideWaitingDialog();
			}
		}
	};

	/**
	 * One listener serves three buttons and tells them apart by identity. Clicks on the panel
	 * itself match none of the three, so they do nothing.
	 */
	class MyDrawListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(v == mDrawBackButton){
				coverPaintView.setRebackDraw(true);
			}else if(v == mDrawClearButton){
				coverPaintView.clearDrawTool();
			}else if(v == mDrawTowardButton){
				coverPaintView.setRebackDraw(false);
			}
		}
	}
}
