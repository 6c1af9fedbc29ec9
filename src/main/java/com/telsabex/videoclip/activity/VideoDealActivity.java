package com.telsabex.videoclip.activity;

/**
 * The old main menu's video processing entry: picks a video and opens the clip editor on it, as
 * the quick clip does.
 */
public class VideoDealActivity extends CropVideoActivity {
}
