package com.moutian.https;

import com.telsabex.videoclip.utils.L;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Form POSTs to the server. Blocking: call off the main thread.
 */
public class MyHttpHelper {

	/** POSTs the form body (name=value&...) and answers the response body, or "" when the request fails. */
	public static String sendPost(String url, String param) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream os = conn.getOutputStream();
			os.write(param.getBytes("UTF-8"));
			os.close();
			return com.moutian.http.MyHttpHelper.read(conn);
		} catch (IOException e) {
			L.l("sendPost " + url + ": " + e);
			return "";
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	/** A form body from names and values in turn; a null value is sent empty. */
	public static String params(String... namesAndValues) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
				String value = namesAndValues[i + 1];
				if (sb.length() > 0) sb.append('&');
				sb.append(namesAndValues[i]).append('=').append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
