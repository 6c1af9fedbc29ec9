package com.telsabex.videoclip.host;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * Stands in for the device's player behind MediaPlayer: a local file set by path gets its length
 * (through MediaMetadataRetriever, which the ffprobe shadow answers); playback stays Robolectric's.
 */
@Implements(MediaPlayer.class)
public class ShadowFfMediaPlayer extends ShadowMediaPlayer {

	@Implementation
	@Override
	protected void setDataSource(String path) throws IOException {
		DataSource source = DataSource.toDataSource(path);
		if (getMediaInfo(source) == null) {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(path);
			String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			addMediaInfo(source, new MediaInfo(duration == null ? 0 : Integer.parseInt(duration), 0));
		}
		super.setDataSource(path);
	}
}
