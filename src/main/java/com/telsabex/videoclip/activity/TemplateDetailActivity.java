/*
 * Shows the templates of one class in a grid, lets the user download, edit or pick one, and
 * returns the picked image path. The class id and name arrive as intent extras; a worker thread
 * fetches the list from TemplateManager and posts it to mHandler, which fills the grid. Downloads
 * go through a bound DownloadService whose progress broadcasts are received here. A finished file
 * is encrypted into the template folder, and each broadcast is relayed via downloadHandler to
 * updateGridViewAdapter. Picking a template saves its cover as a PNG and finishes with the path in
 * "bitmapPath"; an OK result from the editor is passed through unchanged.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.moutian.goods.GoodsStaticTemplate;
import com.moutian.manager.CoverImageManager;
import com.moutian.manager.TemplateManager;
import com.moutian.utils.MD5Config;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.download.DownloadService;
import com.telsabex.videoclip.download.DownloaderServiceConnection;
import com.telsabex.videoclip.template.CustomizeMainActivity;
import com.telsabex.videoclip.ui.view.store.TemplateGridViewContentAdapter;
import com.telsabex.videoclip.utils.MyConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The grid adapter's item buttons call back here: clickEditButton for edit and clickDownloadButton
 * for download.
 */
public class TemplateDetailActivity extends Activity implements TemplateGridViewContentAdapter.MyItemEditButtonClickListener,
		TemplateGridViewContentAdapter.MyItemButtonClickListener {

	private GridView gridView;
	private Button backButton;
	private TextView titleTextView;
	private int class_id;
	private String class_name;
	private ProgressBar loadingStickView;
	/**
	 * These codes are for mHandler only. Download tags go through the separate downloadHandler, so
	 * the two sets never meet in one handler.
	 */
	private final int BEGIN_LOADING = 0x01;
	private final int FINISH_ACTIVITY = 0x02;
	private final int LIST_LOADED = 0x03;
	private DownloaderServiceConnection downloadConnection;
	private TemplateGridViewContentAdapter kindAdapter = null;
	/**
	 * Request code for the editor started in clickEditButton.
	 */
	public static final int FROM_TEMPLATE_DETAIL = 0x01;
	/**
	 * Treats every message as a download update: what is the DownloadService tag, arg1 the
	 * progress and obj the URL, as packed by downloadReceiver. Running on the main thread lets
	 * updateGridViewAdapter touch the adapter.
	 */
	private Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			updateGridViewAdapter((String) msg.obj, msg.arg1, msg.what);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template_detail);
		gridView = (GridView) findViewById(R.id.getStickDetailGridView);
		gridView.setSelector(new ColorDrawable(0x00000000));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				TemplateGridViewContentAdapter adapter = (TemplateGridViewContentAdapter) gridView.getAdapter();
				if (adapter != null) {
					// The cover bitmap is taken straight from the tapped cell's ImageView through
					// its view holder, so the image already on screen is reused. position indexes
					// the adapter's list for the matching template.
					TemplateGridViewContentAdapter.KindViewHolder kindHolder = (TemplateGridViewContentAdapter.KindViewHolder) v.getTag();
					BitmapDrawable drawable = (BitmapDrawable) kindHolder.coverImageView.getDrawable();
					Bitmap bmp = drawable.getBitmap();
					// The template's file path is stored as the default current model before the
					// image is saved.
					MyConfig.setDefaultCurrentModel(TemplateDetailActivity.this, adapter.getBsList().get(position)
							.getStaticTemplateAbsolutePath());
					saveBitmap(bmp, adapter.getBsList().get(position));
				}
			}
		});

		titleTextView = (TextView) findViewById(R.id.detail_title);
		loadingStickView = (ProgressBar) findViewById(R.id.loading_stick_detail_progress);
		
		backButton = (Button) findViewById(R.id.back_stick);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TemplateDetailActivity.this.finish();
			}
		});
		// Extras must be read before the title and list are set up. Without CLASS_NAME the
		// layout's title stays. A CLASS_ID of 0, which is also the default, loads no list and
		// leaves the grid empty.
		getIntentValue();
		if (class_name != null) {
			titleTextView.setText(class_name);
		}
		if (class_id != 0) {
			initCommonClassContentView(class_id);
		}
		// The service is bound and the receiver registered here, and onDestroy undoes both, so the
		// two places must stay paired.
		downloadConnection = DownloaderServiceConnection.instance(this);
		bindDownloadService(this);
	}

	@Override
	protected void onDestroy() {
		// Undoes both registrations made in bindDownloadService before the activity is torn down.
		unbindService(downloadConnection);
		unregisterReceiver(downloadReceiver);
		super.onDestroy();
	}

	private void bindDownloadService(Context context) {
		Intent mIntent = new Intent(context, DownloadService.class);
		context.bindService(mIntent, downloadConnection, Context.BIND_AUTO_CREATE);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadService.DOCIN_ACTION_DOWN);
		context.registerReceiver(downloadReceiver, intentFilter);
	}

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing int extras read as -1.
			String name = intent.getStringExtra("name");
			int download_tag = intent.getIntExtra("tag", -1);
			int current_value = intent.getIntExtra("current_value", -1);
			String path = intent.getStringExtra("url");
			// Only a finished download is processed. The temp file named by the broadcast is
			// encrypted into StaticTemplatePath under the MD5 hex of its URL plus SaveFileExs, and
			// then the temp copy is removed. A name that resolves outside the temp folder is left
			// alone.
			if (download_tag == DownloadService.END_DOWNLOAD) {
				File tempFile = new File(TemplateManager.StaticTemplateTempPath + File.separator + name);
				if (isInsideFolder(tempFile, TemplateManager.StaticTemplateTempPath)) {
					TemplateManager.aesTemplateEncrypt(TemplateManager.StaticTemplateTempPath + File.separator + name, TemplateManager.StaticTemplatePath + File.separator
							+ MD5Config.md5Hex(path) + TemplateManager.SaveFileExs);
					if (tempFile.exists()) {
						tempFile.delete();
					}
				}
			}
			// Every broadcast, finished or not, is forwarded to downloadHandler so the grid can
			// show progress.
			Message msg = new Message();
			msg.what = download_tag;
			msg.arg1 = current_value;
			msg.obj = path;
			downloadHandler.sendMessage(msg);
		}
	};
	

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. The trailing separator
	 * keeps out a sibling with a shared prefix: with base /t/tmp, the file /t/tmp2/x is rejected
	 * because it does not start with /t/tmp/. Any IOException counts as outside.
	 */
	private boolean isInsideFolder(File file, String folder) {
		try {
			String base = new File(folder).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A bitmap in hand is saved at once. A null one means loading the preview URL through
	 * CoverImageManager and saving in its callback. Both routes post FINISH_ACTIVITY, so
	 * finishActivity runs through mHandler.
	 */
	public void saveBitmap(Bitmap tempBitmap, GoodsStaticTemplate currentModel) {
		if (tempBitmap != null) {
			String finishPath = saveScreenshot(tempBitmap);
			Message msg = new Message();
			msg.what = FINISH_ACTIVITY;
			msg.obj = finishPath;
			mHandler.sendMessage(msg);
		} else {
			CoverImageManager imageManager = new CoverImageManager();
			imageManager.loadBitmapZone(this, currentModel.getPreviewUrl(), new CoverImageManager.ImageCallback() {
				@Override
				public void imageLoaded(Bitmap imageDrawable, String imageUrl) {
					String finishPath = saveScreenshot(imageDrawable);
					Message msg = new Message();
					msg.what = FINISH_ACTIVITY;
					msg.obj = finishPath;
					mHandler.sendMessage(msg);
				}
			}, 0, 0);
		}
	}


	public String saveScreenshot(Bitmap saveBitmap) {
		// This is the same fixed file TemplateActivity uses, overwritten on each save. Null is
		// returned if the file cannot be opened or written.
		String bitmapPath = AllConstanceData.TemplatePath + "/"
				+ "template.png";
		File file = new File(bitmapPath);
		FileOutputStream outStream;
		try {
			outStream = new FileOutputStream(file);
			saveBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
			outStream.close();
		} catch (FileNotFoundException e) {
			Log.e("Panel", "FileNotFoundException", e);
			return null;
		} catch (IOException e) {
			Log.e("Panel", "IOEception", e);
			return null;
		}
		return bitmapPath;
	}

	/**
	 * The path, null after a failed save, goes back under "bitmapPath", the key TemplateActivity
	 * also uses.
	 */
	private void finishActivity(String finishPath) {
		Intent mIntent = new Intent();
		mIntent.putExtra("bitmapPath", finishPath);
		setResult(Activity.RESULT_OK, mIntent);
		TemplateDetailActivity.this.finish();
	}

	/**
	 * Created as a field on the main thread, so messages from the loading thread and image
	 * callbacks are handled there.
	 */
	protected Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			// The loaded list has its own message code, apart from BEGIN_LOADING and
			// FINISH_ACTIVITY, whatever the class id.
			if (msg.what == LIST_LOADED) {
				loadingStickView.setVisibility(View.GONE);
				// obj was filled by initCommonClassContentView with the class's template list.
				updateGridView((ArrayList<GoodsStaticTemplate>) msg.obj);
			} else if (msg.what == BEGIN_LOADING) {
				loadingStickView.setVisibility(View.VISIBLE);
			}else if (msg.what == FINISH_ACTIVITY){
				finishActivity((String) msg.obj);
			}

		}
	};

	private void getIntentValue() {
		Intent intent = getIntent();
		if (intent != null) {
			class_id = intent.getIntExtra("CLASS_ID", 0);
			class_name = intent.getStringExtra("CLASS_NAME");
		}
	}

	private ArrayList<GoodsStaticTemplate> mList;

	private void updateGridView(ArrayList<GoodsStaticTemplate> tempList) {
		// mList keeps the loaded list; updateGridViewAdapter bounds its loop by this list's size.
		mList = tempList;
		kindAdapter = new TemplateGridViewContentAdapter(this, tempList);
		kindAdapter.setMyItemEditButtonClickListener(this);
		kindAdapter.setMyItemButtonClickListener(this);
		gridView.setAdapter(kindAdapter);
	}

	private void initCommonClassContentView(final int tagClass) {
		// BEGIN_LOADING is sent before the list is fetched and LIST_LOADED after it, and one
		// Handler delivers them in order, so the bar shows and then hides.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = BEGIN_LOADING;
				mHandler.sendMessage(message);
				Message message2 = new Message();
				message2.what = LIST_LOADED;
				message2.obj = TemplateManager.Instance(TemplateDetailActivity.this).getStaticTemplateListFromClassId(tagClass);
				mHandler.sendMessage(message2);
			}
		}).start();
	}

	@Override
	public void clickEditButton(String templatePath) {
		
		// The editor's OK result comes back through onActivityResult with FROM_TEMPLATE_DETAIL.
		Intent mIntent = new Intent(this, CustomizeMainActivity.class);
		mIntent.putExtra("ACTIVITY_TAG", "TEMPLATE");
		mIntent.putExtra("TEMPLATE_PATH", templatePath);
		startActivityForResult(mIntent, FROM_TEMPLATE_DETAIL);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK result with data from the editor becomes this screen's result unchanged, and
		// TemplateActivity passes it on in turn. Anything else keeps this screen open.
		if(data != null){
			if (resultCode == Activity.RESULT_OK && requestCode == FROM_TEMPLATE_DETAIL) {
				setResult(Activity.RESULT_OK, data);
				TemplateDetailActivity.this.finish();
		  }
		}
	}

	@Override
	public void clickDownloadButton(String realUrl, String name) {
		 // Requests the downloading state for realUrl first. It then starts the transfer into the
		 // temp folder under name plus SaveFileExs.
		 updateGridViewAdapter(realUrl, 0, DownloadService.BEGIN_DOWNLOAD);
	     downloadConnection.beingDownload("http://templates.example/app/" + realUrl, TemplateManager.StaticTemplateTempPath, name + TemplateManager.SaveFileExs);
	     Toast.makeText(this, "开始下载" + name, Toast.LENGTH_SHORT).show();
		
	}

	/**
	 * Synchronized so that overlapping calls update the list one at a time. Tags map to item
	 * states: BEGIN_DOWNLOAD and DOWNLOAD_ING become 1, END_DOWNLOAD becomes 2, and any other tag
	 * is stored as received. An item matches when its prefixed real URL equals currentUrl,
	 * ignoring case. Each match gets the progress value and state, and the adapter is redrawn.
	 */
	public synchronized void updateGridViewAdapter(String currentUrl, int current_value, int download_tag) {
		if (kindAdapter != null) {
			/*
			 * itemDownloadTag : 1 下载： 2 完成：
			 */
			int itemDownloadTag = download_tag;
			if (download_tag == DownloadService.DOWNLOAD_ING) {
				itemDownloadTag = 1;
			} else if (download_tag == DownloadService.END_DOWNLOAD) {
				itemDownloadTag = 2;
			} else if (download_tag == DownloadService.BEGIN_DOWNLOAD) {
				itemDownloadTag = 1;
			}

			ArrayList<GoodsStaticTemplate> tempList = kindAdapter.getBsList();
            for(int i = 0; i < mList.size(); i++){
            	String itemUrl = "http://templates.example/app/" + tempList.get(i).getRealUrl();
            	if(itemUrl.equalsIgnoreCase(currentUrl)){
					tempList.get(i).currentValue = current_value;
					tempList.get(i).setDownloadTag(itemDownloadTag);
					kindAdapter.setBsList(tempList);
					kindAdapter.notifyDataSetChanged();
				}
			}
		}
	}

}
