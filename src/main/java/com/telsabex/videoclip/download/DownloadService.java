package com.telsabex.videoclip.download;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads files in the background, each on its own thread, and tells the app how each goes by
 * DOCIN_ACTION_DOWN broadcasts: extras "name" (the file name), "tag" (BEGIN_DOWNLOAD, DOWNLOAD_ING,
 * END_DOWNLOAD), "current_value" (percent) and "url". A download that fails ends too, with its
 * file absent.
 */
public class DownloadService extends Service {
	public static final String DOCIN_ACTION_DOWN = "com.telsabex.videoclip.download.DOCIN_ACTION_DOWN";
	public static final int BEGIN_DOWNLOAD = 1;
	public static final int DOWNLOAD_ING = 2;
	public static final int END_DOWNLOAD = 3;

	public class DownloadBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	private final IBinder mBinder = new DownloadBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/** Downloads url to dir/fileName; the file appears only once it is complete. */
	public void download(final String url, final String dir, final String fileName) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				send(url, fileName, BEGIN_DOWNLOAD, 0);
				File file = new File(dir, fileName);
				File part = new File(dir, fileName + ".tmp");
				int percent = 0;
				try {
					file.getParentFile().mkdirs();
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					int length = connection.getContentLength();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(part);
					try {
						byte[] buffer = new byte[8192];
						long done = 0;
						for (int n; (n = in.read(buffer)) > 0; ) {
							out.write(buffer, 0, n);
							done += n;
							if (length > 0 && done * 100 / length > percent) {
								percent = (int) (done * 100 / length);
								send(url, fileName, DOWNLOAD_ING, percent);
							}
						}
					} finally {
						out.close();
						in.close();
					}
					part.renameTo(file);
				} catch (Exception e) {
					part.delete();
				}
				send(url, fileName, END_DOWNLOAD, percent);
			}
		}).start();
	}

	private void send(String url, String fileName, int tag, int percent) {
		Intent intent = new Intent(DOCIN_ACTION_DOWN);
		intent.setPackage(getPackageName());
		intent.putExtra("name", fileName);
		intent.putExtra("tag", tag);
		intent.putExtra("current_value", percent);
		intent.putExtra("url", url);
		sendBroadcast(intent);
	}
}
