package com.telsabex.douka.model;

import java.io.Serializable;

/**
 * An online video of the hot-source feed: its description, cover picture and the video itself, by URL.
 * Serializable, so that it travels as an Intent extra to the player.
 */
public class Video implements Serializable {
	private final String description;
	private final String coverUrl;
	private final String videoUrl;

	public Video(String description, String coverUrl, String videoUrl) {
		this.description = description;
		this.coverUrl = coverUrl;
		this.videoUrl = videoUrl;
	}

	public String getDescription() {
		return description;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}
}
