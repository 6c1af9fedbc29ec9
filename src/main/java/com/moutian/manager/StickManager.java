package com.moutian.manager;

import android.content.Context;

import com.moutian.goods.GoodsClass;
import com.moutian.goods.GoodsStick;
import com.moutian.http.MyHttpHelper;
import com.moutian.utils.MyConstance;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The sticker store's data from the server: all classes (tabs, class bar, sections) and the sticks of a
 * class. Instance() loads the classes and the first sticks of every class that holds any, so that the
 * screens can read them on the UI thread; it blocks, so the first call is made off the UI thread.
 */
public class StickManager {
	/** Sticks shown in a section before "更多". */
	static final int COMMON_ROWS = 6;
	private static StickManager instance;
	private ArrayList<GoodsClass> classList;
	private final HashMap<Integer, ArrayList<GoodsStick>> commonSticks = new HashMap<Integer, ArrayList<GoodsStick>>();

	/** The loaded store, or null when the server can't be reached (the next call tries again). */
	public static synchronized StickManager Instance(Context context) {
		if (instance == null) {
			StickManager manager = new StickManager();
			manager.classList = loadClasses(MyConstance.STICK_CLASS_URL);
			if (manager.classList == null) {
				return null;
			}
			for (GoodsClass c : manager.classList) {
				if (c.getNumber() > 0) {
					manager.commonSticks.put(c.getId(), manager.sticks(c.getId(), COMMON_ROWS));
				}
			}
			instance = manager;
		}
		return instance;
	}

	/** Drops the loaded store; the next Instance() loads it anew. */
	public void clearStickManager() {
		synchronized (StickManager.class) {
			instance = null;
		}
	}

	public ArrayList<GoodsClass> getMainStickClassList() {
		return children(classList, 0);
	}

	public ArrayList<GoodsClass> getChildStickClassList(int parentId) {
		return children(classList, parentId);
	}

	/** All sticks of the class, from the server (blocks). */
	public ArrayList<GoodsStick> getSticksListFromClassId(int classId) {
		return sticks(classId, 0);
	}

	/** The first sticks of the class, as loaded with the store. */
	public ArrayList<GoodsStick> getCommonDetailClassStick(int classId) {
		ArrayList<GoodsStick> list = commonSticks.get(classId);
		return list == null ? new ArrayList<GoodsStick>() : list;
	}

	private ArrayList<GoodsStick> sticks(int classId, int rows) {
		ArrayList<GoodsStick> list = new ArrayList<GoodsStick>();
		JSONArray items = items(MyConstance.STICK_LIST_URL, classId, rows);
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject o = items.optJSONObject(i);
			list.add(new GoodsStick(o.optInt("id"), o.optInt("class_id"), o.optString("name"),
					o.optString("img_url"), o.optString("thumbnail_url")));
		}
		return list;
	}

	/** The items of a class: all of them, or the first page of the given number of rows; null on failure. */
	static JSONArray items(String url, int classId, int rows) {
		String body = MyHttpHelper.sendGet(url, "class_id=" + classId + (rows > 0 ? "&page=1&rows=" + rows : ""));
		try {
			return rows > 0 ? new JSONObject(body).getJSONArray("rows") : new JSONArray(body);
		} catch (JSONException e) {
			return null;
		}
	}

	/** All classes of a store; null on failure. */
	static ArrayList<GoodsClass> loadClasses(String url) {
		try {
			JSONArray all = new JSONArray(MyHttpHelper.sendGet(url, null));
			ArrayList<GoodsClass> list = new ArrayList<GoodsClass>();
			for (int i = 0; i < all.length(); i++) {
				JSONObject o = all.getJSONObject(i);
				list.add(new GoodsClass(o.getInt("id"), o.optInt("parent_id"), o.getString("name"), o.optInt("number")));
			}
			return list;
		} catch (JSONException e) {
			return null;
		}
	}

	/** The classes under parentId (0: the main classes), in the server's order. */
	static ArrayList<GoodsClass> children(ArrayList<GoodsClass> all, int parentId) {
		ArrayList<GoodsClass> list = new ArrayList<GoodsClass>();
		for (GoodsClass c : all) {
			if (c.getParentId() == parentId) {
				list.add(c);
			}
		}
		return list;
	}
}
