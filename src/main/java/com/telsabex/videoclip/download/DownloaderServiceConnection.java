package com.telsabex.videoclip.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

/**
 * The one connection to DownloadService: screens bind with it, then start downloads through it.
 */
public class DownloaderServiceConnection implements ServiceConnection {
	private static DownloaderServiceConnection mInstance;
	private final Context mContext;
	private DownloadService mService;

	private DownloaderServiceConnection(Context context) {
		mContext = context.getApplicationContext();
	}

	public static synchronized DownloaderServiceConnection instance(Context context) {
		if (mInstance == null) {
			mInstance = new DownloaderServiceConnection(context);
		}
		return mInstance;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = ((DownloadService.DownloadBinder) service).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	/** Downloads url into dir/fileName, once a screen has bound the service. */
	public void beingDownload(String url, String dir, String fileName) {
		if (mService == null) {
			Toast.makeText(mContext, "Error!", Toast.LENGTH_SHORT).show();
			return;
		}
		mService.download(url, dir, fileName);
	}
}
