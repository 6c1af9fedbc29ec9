/*
 * A dialog for editing a text watermark: its text, its word, background and shadow colours, its
 * alpha and its font. Each change is saved to MyConfig or SharedPreferences first. doWatermarkImg
 * then rebuilds a bitmap from the saved settings and hands it to the static
 * MyPopupWindowListenerInterface. init must run before any handler, because it looks up the views,
 * builds the font list and attaches the listeners. The seek bar listener is attached last.
 */
package com.telsabex.videoclip.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.activity.FontManagerActivity;
import com.telsabex.videoclip.activity.WordInputActivity;
import com.telsabex.videoclip.adapter.MyAbstractAdapter;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.data.GetFontTTFSingleInstance;
import com.telsabex.videoclip.data.GetFontTTFSingleInstance.FontInfo;
import com.telsabex.videoclip.data.MTTTFUtils;
import com.telsabex.videoclip.template.view.TemplateTextView;
import com.telsabex.videoclip.utils.DpiHelper;
import com.telsabex.videoclip.utils.ImageUtil;
import com.telsabex.videoclip.utils.L;
import com.telsabex.videoclip.utils.MyConfig;
import com.telsabex.videoclip.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class WatermarkSettingFragment extends BaseDialogFragment implements
		View.OnClickListener, WordInputActivity.LongWordInterface {
	/**
	 * This field is static, so the listener last set by any instance is the one every instance
	 * notifies. While it is null, edits are still saved, but no bitmap is built or delivered.
	 */
	private static MyPopupWindowListenerInterface mInterface;
	private ColorPickerView mColorPickerView;
	private LinearLayout mMyTitleLayout;

	private int mLayoutId;
	private Context mContext;
	private EditText mEditViewInput;
	private Button mSureButton;
	private TextView mCancelBackgroundButton;
	private TextView mCancelShadowButton;
	private TextView mSettingBackgroundColorButton;
	private Button mSettingWordColorButton;
	private TextView mSettingShadowerColorButton;
	/**
	 * This holds the saved watermark text, not the live edit box contents. doWatermarkImg reloads
	 * it from MyConfig, and the colour and font handlers only re-render when it is non-empty.
	 */
	private String mStringWatermarkInfo = "";
	private Button mBiggerButton;
	private SeekBar mSeekBar;
	private int mShuiyinAlpha = 100;
	private ListView mFontTypefaceListView;
	private FontTypeFaceAdapter fontAdapter;
	private View contentView;
	/**
	 * This is passed as loadId for every re-render that does not come from the alpha bar. Only
	 * onStopTrackingTouch passes a real alpha value there.
	 */
	public static int isNoClickProgress = -1;
	private LinearLayout mShadowLayout;
	/**
	 * This records which colour the last picker or cancel action changed. init starts it on the
	 * word colour.
	 */
	private int colorTarget = AllConstanceData.SETTING_WORD_COLOR;
	private ArrayList<FontInfo> fontList = new ArrayList<FontInfo>();

	/**
	 * The chosen alpha is saved and rendered only when the drag ends, not on every progress step.
	 * The intermediate values are only tracked in current.
	 */
	SeekBar.OnSeekBarChangeListener alphaSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
		// The listener is attached after init calls setProgress, so a touch starts from the bar's
		// own progress.
		int current = 0;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			current = progress;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			current = seekBar.getProgress();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The alpha is saved before the bitmap is built, because doWatermarkImg reads the
			// alpha back from MyConfig. If the order were swapped, the old alpha would be drawn.
			MyConfig.setDefaultWatermarkAlpha(mContext, current);
			if (mInterface != null) {
				// A re-render happens only when the saved watermark type is text. For other types
				// the alpha is still saved, and the picker is still redrawn while a listener
				// exists.
				if (MyConfig.getDefaultWatermarkWatermarkType(mContext) == MyConfig.WATERMARK_TYPE_WORD) {
					mInterface.onClickPopupWindow(current,
							doWatermarkImg(getWhoUsePickColorView()));
				}
				mColorPickerView.invalidate();
			}

		}

	};

	/**
	 * This receives the text returned from the enlarged input screen opened by the bigger button.
	 * An empty result leaves the edit box unchanged.
	 */
	@Override
	public void onFinish(String result) {

		L.l("=====come====back===");
		if (!result.isEmpty()) {
			mEditViewInput.setText(result);
			L.l("=======edit=====");
		}

	}

	@Override
	public void onClick(View v) {
		// The text is committed only if it is non-empty; empty input shows a toast and keeps the
		// dialog open. Saving the text through MyConfig must come before doWatermarkImg, which
		// reads the text from there.
		if (v.getId() == R.id.sure) {
			String content = mEditViewInput.getText().toString();
			if (!content.isEmpty()) {
				
				mStringWatermarkInfo = content;
				MyConfig.setDefaultWatermarkTex(mContext, mStringWatermarkInfo);
				// The dialog is dismissed only while a listener is set. With no listener the text
				// is still saved and the keyboard hidden, but the dialog stays open.
				if (mInterface != null) {
					mInterface.onClickPopupWindow(isNoClickProgress,
							doWatermarkImg(getWhoUsePickColorView()));
					dismiss();
				}

				InputMethodManager imm = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			} else {
				Toast.makeText(mContext,
						mContext.getResources().getString(R.string.please_input_word), Toast.LENGTH_SHORT).show();
			}

		} else if (v.getId() == R.id.setting_word_color) {
			// The selected tab gets a darker background and orange text, and the other two tabs
			// are reset to grey with white text. Only the word tab shows the font list and hides
			// both cancel buttons.
			mSettingBackgroundColorButton.setBackgroundColor(Color
					.parseColor("#767373"));
			mSettingBackgroundColorButton.setTextColor(Color
					.parseColor("#ffffff"));
			mSettingShadowerColorButton.setBackgroundColor(Color
					.parseColor("#767373"));
			mSettingShadowerColorButton
					.setTextColor(Color.parseColor("#ffffff"));
			
			mSettingWordColorButton.setBackgroundColor(Color
					.parseColor("#4a4a4a"));
			mSettingWordColorButton.setTextColor(Color
					.parseColor("#fe7c09"));
			
			mCancelBackgroundButton.setVisibility(View.GONE);
			mCancelShadowButton.setVisibility(View.GONE);
			mFontTypefaceListView.setVisibility(View.VISIBLE);
			mColorPickerView
					.setWhoUsePickerColorViewFlag(AllConstanceData.SETTING_WORD_COLOR);

			//重新绘制我们的水印颜色吧。
			mColorPickerView.invalidate();

		} else if (v.getId() == R.id.setting_background_color) {

			// On the background tab the font list is INVISIBLE rather than GONE, so it keeps its
			// layout space, and only the cancel-background button is shown.
			mSettingWordColorButton.setBackgroundColor(Color
					.parseColor("#767373"));
			mSettingWordColorButton.setTextColor(Color
					.parseColor("#ffffff"));
			mSettingShadowerColorButton.setBackgroundColor(Color
					.parseColor("#767373"));
			mSettingShadowerColorButton
					.setTextColor(Color.parseColor("#ffffff"));
			
			mSettingBackgroundColorButton.setBackgroundColor(Color
					.parseColor("#4a4a4a"));
			mSettingBackgroundColorButton.setTextColor(Color
					.parseColor("#fe7c09"));
			
			mColorPickerView
					.setWhoUsePickerColorViewFlag(AllConstanceData.SETTING_BACKGROUND_COLOR);
			mCancelBackgroundButton.setVisibility(View.VISIBLE);
			mCancelShadowButton.setVisibility(View.GONE);
			mFontTypefaceListView.setVisibility(View.INVISIBLE);
			
			//重新绘制颜色。
			mColorPickerView.invalidate();

		} else if (v.getId() == R.id.cancel_background_button) {

			// Storing 0, which as an Android ARGB colour is fully transparent, removes the
			// background on the next render.
			MyConfig.setDefaultWatermarkBackgroundColor(mContext, 0);
			if (mInterface != null) {
				/* 背景颜色取消。目前重新设置。 */
				setWhoUsePickColorView(AllConstanceData.SETTING_BACKGROUND_COLOR);
				mInterface.onClickPopupWindow(isNoClickProgress,
						doWatermarkImg(getWhoUsePickColorView()));
			}

			// 重新绘制我们的颜色吧。
			mColorPickerView.invalidate();
		} else if (v.getId() == R.id.cancel_shadow_button) {
			// The shadow is turned off through the "pref_show_shadow" flag, and the saved shadow
			// colour is kept. Picking a shadow colour again sets the flag back to true.
			SharedPreferencesUtils.setParam(mContext, "pref_show_shadow", false);
			if (mInterface != null) {
				/* 阴影取消。目前重新设置。 */
				setWhoUsePickColorView(AllConstanceData.SETTING_SHADOW_COLOR);
				mInterface.onClickPopupWindow(isNoClickProgress,
						doWatermarkImg(getWhoUsePickColorView()));
			}

			// 重新绘制我们的颜色吧。
			mColorPickerView.invalidate();
		} else if (v.getId() == R.id.SETTING_SHADOW_COLOR) {
			
			// The shadow tab mirrors the background tab, but shows only the cancel-shadow button.
			mSettingWordColorButton.setBackgroundColor(Color
					.parseColor("#767373"));
			mSettingWordColorButton.setTextColor(Color
					.parseColor("#ffffff"));
			mSettingBackgroundColorButton.setBackgroundColor(Color
					.parseColor("#767373"));
			mSettingBackgroundColorButton
					.setTextColor(Color.parseColor("#ffffff"));
			
			mSettingShadowerColorButton.setBackgroundColor(Color
					.parseColor("#4a4a4a"));
			mSettingShadowerColorButton.setTextColor(Color
					.parseColor("#fe7c09"));
			
			mColorPickerView
					.setWhoUsePickerColorViewFlag(AllConstanceData.SETTING_SHADOW_COLOR);
			mCancelBackgroundButton.setVisibility(View.GONE);
			mFontTypefaceListView.setVisibility(View.INVISIBLE);
			mCancelShadowButton.setVisibility(View.VISIBLE);
			
			// 重新绘制我们的view。
			mColorPickerView.invalidate();

		} else if (v == mBiggerButton) {
			// The saved text, not the unsaved edit box contents, is passed as the starting text.
			// The edited text comes back through onFinish, because init registers this fragment
			// with WordInputActivity.
			Intent intent = new Intent(mContext, WordInputActivity.class);
			intent.putExtra("text", mStringWatermarkInfo);
			startActivityForResult(intent, 10);
		}
	}

	public void setMyPopupWindowListenerInterface(MyPopupWindowListenerInterface listener) {
		mInterface = listener;
	}

	/**
	 * This keeps only the fonts whose TTF file is found locally, in their original order. An empty
	 * input gives an empty list.
	 */
	private ArrayList<FontInfo> checkLocalExist(
			ArrayList<FontInfo> fonts) {
		ArrayList<FontInfo> resultList = new ArrayList<FontInfo>();
		for (int i = 0; i < fonts.size(); i++) {
			if (MTTTFUtils.checkTTFExistInLocal(fonts.get(i))) {
				resultList.add(fonts.get(i));
			}
		}
		return resultList;
	}

	@Override
	protected void init(View contentView) {
		L.l("=============init======view====="
				+ getActivity().getIntent().getStringExtra("text"));
		// The registration is made through a static setter, so the most recently initialised
		// fragment receives onFinish.
		WordInputActivity.setLongWordInterface(this);
		mContext = getActivity();
		mColorPickerView = (ColorPickerView) contentView
				.findViewById(R.id.colorpicker);

		mEditViewInput = (EditText) contentView.findViewById(R.id.edtInput);

		mSureButton = (Button) contentView.findViewById(R.id.sure);
		mSeekBar = (SeekBar) contentView.findViewById(R.id.alpha_seekbar);
		mCancelBackgroundButton = (TextView) contentView
				.findViewById(R.id.cancel_background_button);
		mCancelShadowButton = (TextView) contentView
				.findViewById(R.id.cancel_shadow_button);
		mBiggerButton = (Button) contentView.findViewById(R.id.bigger);
		mShadowLayout = (LinearLayout) contentView
				.findViewById(R.id.shadow_layout);
		mMyTitleLayout = (LinearLayout) contentView
				.findViewById(R.id.my_title_layout);

		mSettingWordColorButton = (Button) contentView
				.findViewById(R.id.setting_word_color);
		mSettingBackgroundColorButton = (TextView) contentView
				.findViewById(R.id.setting_background_color);

		mShadowLayout.setVisibility(View.VISIBLE);
		mMyTitleLayout.setWeightSum(1);
		mSettingShadowerColorButton = (TextView) contentView
				.findViewById(R.id.SETTING_SHADOW_COLOR);
		mFontTypefaceListView = (ListView) contentView
				.findViewById(R.id.word_typeface_listview);
		// FontInfo is created as an inner instance of the singleton. This entry has only a display
		// name and serves as the "download font" row.
		FontInfo downloadEntry = GetFontTTFSingleInstance.instance().new FontInfo();
		downloadEntry.showName = mContext.getResources().getString(
				R.string.download_font);
		fontList = checkLocalExist(GetFontTTFSingleInstance.instance()
				.getFontArrayList());
		// Inserting the entry at index 0 shifts the real fonts to positions 1 and up. The item
		// click handler and convert both rely on position 0 being this entry.
		fontList.add(0, downloadEntry);
		fontAdapter = new FontTypeFaceAdapter(mContext, fontList,
				R.layout.setting_font_list_item);
		mFontTypefaceListView.setAdapter(fontAdapter);
		mSureButton.setOnClickListener(this);
		mSettingWordColorButton.setOnClickListener(this);
		mSettingBackgroundColorButton.setOnClickListener(this);
		mCancelBackgroundButton.setOnClickListener(this);
		mCancelShadowButton.setOnClickListener(this);
		mSettingShadowerColorButton.setOnClickListener(this);
		mBiggerButton.setOnClickListener(this);

		// 设置进来默认的参数。
		mStringWatermarkInfo = MyConfig.getDefaultWatermarkText(mContext);

		mShuiyinAlpha = MyConfig.getDefaultWatermarkAlpha(mContext);

		L.l("========mStringWaterinfo:" + mStringWatermarkInfo);

		// Set before alphaSeekBarListener is attached, so this initial value does not trigger a save or a render.
		mSeekBar.setProgress(mShuiyinAlpha);

		if (!mStringWatermarkInfo.isEmpty()) {
			mEditViewInput.setText(mStringWatermarkInfo);
			L.l("=======edit=====");
		}

		mFontTypefaceListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View itemView,
							int position, long id) {
						// Position 0 opens the font manager and saves nothing. Any other position
						// saves that font's absolute path as the default typeface.
						if (position == 0) {
							// 打开本地字体库
							Intent intent = new Intent(mContext,
									FontManagerActivity.class);
							mContext.startActivity(intent);
						} else {
							/* 如果是切换字体，目前只是需要重新绘制我们的水印即可。 */
							MyConfig.setDefautWaterFontTypeface(mContext,
									fontList.get(position).getFontAbsolutePath());
							if (!mStringWatermarkInfo.isEmpty()) {
								if (mInterface != null) {
									mInterface
											.onClickPopupWindow(
													isNoClickProgress,
													doWatermarkImg(getWhoUsePickColorView()));
								}
							}
							// The adapter is refreshed so that the orange highlight in convert
							// moves to the newly saved font path.
							fontAdapter.notifyDataSetChanged();
							mColorPickerView.invalidate();
						}
					}
				});
		mColorPickerView
				.setOnClickListener(new ColorPickerView.MyOnClickListener() {

					@Override
					public void wordColorChange(int rgb) {
						// Each picker callback saves its colour and sets the colour-background
						// flag first. It sets colorTarget and re-renders only when saved text
						// exists and a listener is set.
						MyConfig.setDefaultWatermarkColor(mContext, rgb);
						MyConfig.setDefaultIsColorBackground(mContext, true);

						if (!mStringWatermarkInfo.isEmpty()) {
							if (mInterface != null) {
								/* 颜色设置标识。重新设置。 */
								setWhoUsePickColorView(AllConstanceData.SETTING_WORD_COLOR);
								mInterface.onClickPopupWindow(
										isNoClickProgress,
										doWatermarkImg(getWhoUsePickColorView()));
							}
						}
					}

					@Override
					public void backgroundColorChange(int rgb) {
						MyConfig.setDefaultWatermarkBackgroundColor(mContext,
								rgb);
						MyConfig.setDefaultIsColorBackground(mContext, true);

						if (!mStringWatermarkInfo.isEmpty()) {
							if (mInterface != null) {
								/* 颜色设置标识。重新设置。 */
								setWhoUsePickColorView(AllConstanceData.SETTING_BACKGROUND_COLOR);
								mInterface.onClickPopupWindow(
										isNoClickProgress,
										doWatermarkImg(getWhoUsePickColorView()));
							}
						}

					}

					@Override
					public void shadowerColorChange(int rgb) {
						// Picking a shadow colour also turns the shadow back on, undoing a
						// previous cancel-shadow.
						SharedPreferencesUtils.setParam(mContext,
								"pref_show_shadow", true);
						MyConfig.setDefaultWatermarkShadowColor(mContext, rgb);
						MyConfig.setDefaultIsColorBackground(mContext, true);
						if (!mStringWatermarkInfo.isEmpty()) {
							if (mInterface != null) {
								/* 颜色设置标识。 */
								setWhoUsePickColorView(AllConstanceData.SETTING_SHADOW_COLOR);
								mInterface.onClickPopupWindow(
										isNoClickProgress,
										doWatermarkImg(getWhoUsePickColorView()));
							}
						}

					}
				});
		// The listener is attached only after setProgress and the other setup, so restoring the
		// saved alpha does not itself save or render.
		mSeekBar.setOnSeekBarChangeListener(alphaSeekBarListener);

	}

	/**
	 * 谁正在用画笔。
	 * 
	 * @param whoUse
	 */
	private void setWhoUsePickColorView(int whoUse) {
		colorTarget = whoUse;
	}

	private int getWhoUsePickColorView() {
		return colorTarget;
	}

	/**
	 * Text and alpha are reloaded from MyConfig into the fields, so the bitmap always reflects the
	 * saved settings. Colours, typeface and screen density are read at call time as well.
	 */
	private Bitmap doWatermarkImg(int whoUse) {
		/* 根据当前设置生成水印图片 */
		mStringWatermarkInfo = MyConfig.getDefaultWatermarkText(mContext);
		mShuiyinAlpha = MyConfig.getDefaultWatermarkAlpha(mContext);
		// The shadow colour int is passed as the fourth element of the float array, alongside the
		// three fixed values.
		return ImageUtil.createBitmapFromBitmap(
				MyConfig.getDefaultWatermarkColor(mContext),
				MyConfig.getDefaultWatermarkBackgroundColor(mContext), new float[] { 5, 2, 2, MyConfig.getDefaultWatermarkShadowColor(mContext) },
				mStringWatermarkInfo, mShuiyinAlpha,
				MyConfig.getDefaultTypeface(mContext), null,
				DpiHelper.getDpi(mContext));
	}

	@Override
	protected int getLayoutId() {
		return R.layout.popup_window_shuiyin;
	}

	/**
	 * loadId is either the alpha chosen on the seek bar or isNoClickProgress. backResult is the
	 * freshly rendered watermark bitmap.
	 */
	public interface MyPopupWindowListenerInterface {
		public void onClickPopupWindow(int loadId, Bitmap backResult);
	}

	/**
	 * Each row is drawn using the item's position, so the font list and the "download font" entry
	 * at index 0 must stay in the same order as the adapter data.
	 */
	class FontTypeFaceAdapter extends MyAbstractAdapter<FontInfo> {
		Context mContext;

		public FontTypeFaceAdapter(Context context, List<FontInfo> mData,
				int layoutId) {
			super(context, mData, layoutId);
			mContext = context;

		}

		@Override
		public void convert(ViewHolder holder, final FontInfo font, int position) {

			final TemplateTextView textView = holder
					.getView(R.id.font_name);

			// The "download font" row always gets the plain dark background and keeps the view's
			// existing typeface.
			if (position != 0) {
				// The row whose font path matches the saved default, ignoring case, is highlighted
				// in orange. For example, a saved path differing only in letter case still
				// matches.
				if (font.getFontAbsolutePath().equalsIgnoreCase(
						MyConfig.getDefautlFontPath(mContext))) {
					holder.getConvertView().setBackgroundColor(
							Color.parseColor("#fe7c09"));
				} else {
					holder.getConvertView().setBackgroundColor(
							Color.argb(255, 64, 56, 55));
				}
				// The font file is used as the typeface only if it exists locally; otherwise the
				// row falls back to the default typeface.
				if (MTTTFUtils.checkTTFExistInLocal(font)) {
					textView.setMyTypeface(font.getFontAbsolutePath());
				} else {
					textView.setTypeface(Typeface.create(Typeface.DEFAULT,
							Typeface.NORMAL));
				}
			} else {
				holder.getConvertView().setBackgroundColor(
						Color.argb(255, 64, 56, 55));
			}
			textView.setText(font.showName);

		}

	}

}
