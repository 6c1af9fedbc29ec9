package com.telsabex.videoclip.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

/**
 * The video watermark over a picture: a video view that the finger moves inside its parent (its
 * x and y are where the video goes on the picture) and that a control button plays and pauses.
 */
public class VideoWatermarkImageView extends MyVideoView {
	private float mDownX, mDownY;

	public VideoWatermarkImageView(Context context) {
		super(context);
	}

	public VideoWatermarkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setVideoControlButton(final Button button) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPlaying()) {
					pause();
				} else {
					start();
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View parent = (View) getParent();
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getRawX() - getX();
			mDownY = event.getRawY() - getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && parent != null) {
			setX(Math.max(0, Math.min(event.getRawX() - mDownX, parent.getWidth() - getWidth())));
			setY(Math.max(0, Math.min(event.getRawY() - mDownY, parent.getHeight() - getHeight())));
		}
		return true;
	}
}
