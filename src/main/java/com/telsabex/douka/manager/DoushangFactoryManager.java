/*
 * Fetches and parses three feeds in two steps. A fetch method sends a GET with page and rows, plus
 * a type for videos and stickers. A matching parser then turns the returned JSON into model
 * objects. get turns an empty reply into null. Each parser reads only the rows array and builds
 * one object per row.
 */
package com.telsabex.douka.manager;

import com.moutian.http.MyHttpHelper;
import com.moutian.utils.MyConstance;
import com.telsabex.douka.model.Douka;
import com.telsabex.douka.model.Stick;
import com.telsabex.douka.model.Video;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The hot-source feeds of the server: pages of videos, stickers and creators. A fetch answers the server's
 * JSON ({"total":n,"rows":[...]}) or null when there is no answer; a parse answers the page's items or null
 * when the JSON is not such a page. The fetches block: call them off the main thread.
 */
public class DoushangFactoryManager {
	/**
	 * All three feed addresses share the server base address from MyConstance.
	 */
	public static final String VIDEOS_URL = MyConstance.SERVER_URL + "/douka/videos";
	public static final String STICKS_URL = MyConstance.SERVER_URL + "/douka/sticks";
	public static final String DOUKA_URL = MyConstance.SERVER_URL + "/douka/list";

	public static String getVideosPageFromSource(int page, int rows, int type) {
		return get(VIDEOS_URL, "page=" + page + "&rows=" + rows + "&type=" + type);
	}

	public static String getPicturesPageFromSource(int page, int rows, int type) {
		return get(STICKS_URL, "page=" + page + "&rows=" + rows + "&type=" + type);
	}

	public static String getDoukaPageFromSource(int page, int rows) {
		return get(DOUKA_URL, "page=" + page + "&rows=" + rows);
	}

	private static String get(String url, String params) {
		String res = MyHttpHelper.sendGet(url, params);
		// An empty reply is mapped to null, which callers can test before parsing.
		return res.isEmpty() ? null : res;
	}

	public static ArrayList<Video> parserVideoList(String json) {
		try {
			// total is never read, only rows. JSON without a rows array ends in the catch below.
			JSONArray rows = new JSONObject(json).getJSONArray("rows");
			ArrayList<Video> list = new ArrayList<Video>();
			for (int i = 0; i < rows.length(); i++) {
				JSONObject o = rows.getJSONObject(i);
				// Every key is required: a row missing description, cover_url or video_url makes
				// getString throw, and the whole page gives null rather than a partial list.
				list.add(new Video(o.getString("description"), o.getString("cover_url"), o.getString("video_url")));
			}
			return list;
		} catch (JSONException e) {
			// Null means the text was not such a page, distinct from an empty list for a page with
			// no rows.
			return null;
		}
	}

	public static ArrayList<Stick> parserStickList(String json) {
		try {
			JSONArray rows = new JSONObject(json).getJSONArray("rows");
			ArrayList<Stick> list = new ArrayList<Stick>();
			for (int i = 0; i < rows.length(); i++) {
				JSONObject o = rows.getJSONObject(i);
				// Both image keys are required, as with the videos; one missing key gives null for
				// the page.
				list.add(new Stick(o.getString("img_url"), o.getString("thumbnail_url")));
			}
			return list;
		} catch (JSONException e) {
			return null;
		}
	}

	public static ArrayList<Douka> parserDoukaList(String json) {
		try {
			JSONArray rows = new JSONObject(json).getJSONArray("rows");
			ArrayList<Douka> list = new ArrayList<Douka>();
			for (int i = 0; i < rows.length(); i++) {
				JSONObject o = rows.getJSONObject(i);
				// All five keys are required; one missing key in any row gives null for the whole
				// page.
				list.add(new Douka(o.getString("nickname"), o.getString("call_name"), o.getString("source"),
						o.getString("city"), o.getString("headimgurl")));
			}
			return list;
		} catch (JSONException e) {
			return null;
		}
	}
}
