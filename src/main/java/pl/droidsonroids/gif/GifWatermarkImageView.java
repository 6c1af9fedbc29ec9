/*
 * Lets the watermark drawable animate in place. When a drawable is set, the old one loses its
 * callback, and an Animatable new one gets this view as its callback and is started.
 * verifyDrawable accepts the current watermark, so the drawable's invalidation requests redraw
 * this view.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.telsabex.videoclip.ui.view.ImgWaterMarkImageView;

/**
 * The picture screen's watermark view: an ImgWaterMarkImageView whose mark may be an animated
 * GifDrawable, played where it stands.
 */
public class GifWatermarkImageView extends ImgWaterMarkImageView {

	public GifWatermarkImageView(Context context) {
		super(context);
	}

	public GifWatermarkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setWaterMarkDrawable(Drawable drawable) {
		// The old watermark is detached before the superclass takes the new one, so it can no
		// longer invalidate this view.
		if (mWaterMark != null) {
			mWaterMark.setCallback(null);
		}
		super.setWaterMarkDrawable(drawable);
		if (drawable instanceof Animatable) {
			drawable.setCallback(this);
			((Animatable) drawable).start();
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == mWaterMark || super.verifyDrawable(who);
	}
}
