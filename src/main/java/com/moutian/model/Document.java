/*
 * Holds one article of the server's article list, built from one JSON row. Every field stays as
 * text, exactly as the server sent it.
 */
package com.moutian.model;

import org.json.JSONObject;

/**
 * An article of the list; create_time is unix seconds as text.
 */
public class Document {
	private String id;
	private String title;
	private String author;
	private String create_time;
	private String click;

	/**
	 * optString gives an empty string rather than null for a missing key, so a missing key never
	 * makes a getter return null.
	 */
	public Document(JSONObject json) {
		id = json.optString("id");
		title = json.optString("title");
		author = json.optString("author");
		create_time = json.optString("create_time");
		click = json.optString("click");
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getCreate_time() {
		return create_time;
	}

	public String getClick() {
		return click;
	}
}
