/*
 * Shows the saved templates in a grid, loaded from the database, and lets the user pick, edit,
 * delete or share each one. Picking a template stores its path as the current default, saves its
 * preview image to a file and returns that path to the caller as the result. The activity and its
 * adapter share one template list, so removing an item through the adapter also changes the count
 * shown in the title. After any create or edit screen returns with success, the list is queried
 * again and handed to the adapter. Each title refresh goes through the handler.
 */
package com.telsabex.videoclip.template;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.template.database.AppContext;
import com.telsabex.videoclip.template.database.TemplateModel;
import com.telsabex.videoclip.utils.ImageUtil;
import com.telsabex.videoclip.utils.MyConfig;
import com.telsabex.videoclip.utils.WeChatShareUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TemplateStoreActivity extends Activity {

	private Button mBackTemplateButton, mDefineTemplateButton;
	private GridView listView;
	private TextView mTitleTextView;

	private MyTemplateListAdapter listAdapter;

	/**
	 * Holds the same list object as the adapter's list after onCreate and after each successful
	 * return, which keeps the title count in step with deletions.
	 */
	private List<TemplateModel> list = new ArrayList<>();
	/**
	 * One request code is used both for creating a new template and for editing an existing one,
	 * so both come back through the same result path.
	 */
	private int BACK_FROM_CUSTOMIZE = 11;

	/**
	 * Created in onCreate, so it runs on the UI thread; any message refreshes the title, whatever
	 * its code.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateTitleTextView();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template_store);
		listView = (GridView) findViewById(R.id.listTemplateView);
		mTitleTextView = (TextView) findViewById(R.id.input_title);
		// The whole template table is read here; the result is both the activity's list and the
		// adapter's data.
		list = AppContext.getLiteOrm().query(TemplateModel.class);
		listAdapter = new MyTemplateListAdapter(this,
				R.layout.layout_template_item, list);
		listView.setAdapter(listAdapter);

		mBackTemplateButton = (Button) findViewById(R.id.back_template);
		mDefineTemplateButton = (Button) findViewById(R.id.defineTemplate);
		mBackTemplateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mDefineTemplateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TemplateStoreActivity.this,
						CustomizeMainActivity.class);
				intent.putExtra("ACTIVITY_TAG",
						"TEMPLATE_STORE");
				startActivityForResult(intent, BACK_FROM_CUSTOMIZE);
			}
		});

		// Sets the initial title count once the list has been loaded.
		mHandler.sendEmptyMessage(0);
	}

	/**
	 * With three templates the title reads the exit_template string followed by "(3)"; with none
	 * it shows the bare string, and a null list leaves the title unchanged.
	 */
	private void updateTitleTextView() {

		if (list != null) {
			if (list.size() > 0) {
				mTitleTextView.setText(getResources().getString(
						R.string.exit_template)
						+ "(" + list.size() + ")");
			} else {
				mTitleTextView.setText(getResources().getString(
						R.string.exit_template));
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, so any successful result reloads the list; a cancelled
		// return keeps the current rows.
		if (resultCode == RESULT_OK) {
			list = AppContext.getLiteOrm().query(TemplateModel.class);

			// The new list must be handed to the adapter before notifyDataSetChanged, or the grid
			// would redraw the old data.
			listAdapter.setAdapterList(list);
			listAdapter.notifyDataSetChanged();

			mHandler.sendEmptyMessage(0);
		}

	}

	/**
	 * Backs the grid with one row per TemplateModel and wires each row's pick, delete, share and
	 * edit actions.
	 */
	class MyTemplateListAdapter extends BaseAdapter {
		Context mContext;
		int resourceId;
		List<TemplateModel> myList;

		int[] default_cover = new int[] { R.drawable.defualt_cover_1,
				R.drawable.default_cover_2, R.drawable.default_cover_3,
				R.drawable.default_cover_4 };

		public MyTemplateListAdapter(Context context, int resource,
				List<TemplateModel> myList) {
			this.mContext = context;
			this.resourceId = resource;
			this.myList = myList;
		}

		private void setAdapterList(List<TemplateModel> myList) {
			this.myList = myList;

		}

		@Override
		public int getCount() {
			return myList.size();
		}

		@Override
		public Object getItem(int position) {
			return myList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view;
			final ViewHolder holder;
			// A new row builds a ViewHolder, which attaches itself as the view's tag; a reused row
			// gets its holder back from that tag.
			if (convertView == null) {
				view = LayoutInflater.from(mContext).inflate(resourceId, null);
				holder = new ViewHolder(view);

			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			final TemplateModel model = (TemplateModel) getItem(position);

			final ImageView image = holder.backgroundImageView;
			holder.template_name.setText(model.getTemplateName());
			image.setTag(model.getTemplateName());
			// Clearing the image stops a reused row from showing the previous row's preview until
			// the loader supplies this one.
			image.setImageBitmap(null);
			TemplateJSONToBitmapLoader.getInstance(
					TemplateJSONToBitmapLoader.mThreadCount,
					TemplateJSONToBitmapLoader.Type.LIFO).loadImage(mContext,
					model, image);

			// Tapping the row selects the template; if the preview has not been loaded yet, it is
			// decoded directly from the template's JSON file.
			holder.viewGroup.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					MyConfig.setDefaultCurrentModel(mContext,
							model.getTemplatePath());
					Bitmap iconBitmap = getImageViewBitmap(image);
					if (iconBitmap != null) {
						backToActivity(iconBitmap);
					} else {
						backToActivity(initBitmapFromJSON(model));
					}
				}
			});

			holder.del_template.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The list and the row position are captured when the row is bound; removing
					// from the shared list also lowers the count shown in the title.
					myList.remove(position);

					// The entry is removed from the database too, so it does not come back on the
					// next reload.
					AppContext.getLiteOrm().delete(model);
					notifyDataSetChanged();
					Toast.makeText(
							mContext,
							getResources().getString(R.string.delete_success),
							Toast.LENGTH_SHORT).show();

					mHandler.sendEmptyMessage(0);
				}
			});

			holder.share_template.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareTemplate(model, getImageViewBitmap(image));

				}
			});

			// The edit screen receives the template's id, name and path, and its successful return
			// reloads the grid through onActivityResult.
			holder.edit_template.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TemplateStoreActivity.this,
							CustomizeMainActivity.class);
					intent.putExtra("ACTIVITY_TAG",
							"TEMPLATE_STORE");
					intent.putExtra("MODEL_ID", model.getId());
					intent.putExtra("MODEL_NAME",
							model.getTemplateName());
					intent.putExtra("MODEL_PATH",
							model.getTemplatePath());
					startActivityForResult(intent, BACK_FROM_CUSTOMIZE);
				}
			});
			return view;
		}

		/**
		 * 分享模板  图片 和 json 格式
		 * @param model
		 * @param bitmap
		 */
		public void shareTemplate(final TemplateModel model,
				final Bitmap bitmap) {
			// 提示对话框
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			// The index of the chosen item in the share_template array picks the action: 0 shares
			// the image, 1 shares the JSON file.
			builder.setItems(R.array.share_template,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							handleOptionItemSelected(which, model, bitmap);
						}
					});
			builder.show();

			
		}

		private void handleOptionItemSelected(int optionId,
				TemplateModel model, Bitmap bitmap) {
			switch (optionId) {
			case 0:
				shareBitmap(bitmap);
				break;

			case 1:
				shareJson(model);
				break;

			default:
				break;
			}

		}
		//分享json
		private void shareJson(TemplateModel model) {
			// The template's JSON file is sent as-is; if it is no longer on disk, only a toast is
			// shown.
			File templateFile = new File(model.getTemplatePath());
			if (templateFile.exists()) {
				WeChatShareUtil.shareFile(TemplateStoreActivity.this,
						templateFile);
			} else {
				Toast.makeText(mContext, "Error!",
						Toast.LENGTH_SHORT).show();
			}

		}
		//分享图片
		private void shareBitmap(Bitmap bitmap) {
			// The image is written to a file first, because the share dialog needs a file Uri as
			// well as the bitmap.
			String imgPath = saveTempShareBitmap(bitmap);
			if (imgPath != null) {
				Uri imgUri = Uri.fromFile(new File(imgPath));
				WeChatShareUtil.showShareDialog(TemplateStoreActivity.this,
						getResources()
								.getString(R.string.share_recomment), bitmap,
						imgUri);
			} else {
				Toast.makeText(mContext, "Error!",
						Toast.LENGTH_SHORT).show();
			}

		}
		//保存图片方法到本地
		private String saveTempShareBitmap(Bitmap bitmap) {
			// A fixed name, so each image share overwrites the previous temporary file. The bitmap is the
			// row's shown preview, so it is kept (not recycled).
			String fileName = "TempShare.png";
			boolean isSaveSuccess = ImageUtil.saveImgsAndOutNORecycle(bitmap, AllConstanceData.ImageTempPath,
					fileName);
			return isSaveSuccess ? AllConstanceData.ImageTempPath
					+ File.separator + fileName : null;
		}

		/**
		 * Returns the bitmap currently displayed, or null when the view holds no bitmap drawable,
		 * for example before the async load has finished.
		 */
		public Bitmap getImageViewBitmap(ImageView imageView) {

			Drawable drawable = imageView.getDrawable();

			// the preview may not be loaded yet
			if (!(drawable instanceof BitmapDrawable)) {
				return null;
			}

			return ((BitmapDrawable) drawable).getBitmap();
		}

		/**
		 * Lines are joined with no separators, which is fine for JSON. If opening or reading
		 * fails, whatever was read so far is returned, which is an empty string for a missing
		 * file.
		 */
		private String readFile(String filePath, Context context) {
			StringBuilder builder = new StringBuilder();
			InputStreamReader reader = null;
			BufferedReader bufferedReader = null;
			InputStream in = null;
			try {
				String line;
				in = new FileInputStream(new File(filePath));
				reader = new InputStreamReader(in);
				bufferedReader = new BufferedReader(reader);
				while ((line = bufferedReader.readLine()) != null) {
					builder.append(line);
				}

			} catch (Exception e) {
				e.getMessage();
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
					if (in != null) {
						in.close();
					}
					if (bufferedReader != null) {
						bufferedReader.close();
					}
				} catch (Exception e) {
					e.getMessage();
				}
			}

			return builder.toString();
		}

		/**
		 * A missing or unreadable file produces an empty string, the JSON parse fails, and the
		 * method logs and returns null.
		 */
		private Bitmap initBitmapFromJSON(TemplateModel model) {
			JSONObject json = null;
			String jsonString = readFile(model.getTemplatePath(), mContext);

			// Create JSON Object
			try {
				json = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (json != null) {

				try {
					// getString throws when there is no "preview" key, so that case falls through
					// to the final return null.
					String preview = json.getString("preview");

					if (preview != null) {
						// The preview is stored as Base64 text; it is decoded and turned into a
						// bitmap, and BitmapFactory gives null if the bytes are not an image.
						byte[] previewBytes = Base64.decode(preview,
								Base64.DEFAULT);
						InputStream inputStream = new ByteArrayInputStream(
								previewBytes);
						return BitmapFactory.decodeStream(inputStream);

					} else {
						return null;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				Log.e("Json2View", "Could not load valid json file");
				return null;
			}

			return null;
		}

		/**
		 * Always writes to the same template.png under the template folder, so each pick replaces
		 * the previous image. It returns null for a null bitmap or a failed write.
		 */
		public String saveScreenshot(Bitmap bitmap) {
			String pathname = AllConstanceData.TemplatePath
					+ "/template.png";
			File f = new File(pathname);
			if (bitmap == null) {
				return null;
			}
			try {
				FileOutputStream out = new FileOutputStream(f);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (FileNotFoundException e) {
				Log.e("Panel", "FileNotFoundException", e);
				return null;
			} catch (IOException e) {
				Log.e("Panel", "IOEception", e);
				return null;
			}
			return pathname;
		}

		private void backToActivity(Bitmap bitmap) {
			Intent intent = new Intent();
			// The extra may be null if saving failed; the caller still receives RESULT_OK.
			intent.putExtra("bitmapPath", saveScreenshot(bitmap));
			TemplateStoreActivity.this.setResult(RESULT_OK, intent);
			// Finishing here ends the picker, so the selected template goes straight back to the
			// screen that opened it.
			TemplateStoreActivity.this.finish();
		}

		class ViewHolder {

			TextView template_name;

			ViewGroup viewGroup;
			TextView share_template, edit_template, del_template;

			ImageView backgroundImageView;

			public ViewHolder(View tempView) {

				viewGroup = (ViewGroup) tempView.findViewById(R.id.vg_item);
				template_name = (TextView) tempView.findViewById(R.id.tv_name);
				share_template = (TextView) tempView
						.findViewById(R.id.share_template);
				edit_template = (TextView) tempView
						.findViewById(R.id.edit_template);
				del_template = (TextView) tempView
						.findViewById(R.id.delete_template);

				backgroundImageView = (ImageView) tempView
						.findViewById(R.id.background_img);

				// Storing the holder as the tag is what lets getView reuse rows without calling
				// findViewById again.
				tempView.setTag(this);

			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

}
