package com.mc.ink.mcmusicplayer.domain;

import org.litepal.crud.DataSupport;

/** Stands in for the music player library's song: its title and its file (table "song"). */
public class Song extends DataSupport {
	private String title;
	private String data;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
