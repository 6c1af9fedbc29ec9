/*
 * Lets the user draw over a picture named by the "path" intent extra, then save the result either
 * as a gallery image or as a temp file handed back to the caller. onCreate wires the buttons and
 * seek bars and reads the path. The picture is loaded into coverPaintView on the first window
 * focus change, once the view has been laid out. Tool style, color, alpha and stroke width flow
 * from popups and seek bars into coverPaintView, and the two button labels are refreshed from
 * values read back through KuaiquConfig. Saving runs on a worker thread that reports Begin,
 * Success or Error to mSaveHandler, which shows the waiting dialog and then either finishes with
 * RESULT_OK or shows a toast.
 */
package com.telsabex.videoclip.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Toast;

import com.telsabex.videoclip.utils.ImageUtil;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.view.AbstractDrawView;
import com.welvevia.kuaiqu.view.CoverPaintDrawView;
import com.welvevia.kuaiqu.view.WaitingProgressDialog;
import com.welvevia.kuaiqu.view.drawtool.DrawToolFactory;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.data.GetImageFolderSingleInstance;
import com.telsabex.videoclip.utils.L;
import com.telsabex.videoclip.utils.MyTimeUtils;

import java.io.File;
import java.util.HashMap;

public class CoverActivity extends AppCompatActivity {
	private CoverPaintDrawView coverPaintView;
	private Button mPenButton, mColorButton, mPensizeButton, mAlphaButton,
			mSureButton, mSaveButton, mCancelButton, mRebackButton,
			mFuyuanButton, mClearButton;
	private SeekBar mAlphaSeekBar;
	private SeekBar mPenSizeSeekBar;
	private PopupWindow popupWindow;

	/**
	 * Stays true until the first window focus change has run loadBitmapForView, so the background
	 * is decoded once even though focus changes many times.
	 */
	private boolean firstTimeTag = true;

	/**
	 * Label ids indexed by the tool style number kept in KuaiquConfig: 0 pen, 1 line, 2 arrow, 3
	 * oval, 4 filled oval, 5 rect, 6 filled rect. The numbers stored by popupWindowButtonListener
	 * must follow this order.
	 */
	private int[] styleNamesStrings = { R.string.pen, R.string.line,
			R.string.arrow, R.string.oval, R.string.oval_fill, R.string.rect,
			R.string.rect_fill };

	/**
	 * Maps a Color constant to the string id of its name. It is filled by initColorMap so that the
	 * color button can show the name of the stored color.
	 */
	private HashMap<Integer, Integer> colorMap = new HashMap<Integer, Integer>();
	/**
	 * One listener serves both popups. The first chain handles the seven style buttons and the
	 * second chain handles the six color buttons, and because the ids differ, a click matches at
	 * most one branch. Every click first dismisses the open popup.
	 */
	View.OnClickListener popupWindowButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (popupWindow.isShowing() && popupWindow != null) {
				popupWindow.dismiss();
			}

