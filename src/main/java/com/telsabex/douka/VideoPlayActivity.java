/*
 * Shows one feed video with its description, a back control that closes the screen and a media
 * controller. Playback starts as soon as the screen is created.
 */
package com.telsabex.douka;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.telsabex.douka.model.Video;

/**
 * Plays a video of the hot-source feed, given as the Video extra "video_url", with its description.
 */
public class VideoPlayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_play);
		// The extra is read as a Serializable Video object under the key "video_url", not as a URL
		// string.
		Video video = (Video) getIntent().getSerializableExtra("video_url");
		// With no extra the screen closes at once, and the return skips setting up views on a
		// finishing screen.
		if (video == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.video_description)).setText(video.getDescription());
		findViewById(R.id.video_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		VideoView videoView = (VideoView) findViewById(R.id.video_view);
		// The controller is attached before the URI is set and playback started.
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(video.getVideoUrl()));
		videoView.start();
	}
}
