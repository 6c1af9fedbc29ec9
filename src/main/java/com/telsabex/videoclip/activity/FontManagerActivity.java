/*
 * Lists the app's fonts, lets the user download a font or choose one as the default watermark
 * typeface, and imports a TTF file opened from another app. onCreate copies an imported file into
 * the font folder, fills the list from the GetFontTTFSingleInstance list and binds the download
 * service. Button presses in FontTypeFaceAdapter start downloads through downloadConnection. The
 * service's broadcasts come back to downloadReceiver, which flips the isDownloading flags in
 * fontList and redraws the rows. The FontInfo objects are shared by the activity, the adapter and
 * the singleton, so a flag set in one place shows in all of them.
 */
package com.telsabex.videoclip.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.adapter.MyAbstractAdapter;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.data.GetFontTTFSingleInstance;
import com.telsabex.videoclip.data.MTTTFUtils;
import com.telsabex.videoclip.download.DownloadService;
import com.telsabex.videoclip.download.DownloaderServiceConnection;
import com.telsabex.videoclip.template.view.TemplateTextView;
import com.telsabex.videoclip.ui.view.ViewHolder;
import com.telsabex.videoclip.utils.MyCatchException;
import com.telsabex.videoclip.utils.MyConfig;
import com.telsabex.videoclip.utils.MyUriUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FontManagerActivity extends MyCatchException
{

	private ListView mFontTypefaceListView;
	private Button backButton;
	private TextView fontGuideTextView;
	private FontTypeFaceAdapter fontAdapter;
	/**
	 * Replaced in onCreate by the singleton's list, and again by RefreshHandler after an import;
	 * each time the adapter gets the new list through setData.
	 */
	private ArrayList<GetFontTTFSingleInstance.FontInfo> fontList=new ArrayList<GetFontTTFSingleInstance.FontInfo>();
	private DownloaderServiceConnection downloadConnection;
	/**
	 * Handles the DownloadService broadcasts registered in onCreate; "tag" falls back to -1 when
	 * absent, which matches neither branch, so such a broadcast is ignored.
	 */
	private BroadcastReceiver downloadReceiver=new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String name = intent.getStringExtra("name");
			int tag=intent.getIntExtra("tag",-1);
			String msg="";
			// On start only the flags change and a toast is shown; the row already shows the
			// downloading state because the adapter's click set it.
			if(tag == DownloadService.BEGIN_DOWNLOAD)
			{
				checkInstallList(name,true);
				msg=getResources().getString(R.string.begin_download) + name;
				Toast.makeText(FontManagerActivity.this,msg,Toast.LENGTH_SHORT).show();
			}
			else
			{
				// On end the flag is cleared and the adapter redrawn, so convert now finds the
				// file locally and relabels the button.
				if(tag == DownloadService.END_DOWNLOAD)
				{
					checkInstallList(name,false);
					msg=getResources().getString(R.string.success_download) + name;
					fontAdapter.setData(fontList);
					fontAdapter.notifyDataSetChanged();
					Toast.makeText(FontManagerActivity.this,msg,Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The activity itself, a MyCatchException, becomes the handler for uncaught exceptions on
		// threads that have no handler of their own.
		Thread.setDefaultUncaughtExceptionHandler(this);
		
		// Makes the status bar translucent and asks for dark status bar icons.
		Window window = getWindow(); 
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
		View decorView = window.getDecorView(); 
		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		
		Intent intent=getIntent();
		// Import path: for a file /x/a.ttf the target is FontTypeFacePath/a.ttf; an existing file
		// of that name blocks the copy, and a missing source is skipped without a message.
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			String ttfPath=MyUriUtils.getPathBellowKITKAT_FromUri(this, getIntent().getData(), getIntent());
			Log.d("qxt", "ttf path is:"+ttfPath);
			File ttfFile=new File(ttfPath);
			String targetFile=AllConstanceData.FontTypeFacePath + File.separator + ttfFile.getName();
			File outFile=new File(targetFile);
			if(outFile.exists())
			{
				Log.d("qxt", "ERROR: ttf File already exists!");
			}else
			{
				if(ttfFile.exists())
				{
					Log.d("qxt", "ttf File name is:"+ttfFile.getName());
					int res=MTTTFUtils.copyFile(ttfPath, AllConstanceData.FontTypeFacePath + File.separator + ttfFile.getName());
					// copyFile returning -1 means failure; any other value counts as success.
					if(res == -1)
						Log.d("qxt", "ERROR: copy ttf File failed");
					else
					{
						Toast.makeText(this, "字体文件导入成功!",Toast.LENGTH_SHORT).show();
						// The rescan runs 1500 ms later through RefreshHandler, after the list
						// below has been set up; mRefreshHandler is only created on this path.
						mRefreshHandler = new RefreshHandler(this);
						mRefreshHandler.sendEmptyMessageDelayed(0, 1500);						
					}
				}
			}
		}
		
		setContentView(R.layout.activity_main_font);
		
		mFontTypefaceListView=(ListView)findViewById(R.id.font_typeface_setting);
		backButton=(Button)findViewById(R.id.back_font);
		fontGuideTextView=(TextView)findViewById(R.id.font_guide);
		// The adapter receives this same list object, so flag changes made by checkInstallList
		// show on the next redraw.
		fontList=GetFontTTFSingleInstance.instance().getFontArrayList();
		fontAdapter=new FontTypeFaceAdapter(FontManagerActivity.this,
				fontList,
				R.layout.font_horizontal_list_item);		
		mFontTypefaceListView.setAdapter(fontAdapter);
		
		fontGuideTextView.setText(getResources().getString(R.string.font_guide) + AllConstanceData.FontTypeFacePath);
		
		downloadConnection = DownloaderServiceConnection.instance(FontManagerActivity.this);
		// BIND_AUTO_CREATE starts the service if needed; the binding and the receiver are both
		// released in onDestroy, so each registration here has its matching release.
		bindService(new Intent(getApplicationContext(),DownloadService.class),downloadConnection,BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadService.DOCIN_ACTION_DOWN);
		registerReceiver(downloadReceiver, filter);
		
		mFontTypefaceListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
			@Override 
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				Toast.makeText(FontManagerActivity.this, fontList.get(pos).getFontAbsolutePath(), Toast.LENGTH_SHORT).show();
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{	
				// The back button and the back key both finish with RESULT_OK and an empty intent,
				// so the caller sees success either way.
				Intent intent=new Intent();
				FontManagerActivity.this.setResult(RESULT_OK, intent);		
				FontManagerActivity.this.finish();
			}
		});
	}
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event)
	 {
		 // Only the back key is taken over; every other key gets the default handling.
		 if (keyCode == KeyEvent.KEYCODE_BACK)
		 {
			 Intent intent=new Intent();
			 FontManagerActivity.this.setResult(RESULT_OK, intent);		
			 FontManagerActivity.this.finish();
			 return true;
		 }
		 else
			 return super.onKeyDown(keyCode, event);
	}
	 
	/**
	 * Sets the flag on every entry whose downloadFileName equals name ignoring case, so duplicates
	 * all change; name must not be null because equalsIgnoreCase is called on it.
	 */
	private void checkInstallList(String name,boolean downloading)
	{
		for(int i=0;i<fontList.size();i++)
		{
			if(name.equalsIgnoreCase(fontList.get(i).downloadFileName))
			fontList.get(i).isDownloading = downloading;
		}
	}

	//////////////////////adapter class//////////////////////////
	class FontTypeFaceAdapter extends MyAbstractAdapter<GetFontTTFSingleInstance.FontInfo>
	{
		protected ArrayList<GetFontTTFSingleInstance.FontInfo> mSelectedImage = new ArrayList<GetFontTTFSingleInstance.FontInfo>();
		/**
		 * Lets the anonymous click listener below reach this adapter and redraw all rows.
		 */
		FontTypeFaceAdapter fontTypeAdapter=this;
		
		public FontTypeFaceAdapter(Context context, List<GetFontTTFSingleInstance.FontInfo> datas, int layoutId)
		{
			super(context, datas, layoutId);
		}

		public ArrayList<GetFontTTFSingleInstance.FontInfo> getSelectArrayList() 
		{
			return mSelectedImage;
		}

		public void setSelectArrayList(ArrayList<GetFontTTFSingleInstance.FontInfo> mSelectedImage) 
		{
			this.mSelectedImage = mSelectedImage;
		}

		/**
		 * The button label comes from three facts: whether the font has a url, whether it is
		 * downloading, and whether its file is local. A usable font is labelled "using" when
		 * MTTTFUtils reports it as the current one, and "unuse" otherwise.
		 */
		@Override
		public void convert(ViewHolder helper, final GetFontTTFSingleInstance.FontInfo item, final int position) 
		{
			final TemplateTextView fontNameView = 
	    			(TemplateTextView) helper.getView(R.id.font_name);
			final Button downloadButton = (Button) helper.getView(R.id.download_ttf);
			// Rows are reused for other items, so the button is re-enabled before the downloading
			// case can disable it again.
			downloadButton.setEnabled(true);
			if(item.url == null)
			{
				downloadButton.setText(getResources().getString(R.string.unuse));
				if(MTTTFUtils.checkTTFisUsing(FontManagerActivity.this,item))
					downloadButton.setText(getResources().getString(R.string.using));
			}else
			{
				if(item.isDownloading)
				{
					downloadButton.setText(getResources().getString(R.string.downloading));
					downloadButton.setEnabled(false);
				}else
				{
					if(MTTTFUtils.checkTTFExistInLocal(item))
					{
						downloadButton.setText(getResources().getString(R.string.unuse));
						if(MTTTFUtils.checkTTFisUsing(FontManagerActivity.this,item))
							downloadButton.setText(getResources().getString(R.string.using));
					}
					else
						downloadButton.setText(getResources().getString(R.string.download));
				}
			}
			// Previews the font in its own face when the file exists; otherwise the default face
			// is set so a reused row does not keep another font.
			if(MTTTFUtils.checkTTFExistInLocal(item))
				fontNameView.setMyTypeface(item.getFontAbsolutePath());
			else 
				fontNameView.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
			
			fontNameView.setText(item.showName);
			downloadButton.setOnClickListener(new View.OnClickListener()
			{		
				@Override
				public void onClick(View v)
				{
					// A local font toggles the default watermark typeface: the current one resets
					// it to "/Default", and any other becomes the default. A font that is not yet
					// local starts a download instead.
					if(item.isDownloading || MTTTFUtils.checkTTFExistInLocal(item))
					{
						if(MTTTFUtils.checkTTFisUsing(FontManagerActivity.this, item))
						{
							MyConfig.setDefautWaterFontTypeface(FontManagerActivity.this, "/Default");
							downloadButton.setText(getResources().getString(R.string.unuse));
						}else
						{
							MyConfig.setDefautWaterFontTypeface(FontManagerActivity.this, item.getFontAbsolutePath());
							downloadButton.setText(getResources().getString(R.string.using));
						}						
					}else
					{
						// The download is handed to the bound service; the flag is set here at
						// once and later cleared by downloadReceiver on END_DOWNLOAD.
						downloadConnection.beingDownload(item.url, item.dir, item.downloadFileName);
						downloadButton.setText(getResources().getString(R.string.downloading));
						item.isDownloading = true;
						downloadButton.setEnabled(false);
					}	
					// Redraws every row, not just this one, so the row that was "using" before is
					// relabelled too.
					fontTypeAdapter.notifyDataSetChanged();
				}
			});
			
			downloadButton.setOnLongClickListener(new View.OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					Toast.makeText(mContext, item.getFontAbsolutePath(), Toast.LENGTH_SHORT).show();
					// Returning true consumes the long press, so the click handler does not also
					// run.
					return true; 
				}
			});			
	    }
	}
	
    @Override
	protected void onDestroy()
    {
    	unbindService(downloadConnection);
    	unregisterReceiver(downloadReceiver);
		super.onDestroy();
	}
    
    RefreshHandler mRefreshHandler;
    /**
     * A static class that holds the activity only through a WeakReference, so a delayed message
     * does not keep a finished activity alive.
     */
    private static class RefreshHandler extends Handler
	{
	    WeakReference<FontManagerActivity> mActivity;
        
	    private RefreshHandler(FontManagerActivity activity)
	    {
	    	mActivity = new WeakReference<FontManagerActivity>(activity);
	    }
		@Override
		public void handleMessage(Message msg)
		{
		    super.handleMessage(msg);
		    // The font list is rebuilt even when the activity is gone, so the imported file is in
		    // the singleton for whichever screen reads it next.
		    GetFontTTFSingleInstance.instance().init();
			FontManagerActivity activity = mActivity.get();
			if (activity != null) {// null once the screen that was left has been collected
				activity.fontList = GetFontTTFSingleInstance.instance().getFontArrayList();
				activity.fontAdapter.setData(activity.fontList);
				activity.fontAdapter.notifyDataSetChanged();
			}
			// Drops any other pending messages with the same code on this handler.
			this.removeMessages(msg.what);
		}		
	}
}