			// Each style branch stores its index in KuaiquConfig and then builds the tool from the
			// value read back, so the view and the stored setting agree.
			if (v.getId() == R.id.pen) {
				KuaiquConfig.setDrawToolStyle(CoverActivity.this, 0);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(
						CoverActivity.this,
						KuaiquConfig.getDrawToolStyle(CoverActivity.this)));

			} else if (v.getId() == R.id.line) {
				KuaiquConfig.setDrawToolStyle(CoverActivity.this, 1);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(
						CoverActivity.this,
						KuaiquConfig.getDrawToolStyle(CoverActivity.this)));

			} else if (v.getId() == R.id.arrow) {
				KuaiquConfig.setDrawToolStyle(CoverActivity.this, 2);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(
						CoverActivity.this,
						KuaiquConfig.getDrawToolStyle(CoverActivity.this)));

			} else if (v.getId() == R.id.oval) {
				KuaiquConfig.setDrawToolStyle(CoverActivity.this, 3);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(
						CoverActivity.this,
						KuaiquConfig.getDrawToolStyle(CoverActivity.this)));

			} else if (v.getId() == R.id.oval_fill) {
				KuaiquConfig.setDrawToolStyle(CoverActivity.this, 4);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(
						CoverActivity.this,
						KuaiquConfig.getDrawToolStyle(CoverActivity.this)));

			} else if (v.getId() == R.id.rect) {
				KuaiquConfig.setDrawToolStyle(CoverActivity.this, 5);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(
						CoverActivity.this,
						KuaiquConfig.getDrawToolStyle(CoverActivity.this)));

			} else if (v.getId() == R.id.rect_fill) {
				KuaiquConfig.setDrawToolStyle(CoverActivity.this, 6);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(
						CoverActivity.this,
						KuaiquConfig.getDrawToolStyle(CoverActivity.this)));
			}

			// Color buttons set the color on the view only. The label refresh below reads the
			// color from KuaiquConfig, not from this call.
			if (v.getId() == R.id.red_button) {
				coverPaintView.setDrawToolColor(Color.RED);
			} else if (v.getId() == R.id.green_button) {
				coverPaintView.setDrawToolColor(Color.GREEN);
			} else if (v.getId() == R.id.blue_button) {
				coverPaintView.setDrawToolColor(Color.BLUE);
			} else if (v.getId() == R.id.white_button) {
				coverPaintView.setDrawToolColor(Color.WHITE);
			} else if (v.getId() == R.id.yellow_button) {
				coverPaintView.setDrawToolColor(Color.YELLOW);
			} else if (v.getId() == R.id.black_button) {
				coverPaintView.setDrawToolColor(Color.BLACK);
			}
			// Refreshes both button labels after any popup click, whether a style or a color was
			// chosen.
			setSytleAndColor();
		}
	};
	/**
	 * Every progress change is pushed live to the view as alpha. current keeps the last progress
	 * so that onStopTrackingTouch can show it in a toast and apply it once more when the finger
	 * lifts.
	 */
	SeekBar.OnSeekBarChangeListener alphaListener = new SeekBar.OnSeekBarChangeListener() {
		int current = 0;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			current = progress;
			coverPaintView.setDrawToolAlpha(current);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Toast.makeText(getApplicationContext(), current + "",
					Toast.LENGTH_SHORT).show();
			coverPaintView.setDrawToolAlpha(current);
		}

	};

	/**
	 * Same pattern as alphaListener, applied to stroke width. Progress is passed unchanged as the
	 * width, so a bar at 12 gives a width of 12.
	 */
	SeekBar.OnSeekBarChangeListener pensizeListener = new SeekBar.OnSeekBarChangeListener() {
		int current = 0;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			current = progress;
			coverPaintView.setDrawToolStrokeWidth(current);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Toast.makeText(getApplicationContext(), current + "",
					Toast.LENGTH_SHORT).show();
			coverPaintView.setDrawToolStrokeWidth(current);
		}

	};

	/**
	 * Builds a new focusable popup around popupView, sized to its content, and centers it in the
	 * window of anchorView. The context parameter is not read. The new window replaces the
	 * popupWindow field, which is the one the button listener dismisses.
	 */
	public void showMenuPopupWindow(Context context, View popupView,
			View anchorView) {
		popupWindow = new PopupWindow(popupView,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning false lets every touch go on to the popup's normal handling.
				return false;

			}

		});

		popupWindow.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.xiangce_bg));
		popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
	}

	/**
	 * Inflates the style menu, routes its seven buttons to popupWindowButtonListener, and shows
	 * it.
	 */
	public void showPenStylePopupWindow(Context context, View anchorView) {
		View menuView = LayoutInflater.from(context).inflate(
				R.layout.cover_menu_popupwindow, null);
		Button btn_pen = (Button) menuView.findViewById(R.id.pen);
		Button btn_line = (Button) menuView.findViewById(R.id.line);
		Button btn_arrow = (Button) menuView.findViewById(R.id.arrow);
		Button btn_oval = (Button) menuView.findViewById(R.id.oval);
		Button btn_oval_fill = (Button) menuView.findViewById(R.id.oval_fill);
		Button btn_rect = (Button) menuView.findViewById(R.id.rect);
		Button btn_rect_fill = (Button) menuView.findViewById(R.id.rect_fill);

		btn_pen.setOnClickListener(popupWindowButtonListener);
		btn_line.setOnClickListener(popupWindowButtonListener);
		btn_arrow.setOnClickListener(popupWindowButtonListener);
		btn_oval.setOnClickListener(popupWindowButtonListener);
		btn_oval_fill.setOnClickListener(popupWindowButtonListener);
		btn_rect.setOnClickListener(popupWindowButtonListener);
		btn_rect_fill.setOnClickListener(popupWindowButtonListener);
		showMenuPopupWindow(context, menuView, anchorView);
	}

	/**
	 * Inflates the color menu. Its six colors are the same six that initColorMap names.
	 */
	public void showColorPopupWindow(Context context, View anchorView) {
		View colorView = LayoutInflater.from(context).inflate(
				R.layout.color_menu_popupwindow, null);
		Button btn_red = (Button) colorView.findViewById(R.id.red_button);
		Button btn_green = (Button) colorView.findViewById(R.id.green_button);
		Button btn_blue = (Button) colorView.findViewById(R.id.blue_button);
		Button btn_white = (Button) colorView.findViewById(R.id.white_button);
		Button btn_yellow = (Button) colorView.findViewById(R.id.yellow_button);
		Button btn_black = (Button) colorView.findViewById(R.id.black_button);

		btn_red.setOnClickListener(popupWindowButtonListener);
		btn_green.setOnClickListener(popupWindowButtonListener);
		btn_blue.setOnClickListener(popupWindowButtonListener);
		btn_white.setOnClickListener(popupWindowButtonListener);
		btn_yellow.setOnClickListener(popupWindowButtonListener);
		btn_black.setOnClickListener(popupWindowButtonListener);
		showMenuPopupWindow(context, colorView, anchorView);
	}

	/**
	 * Decodes the file at currentPathString and sets it as a scaled, centered background. With no
	 * path nothing is loaded, but the flag is still cleared, so no later focus change tries again.
	 */
	private void loadBitmapForView() {
		if (firstTimeTag) {
			if (currentPathString != null) {
				coverPaintView.setBackgroundBitmap(
						BitmapFactory.decodeFile(currentPathString),
						AbstractDrawView.SHOW_TYPE.SCALE,
						AbstractDrawView.POSITION.CENTER_CENTER);
			}
			firstTimeTag = false;
		}
	}

	/**
	 * Runs on every focus gain and loss, and passes the view's current size to it each time. The
	 * view's width and height are known only after layout, which is why the bitmap load waits for
	 * this callback instead of running in onCreate.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		coverPaintView.setViewWidthHeight(coverPaintView.getWidth(),
				coverPaintView.getHeight());
		loadBitmapForView();
	}

	/**
	 * Source picture path from the "path" extra, or null when the extra is absent. It is read by
	 * loadBitmapForView and supplies the extension for saved files.
	 */
	private String currentPathString;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.title_black(CoverActivity.this);
		setContentView(R.layout.cover_main_activity);
		coverPaintView = (CoverPaintDrawView) findViewById(R.id.cover_paint);
		mPenButton = (Button) findViewById(R.id.cover_style);
		mColorButton = (Button) findViewById(R.id.pen_color);
		mPensizeButton = (Button) findViewById(R.id.pensize);
		mAlphaButton = (Button) findViewById(R.id.alpha);
		mSureButton = (Button) findViewById(R.id.sure_cover);
		mSaveButton = (Button) findViewById(R.id.save_cover);
		mCancelButton = (Button) findViewById(R.id.cancel);
		mRebackButton = (Button) findViewById(R.id.reback_button);
		mFuyuanButton = (Button) findViewById(R.id.fuyuan_button);
		mClearButton = (Button) findViewById(R.id.clear_button);
		mPenSizeSeekBar = (SeekBar) findViewById(R.id.size_seekbar);
		mAlphaSeekBar = (SeekBar) findViewById(R.id.alpha_seekbar);
		// The listeners are attached before setProgress. Restoring the stored pen size and alpha
		// therefore also pushes them to the view whenever they differ from the bars' current
		// progress.
		mPenSizeSeekBar.setOnSeekBarChangeListener(pensizeListener);
		mAlphaSeekBar.setOnSeekBarChangeListener(alphaListener);
		mPenSizeSeekBar.setProgress(KuaiquConfig.getDrawToolPensize(this));
		mAlphaSeekBar.setProgress(KuaiquConfig.getDrawToolAlpha(this));
		mPenButton.setOnClickListener(mainListener);
		mColorButton.setOnClickListener(mainListener);
		mPensizeButton.setOnClickListener(mainListener);
		mAlphaButton.setOnClickListener(mainListener);
		mSureButton.setOnClickListener(mainListener);
		mSaveButton.setOnClickListener(mainListener);
		mCancelButton.setOnClickListener(mainListener);
		mRebackButton.setOnClickListener(mainListener);
		mFuyuanButton.setOnClickListener(mainListener);
		mClearButton.setOnClickListener(mainListener);

		Intent intent = getIntent();
		if (intent != null) {
			currentPathString = intent.getStringExtra("path");
		}

		L.l("=============current path:" + currentPathString);

		// The color map must be filled before setSytleAndColor looks up the name of the color.
		initColorMap();
		setSytleAndColor();
	}

	private void initColorMap() {
		colorMap.put(Color.RED, R.string.red_str);
		colorMap.put(Color.GREEN, R.string.green_str);
		colorMap.put(Color.BLUE, R.string.blue_str);
		colorMap.put(Color.WHITE, R.string.white_str);
		colorMap.put(Color.YELLOW, R.string.yellow_str);
		colorMap.put(Color.BLACK, R.string.black_str);
	}

	/**
	 * Reads the stored style and color. A style outside 0 to 6 leaves the pen label unchanged. The
	 * color name comes from colorMap, so the stored color is expected to be one of the six mapped
	 * colors.
	 */
	private void setSytleAndColor() {
		int penStyle = KuaiquConfig.getDrawToolStyle(this);
		if (penStyle > -1 && penStyle < styleNamesStrings.length) {
			String penStylestring = getResources().getString(
					styleNamesStrings[penStyle]);
			mPenButton.setText(penStylestring);
		}
		int penColor = KuaiquConfig.getDrawToolColor(this);
		String colorNameStrings = getResources().getString(
				colorMap.get(penColor));
		mColorButton.setText(colorNameStrings);
	}

	/**
	 * Dispatches the bottom bar. Style and color open popups anchored to their own buttons, pen
	 * size and alpha toggle their seek bars, sure saves and returns, save only saves, and cancel
	 * returns RESULT_CANCELED. reback_button and fuyuan_button call setRebackDraw with true and
	 * false, and clear_button calls clearDrawTool.
	 */
	View.OnClickListener mainListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.cover_style) {
				showPenStylePopupWindow(CoverActivity.this, mPenButton);

			} else if (v.getId() == R.id.pen_color) {
				showColorPopupWindow(CoverActivity.this, mColorButton);

			} else if (v.getId() == R.id.pensize) {
				// At most one seek bar is shown at a time. The other bar is hidden first, then
				// this bar flips between visible and invisible.
				if (mAlphaSeekBar.getVisibility() == View.VISIBLE) {
					mAlphaSeekBar.setVisibility(View.INVISIBLE);
				}
				if (mPenSizeSeekBar.getVisibility() == View.INVISIBLE) {
					mPenSizeSeekBar.setVisibility(View.VISIBLE);
				} else {
					mPenSizeSeekBar.setVisibility(View.INVISIBLE);
				}
			} else if (v.getId() == R.id.alpha) {
				if (mPenSizeSeekBar.getVisibility() == View.VISIBLE) {
					mPenSizeSeekBar.setVisibility(View.INVISIBLE);
				}
				if (mAlphaSeekBar.getVisibility() == View.INVISIBLE) {
					mAlphaSeekBar.setVisibility(View.VISIBLE);
				} else {
					mAlphaSeekBar.setVisibility(View.INVISIBLE);
				}
			} else if (v.getId() == R.id.sure_cover) {
				saveBitmap(save_back);
			} else if (v.getId() == R.id.save_cover) {
				saveBitmap(only_save);
			} else if (v.getId() == R.id.cancel) {
				backToFinishActivity();
			} else if (v.getId() == R.id.reback_button) {
				coverPaintView.setRebackDraw(true);
			} else if (v.getId() == R.id.fuyuan_button) {
				coverPaintView.setRebackDraw(false);
			} else if (v.getId() == R.id.clear_button) {
				coverPaintView.clearDrawTool();
			}
		}
	};

	private void backToFinishActivity() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * The path goes back inside a Bundle stored under "DATA" with the key "img_path", so the
	 * caller must read the bundle extra before it can reach the path.
	 */
	private void sureToFinishActivity(String path) {
		Intent intent = new Intent();
		Bundle data = new Bundle();
		data.putString("img_path", path);
		intent.putExtra("DATA", data);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * 保存前的操作，保存完成后的操作
	 */

	private int save_back = 0;
	/**
	 * save_back (0) and only_save (1) are the save modes carried in Message.arg1, while Begin,
	 * Success and Error are the message kinds in Message.what. Their values overlap, but they are
	 * compared in different fields.
	 */
	private int only_save = 1;
	private int Begin = 0;
	private int Success = 1;
	private int Error = 2;
	/**
	 * Created when Begin is handled and dismissed on Success or Error, so those two messages
	 * expect a Begin to have been handled first.
	 */
	private Dialog waitingProgresDialog;
	/**
	 * Built as a field initializer while the activity is created on the main thread, so it is
	 * bound to the main looper. Messages sent from the save thread can therefore touch dialogs and
	 * views here.
	 */
	private Handler mSaveHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The dialog text depends on arg1, with one message for save-and-return and another
			// for save only.
			if (msg.what == Begin) {
				waitingProgresDialog = WaitingProgressDialog
						.createWaitingProgressDialog(
								CoverActivity.this,
								(msg.arg1 == save_back ? "正在保存绘制内容.."
										: "正在保存，请稍等!"));
				waitingProgresDialog.show();

			} else if (msg.what == Success) {
				waitingProgresDialog.dismiss();
				// Save-and-return finishes the activity with the path taken from msg.obj. Save
				// only keeps the activity open and shows a toast.
				if (msg.arg1 == save_back) {
					sureToFinishActivity((String) msg.obj);
				} else {
					Toast.makeText(CoverActivity.this, "保存成功！", Toast.LENGTH_SHORT)
							.show();
				}

			} else if (msg.what == Error) {
				// Error messages carry no mode, so both modes end with the same failure toast and
				// the activity stays open.
				waitingProgresDialog.dismiss();
				Toast.makeText(CoverActivity.this, "保存失败！", Toast.LENGTH_SHORT)
						.show();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Renders and writes the full-size bitmap on a worker thread so the UI stays responsive. The
	 * result comes back only through mSaveHandler.
	 */
	private void saveBitmap(final int save_back_or_only_save) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Begin is sent before any work starts, so the dialog shows while the large bitmap
				// is redrawn.
				Message m0 = new Message();
				m0.what = Begin;
				m0.arg1 = save_back_or_only_save;
				mSaveHandler.sendMessage(m0);
				// The file name joins APP_TAG, the current date string, and the extension of
				// currentPathString.
				String imgFileName = getSaveFileName(currentPathString);

				// Writes into the watermark output folder for only_save and into the temp folder
				// for save_back. A true result leads to Success with the joined path, and false
				// leads to Error.
				if (coverPaintView
						.reDrawBigBitmap(
								(save_back_or_only_save == only_save ? AllConstanceData.OutWatermarkPicturePath
										: AllConstanceData.ImageTempPathE),
								imgFileName)) {
					Message m = new Message();
					// Repeats the same folder choice as the write above and joins it with
					// File.separator, giving folder, separator, then file name. It must match
					// where reDrawBigBitmap wrote the file.
					String path = (save_back_or_only_save == only_save ? AllConstanceData.OutWatermarkPicturePath
							: AllConstanceData.ImageTempPathE)
							+ File.separator + imgFileName;
					m.what = Success;
					m.arg1 = save_back_or_only_save;
					m.obj = path;
					mSaveHandler.sendMessage(m);
					// Only gallery saves are media-scanned and reload the cached image folders,
					// while temp files for save_back are not. Success is already sent at this
					// point, so the toast can appear while the scan runs.
					if (save_back_or_only_save == only_save) {
						// 通知系统图库刷新
						ImageUtil.fileScan(CoverActivity.this, path);
						GetImageFolderSingleInstance
								.Instance(CoverActivity.this).flashInit();
					}
				} else {
					Message m = new Message();
					m.what = Error;
					mSaveHandler.sendMessage(m);
				}

			}
		}).start();
	}

	/**
	 * Returns a bare file name, and callers join it to a folder themselves.
	 */
	public String getSaveFileName(String filePathString) {
		// The new name keeps the source extension, dot included. For example, "/x/clip.jpg" gives
		// APP_TAG + the date string + ".jpg". Without a path, or a file name without a dot, it
		// takes ".jpg".
		String extension = ".jpg";
		if (filePathString != null && filePathString.lastIndexOf(".") > filePathString.lastIndexOf(File.separator)) {
			extension = filePathString.substring(filePathString.lastIndexOf("."));
		}
		return AllConstanceData.APP_TAG + MyTimeUtils.getNowDateString() + extension;
	}
}
