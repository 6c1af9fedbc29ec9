/*
 * Opens the system chooser for a local video, turns the returned content Uri into a file path with
 * ImageTool.getPath, and starts VideoClipActivity on that path in clip-crop mode. It sets no
 * layout of its own and finishes after any result.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.telsabex.videoclip.VideoClipActivity;
import com.telsabex.videoclip.utils.ImageTool;
import com.telsabex.videoclip.utils.VideoTool;

/**
 * Quick clip: picks a video from the gallery and opens the clip editor on it (clip mode with the
 * crop, compress and join tabs), then closes.
 */
public class CropVideoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent mediaChooser = new Intent(Intent.ACTION_GET_CONTENT);
		mediaChooser.setType("video/*");
		// EXTRA_LOCAL_ONLY asks the picker for videos already on the device, since the editor is
		// given a file path.
		mediaChooser.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		startActivityForResult(Intent.createChooser(mediaChooser, null), VideoTool.RESULT_GALLERY_VIDEO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel, or a result without a Uri, goes straight to finish with no message.
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			String path = null;
			try {
				path = ImageTool.getPath(this, data.getData());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An exception and a null or empty path both end here with a long toast, and no editor
			// is opened.
			if (TextUtils.isEmpty(path)) {
				Toast.makeText(this, "转换视频文件路径失败，路径为空", Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(this, VideoClipActivity.class);
				intent.putExtra(VideoClipActivity.PATH, path);
				intent.putExtra(VideoClipActivity.MODE, VideoClipActivity.MODE_CLIP_CROP);
				startActivity(intent);
			}
		}
		finish();
	}
}
