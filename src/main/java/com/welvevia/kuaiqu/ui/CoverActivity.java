/*
 * An activity for drawing over an image and saving the result. The image path comes from the
 * "path" intent extra. onCreate wires the toolbar buttons to mainListener, seeds the two seek bars
 * from KuaiquConfig, and sets the tool and color labels. onWindowFocusChanged passes the laid-out
 * view size to the drawing view and loads the background bitmap once. The style and color popups
 * share popupWindowButtonListener, which changes the drawing tool or its color and then refreshes
 * the labels. saveBitmap draws the result on a worker thread and reports Begin, then Success or
 * Error, to the handler. The handler shows and dismisses a waiting dialog, then either returns the
 * saved path to the caller or shows a toast.
 */
package com.welvevia.kuaiqu.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Toast;

import com.telsabex.videoclip.utils.MyCatchException;
import com.welvevia.kuaiqu.R;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.data.GetImageFolderSingleInstance;
import com.telsabex.videoclip.utils.ImageUtil;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.telsabex.videoclip.utils.L;
import com.telsabex.videoclip.utils.MyTimeUtils;
import com.welvevia.kuaiqu.view.AbstractDrawView;
import com.welvevia.kuaiqu.view.CoverPaintDrawView;
import com.welvevia.kuaiqu.view.WaitingProgressDialog;
import com.welvevia.kuaiqu.view.drawtool.DrawToolFactory;

import java.io.File;
import java.util.HashMap;

/**
 * onCreate installs this activity as the default uncaught-exception handler, which is why it
 * extends MyCatchException.
 */
public class CoverActivity extends MyCatchException{
	
	private Button mPenButton;
	private Button mColorButton;
	private Button mPensizeButton;
	private Button mAlphaButton;
	private Button mUndoButton;
	private Button mRedoButton;
	private Button mClearButton;
	private Button mSureButton;
	private Button mSaveButton;
	private Button mCancelButton;

	private SeekBar mPenSizeSeekBar;
	private SeekBar mAlphaSeekBar;

	/**
	 * Focus can change many times, but loadBitmapForView only decodes the background while this is
	 * true and then clears it, so the image is loaded once.
	 */
	private boolean firstTimeTag=true;
	private PopupWindow popupWindow;
	
	// 当前的图片路径
	private String  currentPathString;
	private CoverPaintDrawView coverPaintView;

	/**
	 * setStyleAndColor uses the stored style number as an index into this array, so 0 gives the
	 * pen label and 6 gives the filled-rectangle label. A stored value outside 0..6 leaves the
	 * button text unchanged.
	 */
	private int[] styleNamesStrings = { R.string.pen, R.string.line,
			R.string.arrow, R.string.oval, R.string.oval_fill, R.string.rect,
			R.string.rect_fill };
	/**
	 * Maps a color int to the string resource for its label. initColorMap fills it.
	 */
	private HashMap<Integer, Integer> colorMap = new HashMap<Integer, Integer>();

