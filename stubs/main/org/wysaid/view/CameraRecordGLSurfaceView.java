/* Plain stand-in for the CGE engine's recording view (see CGENativeLibrary): no camera, so no recording starts. */
package org.wysaid.view;

import android.content.Context;
import android.util.AttributeSet;

public class CameraRecordGLSurfaceView extends CameraGLSurfaceView {

	public interface StartRecordingCallback {
		void startRecordingOver(boolean success);
	}

	public interface EndRecordingCallback {
		void endRecordingOK();
	}

	public CameraRecordGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void startRecording(String filename, StartRecordingCallback callback) {
		callback.startRecordingOver(false);
	}

	public void endRecording(EndRecordingCallback callback) {
		callback.endRecordingOK();
	}

	public boolean isRecording() {
		return false;
	}
}
