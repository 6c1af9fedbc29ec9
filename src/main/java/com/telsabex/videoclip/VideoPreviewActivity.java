/*
 * Plays the video whose path arrives in the "path" extra in a VideoView with a MediaController for
 * pause and seek, and starts at once; the back view finishes the activity.
 */
package com.telsabex.videoclip;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays one of the works (extra "path") with the player's controls; the back button closes it.
 */
public class VideoPreviewActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        findViewById(R.id.preview_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        VideoView videoView = (VideoView) findViewById(R.id.preview_video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(getIntent().getStringExtra("path"));
        // setVideoPath prepares the video asynchronously, so this start() asks for playback to
        // begin as soon as it is ready.
        videoView.start();
    }
}
