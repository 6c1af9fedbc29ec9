package com.moutian.model;

import android.content.Context;

import com.moutian.http.MyHttpHelper;
import com.moutian.utils.MyConstance;
import com.telsabex.videoclip.utils.L;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The article list, page by page from the server ({"total":n,"rows":[...]} for page and rows).
 * Lists are never null: a failed load gives an empty one.
 */
public class DocumentFactory {
	private static int page = 0;
	private static int rows = 5;
	private static int total = 0;

	/** The given page (the two flags ask for nothing different: every load reads the server). */
	public static ArrayList<Document> getFirstDocuments(Context context, String page, String rows, boolean fresh, boolean cache) {
		DocumentFactory.rows = Integer.parseInt(rows);
		total = 0;
		return load(Integer.parseInt(page));
	}

	public static ArrayList<Document> getNextDocument(Context context) {
		return load(page + 1);
	}

	/** Greater than 0 while documents are left after the pages loaded. */
	public static int leftDocumentsTag() {
		return total - page * rows;
	}

	private static synchronized ArrayList<Document> load(int p) {
		ArrayList<Document> list = new ArrayList<Document>();
		try {
			JSONObject json = new JSONObject(MyHttpHelper.sendGet(MyConstance.GET_DOCUMENTS_URL, "page=" + p + "&rows=" + rows));
			JSONArray array = json.getJSONArray("rows");
			for (int i = 0; i < array.length(); i++) {
				list.add(new Document(array.getJSONObject(i)));
			}
			total = json.getInt("total");
			page = p;
		} catch (JSONException e) {
			L.l("DocumentFactory: " + e);
		}
		return list;
	}
}
