package com.telsabex.douka.model;

/**
 * A sticker of the hot-source feed: its picture and its thumbnail, by URL.
 */
public class Stick {
	private final String realImgUrl;
	private final String realThumbnailUrl;

	public Stick(String realImgUrl, String realThumbnailUrl) {
		this.realImgUrl = realImgUrl;
		this.realThumbnailUrl = realThumbnailUrl;
	}

	public String getRealImgUrl() {
		return realImgUrl;
	}

	public String getRealThumbnailUrl() {
		return realThumbnailUrl;
	}
}
