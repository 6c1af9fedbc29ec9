package com.telsabex.videoclip.host;

import com.telsabex.videoclip.activity.CropAudioActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Empty: being named as a shadow makes Robolectric instrument CropAudioActivity, which turns the
 * System.loadLibrary calls of its static block (an Android ffmpeg build) into no-ops on the host.
 */
@Implements(CropAudioActivity.class)
public class ShadowCropAudioActivity extends ShadowActivity {
}
