package com.telsabex.videoclip.host;

import android.media.MediaMetadataRetriever;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Stands in for the device's player behind VideoView: a local file set by path gets its duration
 * (through MediaMetadataRetriever, which the ffprobe shadow answers); playback stays Robolectric's.
 */
@Implements(VideoView.class)
public class ShadowFfVideoView extends ShadowVideoView {

	@Implementation
	@Override
	protected void setVideoPath(String path) {
		super.setVideoPath(path);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			setDuration(duration == null ? 0 : Integer.parseInt(duration));
		} catch (RuntimeException e) {
			setDuration(0);
		}
	}
}