	/**
	 * Both popups use this listener. Style ids and color ids are checked in two separate chains,
	 * so a click matches at most one branch. Either way, the labels are refreshed at the end.
	 */
	View.OnClickListener popupWindowButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// popupWindow always holds the most recently created popup, which is the one that
			// delivered this click, so it is closed before the choice is applied.
			if (popupWindow.isShowing() && popupWindow != null) {
				popupWindow.dismiss();
			}
			if (v.getId() == R.id.pen) {
				// The style is saved first and then read back to build the tool, so the view's
				// tool and the saved preference hold the same value.
				KuaiquConfig.setDrawToolStyle(CoverActivity.this, DrawToolFactory.PEN_STYLE);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(
						CoverActivity.this,
						KuaiquConfig.getDrawToolStyle(CoverActivity.this)));
			} else if (v.getId() == R.id.line) {
				KuaiquConfig.setDrawToolStyle(CoverActivity.this, DrawToolFactory.LINE_STYLE);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(
						CoverActivity.this,
						KuaiquConfig.getDrawToolStyle(CoverActivity.this)));
			} else if (v.getId() == R.id.arrow) {
				KuaiquConfig.setDrawToolStyle(CoverActivity.this, DrawToolFactory.ARROW_STYLE);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(
						CoverActivity.this,
						KuaiquConfig.getDrawToolStyle(CoverActivity.this)));
			} else if (v.getId() == R.id.oval) {
				KuaiquConfig.setDrawToolStyle(CoverActivity.this, DrawToolFactory.OVAL_STYLE);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(
						CoverActivity.this,
						KuaiquConfig.getDrawToolStyle(CoverActivity.this)));
			} else if (v.getId() == R.id.oval_fill) {
				KuaiquConfig.setDrawToolStyle(CoverActivity.this, DrawToolFactory.OVAL_FILL_STYLE);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(
						CoverActivity.this,
						KuaiquConfig.getDrawToolStyle(CoverActivity.this)));
			} else if (v.getId() == R.id.rect) {
				KuaiquConfig.setDrawToolStyle(CoverActivity.this, DrawToolFactory.RECT_STYLE);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(
						CoverActivity.this,
						KuaiquConfig.getDrawToolStyle(CoverActivity.this)));
			} else if (v.getId() == R.id.rect_fill) {
				KuaiquConfig.setDrawToolStyle(CoverActivity.this, DrawToolFactory.RECT_FILL_STYLE);
				coverPaintView.setDrawTool(DrawToolFactory.createDrawTool(
						CoverActivity.this,
						KuaiquConfig.getDrawToolStyle(CoverActivity.this)));
			}

			if (v.getId() == R.id.red_button) {
				// Each color set here must also be a key in colorMap, because setStyleAndColor
				// looks its label up by the stored color.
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
			setStyleAndColor();
		}

	};

	/**
	 * current keeps the last reported progress. Each change goes straight to the view as the
	 * alpha. On release, the value is shown in a toast and applied once more.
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
	 * Works like alphaListener, but the progress value becomes the tool's stroke width.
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
	 * Dispatches every toolbar button by its view id.
	 */
	View.OnClickListener mainListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.cover_style) {
				showPenStylePopupWindow(CoverActivity.this, mPenButton);
			} else if (v.getId() == R.id.pen_color) {
				showColorPopupWindow(CoverActivity.this, mColorButton);
			} else if (v.getId() == R.id.pensize) {
				// Only one of the pen-size and alpha bars is visible at a time. Opening one hides
				// the other, and a second press on the same button hides it again.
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
				// save_back writes to the temporary image path and returns the file to the caller
				// when the save succeeds. only_save writes to the gallery path and keeps the
				// activity open.
				saveBitmap(save_back);

			} else if (v.getId() == R.id.save_cover) {
				saveBitmap(only_save);
			} else if (v.getId() == R.id.cancel) {
				backToFinishActivity();
			} else if (v.getId() == R.id.reback_button) {
				// The undo button passes true and the redo button passes false.
				coverPaintView.setRebackDraw(true);
			} else if (v.getId() == R.id.fuyuan_button) {
				coverPaintView.setRebackDraw(false);
			} else if (v.getId() == R.id.clear_button) {
				coverPaintView.clearDrawTool();
			}
		}
	};

	/**
	 * save_back and only_save travel in msg.arg1, while Begin, Success and Error travel in
	 * msg.what.
	 */
	private int save_back = 0;
	private int only_save = 1;
	private int Begin = 0;
	private int Success = 1;
	private int Error = 2;
	private Dialog waitingProgressDialog;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == Begin) {
				waitingProgressDialog = WaitingProgressDialog
						.createWaitingProgressDialog(CoverActivity.this,
								msg.arg1 == save_back ? "正在保存绘制内容.."
										: "正在保存，请稍等!");
				waitingProgressDialog.show();
			} else if (msg.what == Success) {
				waitingProgressDialog.dismiss();
				if (msg.arg1 == save_back) {
					// For save_back, msg.obj carries the full path of the written file, which is
					// handed back to the caller.
					sureToFinishActivity((String) msg.obj);
				} else {
					Toast.makeText(CoverActivity.this, "保存成功！",
							Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == Error) {
				waitingProgressDialog.dismiss();
				Toast.makeText(CoverActivity.this, "保存失败！", Toast.LENGTH_SHORT)
						.show();
			}
			super.handleMessage(msg);
		}

	};
	
	/**
	 * The view's width and height are only known after layout, which is why they are read here
	 * rather than in onCreate. They are resent on every focus change, but loadBitmapForView acts
	 * only the first time.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// 设置当前view的宽高
		coverPaintView.setViewWidthHeight(coverPaintView.getWidth(),
				coverPaintView.getHeight());

		loadBitmapForView();
	}

	public void showMenuPopupWindow(Context context, View pwView, View parent) {
		// The popup is created focusable and given a background drawable, so a tap outside it or
		// the back key dismisses it. The touch interceptor returns false, so touches inside still
		// reach the buttons.
		popupWindow = new PopupWindow(pwView, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
		popupWindow.setBackgroundDrawable(this.getResources().getDrawable(
				R.drawable.xiangce_bg));
		// The popup is centered in the window. parent supplies only the window token, not an
		// anchor position.
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}

	/**
	 * Inflates the seven drawing-style buttons and routes each one to popupWindowButtonListener.
	 */
	public void showPenStylePopupWindow(Context context, View parent) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.cover_menu_popupwindow, null);
		// 菜单项
		Button pen_button = (Button) view.findViewById(R.id.pen);
		Button line_button = (Button) view.findViewById(R.id.line);
		Button arrow_button = (Button) view.findViewById(R.id.arrow);
		Button oval_button = (Button) view.findViewById(R.id.oval);
		Button oval_fill_button = (Button) view.findViewById(R.id.oval_fill);
		Button rect_button = (Button) view.findViewById(R.id.rect);
		Button rect_fill_button = (Button) view.findViewById(R.id.rect_fill);

		pen_button.setOnClickListener(popupWindowButtonListener);
		line_button.setOnClickListener(popupWindowButtonListener);
		arrow_button.setOnClickListener(popupWindowButtonListener);
		oval_button.setOnClickListener(popupWindowButtonListener);
		oval_fill_button.setOnClickListener(popupWindowButtonListener);
		rect_button.setOnClickListener(popupWindowButtonListener);
		rect_fill_button.setOnClickListener(popupWindowButtonListener);

		showMenuPopupWindow(context, view, parent);
	}

	/**
	 * Inflates the six color buttons. Each one must have a matching entry in colorMap.
	 */
	public void showColorPopupWindow(Context context, View parent) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.color_menu_popupwindow, null);

		// 菜单项
		Button red_button = (Button) view.findViewById(R.id.red_button);
		Button green_button = (Button) view.findViewById(R.id.green_button);
		Button blue_button = (Button) view.findViewById(R.id.blue_button);
		Button white_button = (Button) view.findViewById(R.id.white_button);
		Button yellow_button = (Button) view.findViewById(R.id.yellow_button);
		Button black_button = (Button) view.findViewById(R.id.black_button);

		red_button.setOnClickListener(popupWindowButtonListener);
		green_button.setOnClickListener(popupWindowButtonListener);
		blue_button.setOnClickListener(popupWindowButtonListener);
		white_button.setOnClickListener(popupWindowButtonListener);
		yellow_button.setOnClickListener(popupWindowButtonListener);
		black_button.setOnClickListener(popupWindowButtonListener);

		showMenuPopupWindow(context, view, parent);
	}

	private void loadBitmapForView() {

		// 只在第一次获得焦点时加载图片
		if (firstTimeTag) {
			// With no path, the view gets no background. The flag is still cleared, so no later
			// focus change retries the load.
			if (currentPathString != null)
				coverPaintView.setBackgroundBitmap(
						BitmapFactory.decodeFile(currentPathString),
						AbstractDrawView.SHOW_TYPE.SCALE, AbstractDrawView.POSITION.CENTER_CENTER);
			
			firstTimeTag=false;
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every uncaught exception in the process is routed to this activity's handler from this
		// point on.
		Thread.setDefaultUncaughtExceptionHandler(this);
		
		setContentView(R.layout.cover_main_activity);

		coverPaintView = (CoverPaintDrawView) findViewById(R.id.cover_paint);

		mPenButton = (Button) findViewById(R.id.cover_style);
		mColorButton = (Button) findViewById(R.id.pen_color);
		mPensizeButton = (Button) findViewById(R.id.pensize);
		mAlphaButton = (Button) findViewById(R.id.alpha);
		mSureButton = (Button) findViewById(R.id.sure_cover);
		mSaveButton = (Button) findViewById(R.id.save_cover);
		mCancelButton = (Button) findViewById(R.id.cancel);
		mUndoButton = (Button) findViewById(R.id.reback_button);
		mRedoButton = (Button) findViewById(R.id.fuyuan_button);
		mClearButton = (Button) findViewById(R.id.clear_button);

		mPenSizeSeekBar = (SeekBar) findViewById(R.id.size_seekbar);
		mAlphaSeekBar = (SeekBar) findViewById(R.id.alpha_seekbar);

		mPenSizeSeekBar.setOnSeekBarChangeListener(pensizeListener);
		mAlphaSeekBar.setOnSeekBarChangeListener(alphaListener);

		// The listeners are attached before setProgress. A stored value that differs from the
		// bar's current progress therefore reaches the view through onProgressChanged.
		mPenSizeSeekBar.setProgress(KuaiquConfig
				.getDrawToolPensize(CoverActivity.this));
		mAlphaSeekBar.setProgress(KuaiquConfig
				.getDrawToolAlpha(CoverActivity.this));

		mPenButton.setOnClickListener(mainListener);
		mColorButton.setOnClickListener(mainListener);
		mPensizeButton.setOnClickListener(mainListener);
		mAlphaButton.setOnClickListener(mainListener);
		mSureButton.setOnClickListener(mainListener);
		mSaveButton.setOnClickListener(mainListener);
		mCancelButton.setOnClickListener(mainListener);
		mUndoButton.setOnClickListener(mainListener);
		mRedoButton.setOnClickListener(mainListener);
		mClearButton.setOnClickListener(mainListener);

		Intent intent = getIntent();
		// currentPathString stays null when there is no intent or no "path" extra. Both the
		// background load and getSaveFileName handle that case.
		if (intent != null)
			currentPathString = intent.getStringExtra("path");

		L.l("=============current path:" + currentPathString);
		// colorMap must be filled before setStyleAndColor reads labels from it.
		initColorMap();
		setStyleAndColor();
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
	 * The style label is taken from the array by index. The color label is taken from colorMap,
	 * using the color stored in KuaiquConfig as the key.
	 */
	private void setStyleAndColor() {
		int style = KuaiquConfig.getDrawToolStyle(CoverActivity.this);
		if (style > -1 && style < styleNamesStrings.length) {
			String s = getResources().getString(styleNamesStrings[style]);
			mPenButton.setText(s);
		}

		int color = KuaiquConfig.getDrawToolColor(CoverActivity.this);
		String s = getResources().getString(colorMap.get(color));
		mColorButton.setText(s);
	}

	/**
	 * Cancel finishes the activity with RESULT_CANCELED and no data.
	 */
	private void backToFinishActivity() {
		setResult(RESULT_CANCELED);
		CoverActivity.this.finish();
	}

	/**
	 * The caller receives the path in a Bundle under "DATA", with the key "img_path".
	 */
	private void sureToFinishActivity(String path) {
		Intent intent = new Intent();
		Bundle b
		 = new Bundle();
		b.putString("img_path", path);
		intent.putExtra("DATA", b);
		setResult(RESULT_OK, intent);
		CoverActivity.this.finish();
	}

	/**
	 * The drawing is written on a new thread so the UI stays responsive. The file name is computed
	 * once, and the same saveType test picks both the target directory and the reported path, so
	 * the path sent in Success names the file that was written.
	 */
	private void saveBitmap(final int saveType) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = Begin;
				message.arg1 = saveType;
				handler.sendMessage(message);

				// The file name takes the source path's extension.
				String name = getSaveFileName(currentPathString);

				boolean isSave = coverPaintView
						.reDrawBigBitmap(
								saveType == only_save ? AllConstanceData.SavePath
										: AllConstanceData.ImageTempPath, name);
				if (isSave) {
					// 通知成功
					Message message2 = new Message();
					String savedPath = (saveType == only_save ? AllConstanceData.SavePath
							: AllConstanceData.ImageTempPath)
							+ File.separator + name;
					message2.what = Success;
					message2.arg1 = saveType;
					message2.obj = savedPath;
					handler.sendMessage(message2);

					if (saveType == only_save) {
						// Only gallery saves trigger a media scan and a refresh of the
						// image-folder cache. Both run after Success has been posted, so the
						// success toast may appear before the scan finishes.
						ImageUtil.fileScan(CoverActivity.this, savedPath);
						GetImageFolderSingleInstance.Instance(
								CoverActivity.this).flashInit();
					}

				} else {

					Message message2 = new Message();
					message2.what = Error;
					handler.sendMessage(message2);
				}

			}
		}).start();

	}
	
	/**
	 * Builds APP_TAG + current date string + the extension of the source path. For example,
	 * "/x/photo.jpg" gives APP_TAG, then the date, then ".jpg". No path, or one without a dot,
	 * gives ".png".
	 */
	public String getSaveFileName(String realPathName) {

		// The extension keeps its leading dot, from the last "." in the path to the end.
		String extension = realPathName == null || realPathName.lastIndexOf(".") < 0 ? ".png" : realPathName
				.substring(realPathName.lastIndexOf("."));

		String fileName = AllConstanceData.APP_TAG
				+ MyTimeUtils.getNowDateString() + extension;
		return fileName;

	}
}
