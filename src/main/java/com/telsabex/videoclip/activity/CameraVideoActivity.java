/*
 * Records a video with the camera and hands it to VideoClipActivity in clip-crop mode. onCreate
 * checks the CAMERA permission and either records at once or asks for it, and the permission
 * answer either records or finishes. When the recording comes back under
 * VideoTool.RESULT_CAMERA_VIDEO with RESULT_OK, the path held in VideoTool.m_strSrcVideoPath is
 * sent to the editor.
 */
package com.telsabex.videoclip.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.telsabex.videoclip.MainActivity;
import com.telsabex.videoclip.VideoClipActivity;
import com.telsabex.videoclip.utils.VideoTool;

/**
 * Records a video with the camera (after the camera permission) and opens the clip editor on it,
 * as MainActivity does with its result 1002, then closes.
 */
public class CameraVideoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			VideoTool.recordByCamera(this);
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
					MainActivity.PERMISSION_REQUEST_CODE_CAMERA);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// An empty grantResults array means the request was cancelled, and it is handled like a
		// denial, closing the screen.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			VideoTool.recordByCamera(this);
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == VideoTool.RESULT_CAMERA_VIDEO && resultCode == RESULT_OK) {
			Intent intent = new Intent(this, VideoClipActivity.class);
			// The path is read from VideoTool's static field, not from the returned data.
			intent.putExtra(VideoClipActivity.PATH, VideoTool.m_strSrcVideoPath);
			intent.putExtra(VideoClipActivity.MODE, VideoClipActivity.MODE_CLIP_CROP);
			startActivity(intent);
		}
		// Runs after every result, cancel included, so this screen closes whether or not the
		// editor was started.
		finish();
	}
}
