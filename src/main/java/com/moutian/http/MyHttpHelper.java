package com.moutian.http;

import com.telsabex.videoclip.utils.L;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET requests to the server. Blocking: call off the main thread.
 */
public class MyHttpHelper {

	/** GETs url?param and answers the body, or "" when the request fails. */
	public static String sendGet(String url, String param) {
		String target = param == null || param.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + param;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(target).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			return read(conn);
		} catch (IOException e) {
			L.l("sendGet " + target + ": " + e);
			return "";
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/** The response body of a connection, as UTF-8 text. */
	public static String read(HttpURLConnection conn) throws IOException {
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		return out.toString("UTF-8");
	}
}
