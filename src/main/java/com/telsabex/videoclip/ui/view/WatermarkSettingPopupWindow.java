/*
 * Builds and drives a popup for editing a text watermark: its text, word, background and shadow
 * colours, alpha and font. init inflates the layout, wires the controls and returns a second
 * instance that wraps the inflated view, so callers show that returned window. The colour, font,
 * alpha, text and cancel controls first save their choice through MyConfig or
 * SharedPreferencesUtils. doWatermarkImg then reads the stored settings back to draw a fresh
 * Bitmap, which goes to the listener with a progress code. The listener sits in a static field, so
 * every instance shares it, including the returned popup.
 */
package com.telsabex.videoclip.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.activity.FontManagerActivity;
import com.telsabex.videoclip.adapter.MyAbstractAdapter;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.data.GetFontTTFSingleInstance;
import com.telsabex.videoclip.data.GetFontTTFSingleInstance.FontInfo;
import com.telsabex.videoclip.template.view.TemplateTextView;
import com.telsabex.videoclip.utils.DpiHelper;
import com.telsabex.videoclip.utils.ImageUtil;
import com.telsabex.videoclip.utils.MyConfig;
import com.telsabex.videoclip.utils.SharedPreferencesUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WatermarkSettingPopupWindow extends PopupWindow implements View.OnClickListener {
	
	/**
	 * Callback that receives each redrawn watermark. The int is the seek bar alpha,
	 * isNoClickProgress for colour and font changes, or the fixed codes 3 (confirm button) and 1
	 * (clearing the background or shadow).
	 */
	public interface MyPopupWindowListenerInterface {
		/**
		 * progress 为 isNoClickProgress(-1) 时，当前点击事件不是progress事件，是颜色设置事件
		 * @param progress
		 * @param bitmap
		 */
		void onClickPopupWindow(int progress, Bitmap bitmap);
	}

	/**
	 * Sentinel passed as progress when a redraw comes from a colour or font change rather than the
	 * seek bar. It is public and not final, so other code can reassign it.
	 */
	public static int isNoClickProgress = -1;
	/**
	 * Static, so a listener set on any instance also reaches the callbacks wired by another
	 * instance's initView.
	 */
	private static  MyPopupWindowListenerInterface mInterface;
	private Context mContext;
	private int mLayoutId;
	/**
	 * The window that actually shows contentView. It is created at the end of initView and
	 * returned by init, and its own mPopupWindow stays null.
	 */
	private WatermarkSettingPopupWindow mPopupWindow;
	private View contentView;
	
	private LinearLayout mMyTitleLayout;
	private LinearLayout mShadowLayout;
	private SeekBar mSeekBar;
	private EditText mEditViewInput;
	private Button mSureButton;
	private Button mSettingWordColorButton;
	private TextView			mSettingBackgroundColorButton;
	private TextView			mSettingShadowerColorButton;
	private ColorPickerView mColorPickerView;
	private TextView			mCancelBackgroundButton;
	private TextView			mCancelShadowButton;
	private ListView     mFontTypefaceListView;
	private FontTypeFaceAdapter  fontAdapter;
	
	/**
	 * Cached copy of the stored text. The colour and font callbacks redraw only when it is
	 * non-empty, and doWatermarkImg refreshes it from MyConfig.
	 */
	private String  mStringWatermarkInfo = "";
	/**
	 * Alpha as stored in MyConfig and shown on the seek bar; the 100 holds only until initView
	 * loads the saved value.
	 */
	private int mShuiyinAlpha = 100;
	/**
	 * Records which colour the last picker callback or cancel button changed. It starts at the
	 * word colour and is handed to doWatermarkImg on every redraw.
	 */
	private int colorTarget = AllConstanceData.SETTING_WORD_COLOR;
	
	/**
	 * Fonts shown in the list. Index 0 is the download entry, so list positions match adapter
	 * positions.
	 */
	private ArrayList<FontInfo> fontList = new ArrayList<FontInfo>();

	public WatermarkSettingPopupWindow(){
		 
	}
	
	/**
	 * The width, height and focusable arguments are not forwarded: the window is always
	 * wrap-content in both directions and focusable.
	 */
	public WatermarkSettingPopupWindow(View view, int width, int height,
			boolean focusable) {
		super(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
	}
	
	private boolean checkTTFexistInLocal(final FontInfo fontInfo) {
		return checkTTFexistInLocal(fontInfo.getFontAbsolutePath());
	}
	 
	/**
	 * A missing file reports length 0, so the length test alone rejects both missing and empty
	 * files.
	 */
	private boolean checkTTFexistInLocal(String absolutePath) {
		File fontFile = new File(absolutePath);
		if(fontFile.length() > 0 && fontFile.exists()) {
			return true;
		}
		return false;
	}
	/**
	 * Writes the shared static field. It may be called before or after init, because each callback
	 * reads the field when its event fires.
	 */
	public  void setMyPopupWindowListenerInterface(
			MyPopupWindowListenerInterface listener) {
		 WatermarkSettingPopupWindow.mInterface = listener;
	}
	
	/**
	 * Must run before anything is shown. It stores the context and layout, builds the views, and
	 * returns the popup created in initView rather than this.
	 */
	public WatermarkSettingPopupWindow init(Context context, int layoutId, int popUpWindowId) {
		mContext = context;
		mLayoutId = layoutId;
		initView();
		return mPopupWindow;
	}
	
	/**
	 * 剔除本地不存在的字体
	 */
	private ArrayList<FontInfo> checkLocalExist(ArrayList<FontInfo> list) {
		// Builds a new list in the original order and does not modify the list passed in; an empty
		// input gives an empty list.
		ArrayList<FontInfo> checkLocalTTFexistedList = new ArrayList<GetFontTTFSingleInstance.FontInfo>();
		for (int index = 0 ;index<list.size();index++) {
			if (checkTTFexistInLocal(list.get(index))) {
				checkLocalTTFexistedList.add(list.get(index));
			}
		}
		return checkLocalTTFexistedList;
	}

	private void initView() {
		/**
		 * 引用PopupWindow的layout文件
		 */
		contentView = LayoutInflater.from(mContext).inflate(mLayoutId, null);
		
		mColorPickerView = (ColorPickerView) contentView.findViewById(R.id.colorpicker);
		mEditViewInput = (EditText) contentView.findViewById(R.id.edtInput);
		mSureButton = (Button) contentView.findViewById(R.id.sure);
		mSeekBar = (SeekBar) contentView.findViewById(R.id.alpha_seekbar);
		mCancelBackgroundButton = (TextView)contentView.findViewById(R.id.cancel_background_button);
		mCancelShadowButton = (TextView)contentView.findViewById(R.id.cancel_shadow_button);
		mShadowLayout = (LinearLayout) contentView.findViewById(R.id.shadow_layout);
		mMyTitleLayout = (LinearLayout) contentView.findViewById(R.id.my_title_layout);
		mSettingWordColorButton = (Button)contentView.findViewById(R.id.setting_word_color);
		mSettingBackgroundColorButton = (TextView)contentView.findViewById(R.id.setting_background_color);
		mShadowLayout.setVisibility(View.VISIBLE);
		mMyTitleLayout.setWeightSum(1.f);
		
		mSettingShadowerColorButton = (TextView)contentView.findViewById(R.id.SETTING_SHADOW_COLOR);
		mFontTypefaceListView=(ListView)contentView.findViewById(R.id.word_typeface_listview);
		//列表第一项为下载字体入口
		FontInfo downloadEntry = GetFontTTFSingleInstance.instance().new FontInfo();
		downloadEntry.showName = mContext.getResources().getString(R.string.download_font);
		fontList = checkLocalExist(GetFontTTFSingleInstance.instance().getFontArrayList());
		fontList.add(0, downloadEntry);
		fontAdapter=new FontTypeFaceAdapter(mContext, fontList, R.layout.setting_font_list_item);
		mFontTypefaceListView.setAdapter(fontAdapter);
		
		mSureButton.setOnClickListener(this);
		mSettingWordColorButton.setOnClickListener(this);
		mSettingBackgroundColorButton.setOnClickListener(this);
		mCancelBackgroundButton.setOnClickListener(this);
		mCancelShadowButton.setOnClickListener(this);
		mSettingShadowerColorButton.setOnClickListener(this);
		// Loads the saved text and alpha so the form reopens with the last values. The text goes
		// into the edit box only when non-empty, with the cursor placed at its end.
		mStringWatermarkInfo = MyConfig.getDefaultWatermarkText(mContext);
		mShuiyinAlpha = MyConfig.getDefaultWatermarkAlpha(mContext);
		mSeekBar.setProgress(mShuiyinAlpha);
		if (!mStringWatermarkInfo.isEmpty()) {		
			mEditViewInput.setText(mStringWatermarkInfo);
			mEditViewInput.setSelection(mStringWatermarkInfo.length());		
		}
		
		mFontTypefaceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// Position 0 only opens the font manager and saves nothing; fontList is filled
				// only in initView.
				if (position==0) {
					//下载字体
					Intent intent=new Intent(mContext,FontManagerActivity.class);
					mContext.startActivity(intent);
					return;
				}
				//本地字体操作
				MyConfig.setDefautWaterFontTypeface(mContext, fontList.get(position).getFontAbsolutePath());
				if (!mStringWatermarkInfo.isEmpty()) {
					//更改了字体，所以重新绘制水印
					if (mInterface!=null) {
						mInterface.onClickPopupWindow(isNoClickProgress, doWatermarkImg(getWhoUsePickColorView()));
					}
				}
				fontAdapter.notifyDataSetChanged();
				mColorPickerView.invalidate();
			}
		});
		
		// Each callback saves its colour and sets the colour-background flag first. The redraw,
		// and the colorTarget update with it, run only when text exists and a listener is set.
		mColorPickerView.setOnClickListener(new ColorPickerView.MyOnClickListener() {
			
			@Override
			public void wordColorChange(int newColor) {
				MyConfig.setDefaultWatermarkColor(mContext, newColor);
				MyConfig.setDefaultIsColorBackground(mContext, true);
				if (!mStringWatermarkInfo.isEmpty()) {		
					if (mInterface!=null) {
						setWhoUsePickColorView(AllConstanceData.SETTING_WORD_COLOR);
						mInterface.onClickPopupWindow(isNoClickProgress,  doWatermarkImg(getWhoUsePickColorView()));
					}
				}		
			}

			@Override
			public void backgroundColorChange(int newColor) {
				MyConfig.setDefaultWatermarkBackgroundColor(mContext, newColor);
				MyConfig.setDefaultIsColorBackground(mContext, true);
				if (!mStringWatermarkInfo.isEmpty()) {		
					if (mInterface!=null) {
						setWhoUsePickColorView(AllConstanceData.SETTING_BACKGROUND_COLOR);
						mInterface.onClickPopupWindow(isNoClickProgress, doWatermarkImg(getWhoUsePickColorView()));
					}
				}
			}

			@Override
			public void shadowerColorChange(int newColor) {
				
				// Picking a shadow colour also turns the shadow preference back on, undoing the
				// cancel-shadow button.
				SharedPreferencesUtils.setParam(mContext, "pref_show_shadow", true);
				MyConfig.setDefaultWatermarkShadowColor(mContext, newColor);
				MyConfig.setDefaultIsColorBackground(mContext, true);
				if (!mStringWatermarkInfo.isEmpty()) {		
					if (mInterface!=null) {
						setWhoUsePickColorView(AllConstanceData.SETTING_SHADOW_COLOR);
						mInterface.onClickPopupWindow(isNoClickProgress,  doWatermarkImg(getWhoUsePickColorView()));
					}
				}
			}
		});
 
		
		mSeekBar.setOnSeekBarChangeListener(alphaSeekBarListener);
		// Built from the same contentView, so the listeners wired above, which belong to this
		// instance, serve the returned window.
		mPopupWindow = new WatermarkSettingPopupWindow(contentView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setTouchable(true);
		
		mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.popupwindow_bg_shape));
		return;
	}
	
	private void setWhoUsePickColorView(int whoUse) {
		colorTarget = whoUse;
	}
	
	private int getWhoUsePickColorView() {
		return colorTarget;
	}
	
	/**
	 * 按当前配置绘制水印Bitmap
	 * @return Bitmap
	 */
	private Bitmap doWatermarkImg(int colorTarget) {
		mStringWatermarkInfo = MyConfig.getDefaultWatermarkText(mContext);
		mShuiyinAlpha = MyConfig.getDefaultWatermarkAlpha(mContext);
		
		Bitmap watermarkBitmap = ImageUtil.createBitmapFromBitmap(
				MyConfig.getDefaultWatermarkColor(mContext), 
				MyConfig.getDefaultWatermarkBackgroundColor(mContext), 
				new float[]{5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(mContext)},
				mStringWatermarkInfo,
				mShuiyinAlpha, 
				MyConfig.getDefaultTypeface(mContext), 
				null,
				DpiHelper.getDpi(mContext));
		return watermarkBitmap;
	}
	
	/* SeekBar拖拽  */
	SeekBar.OnSeekBarChangeListener alphaSeekBarListener = new SeekBarChangeListener();
		  
    /**
     * current mirrors the seek bar while it is dragged. The value is saved and a redraw sent only
     * on release, so a drag does not redraw at every step.
     */
    class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener{   
    	int current;
 		@Override
 		public void onProgressChanged(SeekBar seekBar, int progress,
 				boolean fromUser) {
 			current = progress;
 		}

 		@Override
 		public void onStartTrackingTouch(SeekBar seekBar) {
 			current = seekBar.getProgress();
 		}

 		/**
 		 * 保存 seekbar 的当前进度值作为水印透明度
 		 */
 		@Override
 		public void onStopTrackingTouch(SeekBar seekBar) {
 			// The alpha is saved even without a listener. The redraw runs only for word watermarks
 			// and passes current as progress: releasing at 60 saves 60 and sends
 			// onClickPopupWindow(60, bitmap).
 			MyConfig.setDefaultWatermarkAlpha(mContext, current);
			if (mInterface!=null) {
	 			//文字水印时才重新绘制
				if (MyConfig.getDefaultWatermarkWatermarkType(mContext) == MyConfig.WATERMARK_TYPE_WORD) {
	 				mInterface.onClickPopupWindow(current, doWatermarkImg(getWhoUsePickColorView()));
	 			}
				mColorPickerView.invalidate();
			}
 		}  
    }   

	@Override
	public void onClick(View v) {
		/* 点击确定按钮--实现键盘回收 */
		if (v.getId() == R.id.sure) {
			// Empty input shows a toast and leaves the stored text unchanged. Otherwise the text
			// is saved before doWatermarkImg, which reads it back from MyConfig, and then the
			// keyboard is hidden.
			String input = mEditViewInput.getText().toString();
			if (!input.isEmpty())
			{
				mStringWatermarkInfo = input;
				//存放内存字符串文字供水印使用
				MyConfig.setDefaultWatermarkTex(mContext, mStringWatermarkInfo);
				if (mInterface!=null) {
					mInterface.onClickPopupWindow(3, doWatermarkImg(getWhoUsePickColorView()));
				}
				InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}else {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.please_input_word), Toast.LENGTH_SHORT).show();
			}
			
		} else if (v.getId() == R.id.setting_word_color) {
			// Tab switch: the chosen tab gets the dark background and orange text, and the other
			// two turn grey and white. Only the word tab shows the font list, and each tab shows
			// only its own cancel button. This changes only the picker's target; colorTarget
			// changes when a colour is picked.
			mSettingBackgroundColorButton.setBackgroundColor(Color.parseColor("#767373"));
			mSettingBackgroundColorButton.setTextColor(Color.parseColor("#ffffff"));
			mSettingShadowerColorButton.setBackgroundColor(Color.parseColor("#767373"));
			mSettingShadowerColorButton.setTextColor(Color.parseColor("#ffffff"));
			mSettingWordColorButton.setBackgroundColor(Color.parseColor("#403a39"));
			mSettingWordColorButton.setTextColor(Color.parseColor("#fe7c09"));
			mCancelBackgroundButton.setVisibility(View.INVISIBLE);
			mCancelShadowButton.setVisibility(View.INVISIBLE);
			mFontTypefaceListView.setVisibility(View.VISIBLE);
			mColorPickerView.setWhoUsePickerColorViewFlag(AllConstanceData.SETTING_WORD_COLOR);
			mColorPickerView.invalidate();
		} else if (v.getId() == R.id.setting_background_color) {
			mSettingWordColorButton.setBackgroundColor(Color.parseColor("#767373"));
			mSettingWordColorButton.setTextColor(Color.parseColor("#ffffff"));
			mSettingShadowerColorButton.setBackgroundColor(Color.parseColor("#767373"));
			mSettingShadowerColorButton.setTextColor(Color.parseColor("#ffffff"));
			mSettingBackgroundColorButton.setBackgroundColor(Color.parseColor("#403a39"));
			mSettingBackgroundColorButton.setTextColor(Color.parseColor("#fe7c09"));
			mColorPickerView.setWhoUsePickerColorViewFlag(AllConstanceData.SETTING_BACKGROUND_COLOR);
			mCancelBackgroundButton.setVisibility(View.VISIBLE);
			mCancelShadowButton.setVisibility(View.INVISIBLE);
			mFontTypefaceListView.setVisibility(View.INVISIBLE);
			mColorPickerView.invalidate();
		} else if (v.getId() == R.id.cancel_background_button) {
			// Colour 0 is fully transparent, which clears the background. Unlike the picker
			// callbacks, this redraw runs even when the text is empty, and it passes code 1.
			MyConfig.setDefaultWatermarkBackgroundColor(mContext, 0);
			if (mInterface!=null) {
				setWhoUsePickColorView(AllConstanceData.SETTING_BACKGROUND_COLOR);
				mInterface.onClickPopupWindow(1, doWatermarkImg(getWhoUsePickColorView()));
			}
			mColorPickerView.invalidate();
		} else if (v.getId() == R.id.cancel_shadow_button){
			//取消阴影
			SharedPreferencesUtils.setParam(mContext, "pref_show_shadow", false);
			if (mInterface!=null) {
				setWhoUsePickColorView(AllConstanceData.SETTING_SHADOW_COLOR);
				mInterface.onClickPopupWindow(1, doWatermarkImg(getWhoUsePickColorView()));
			}
			mColorPickerView.invalidate();		
		 } else if (v.getId() == R.id.SETTING_SHADOW_COLOR) {
			mSettingWordColorButton.setBackgroundColor(Color.parseColor("#767373"));
			mSettingWordColorButton.setTextColor(Color.parseColor("#ffffff"));
			mSettingBackgroundColorButton.setBackgroundColor(Color.parseColor("#767373"));
			mSettingBackgroundColorButton.setTextColor(Color.parseColor("#ffffff"));
			mSettingShadowerColorButton.setBackgroundColor(Color.parseColor("#403a39"));
			mSettingShadowerColorButton.setTextColor(Color.parseColor("#fe7c09"));
			mColorPickerView.setWhoUsePickerColorViewFlag(AllConstanceData.SETTING_SHADOW_COLOR);
			mCancelBackgroundButton.setVisibility(View.INVISIBLE);
			mFontTypefaceListView.setVisibility(View.INVISIBLE);
			mCancelShadowButton.setVisibility(View.VISIBLE);
			mColorPickerView.invalidate();
		 }
	}
	
	/**
	 * Binds one row per FontInfo; row 0, the download entry, only gets the plain dark background
	 * and its label.
	 */
	class FontTypeFaceAdapter extends MyAbstractAdapter<FontInfo>{
		Context mContext;
		
		public FontTypeFaceAdapter(Context context,List<FontInfo> mDatas, int itemLayoutId) {
			super(context, mDatas, itemLayoutId);
			this.mContext=context;
		}

		@Override
		public void convert(final ViewHolder viewHolder, final FontInfo item,int position) {
			
			TemplateTextView fontNameView = viewHolder.getView(R.id.font_name);
			
			if (position!=0) {
				// Highlights the row whose path matches the saved default font, ignoring case. The
				// preview typeface is loaded from the file only if that file still exists;
				// otherwise the default typeface is used.
				if (item.getFontAbsolutePath().equalsIgnoreCase(MyConfig.getDefautlFontPath(mContext))) {
					viewHolder.getConvertView().setBackgroundColor(Color.parseColor("#fe7c09"));
				}else {
					viewHolder.getConvertView().setBackgroundColor(Color.argb(255, 64, 56, 55));
				}
				if (checkTTFexistInLocal(item)) {
					fontNameView.setMyTypeface(item.getFontAbsolutePath());
				}else {
					fontNameView.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
				}
				
			}else {
				viewHolder.getConvertView().setBackgroundColor(Color.argb(255, 64, 56, 55));
			}
			fontNameView.setText(item.showName);	

		}
	}    
}
