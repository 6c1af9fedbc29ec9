/*
 * Stand-in for the Share2 library (not served): shares one file through the system's ACTION_SEND chooser,
 * with the content type, the file's content Uri (read access granted to the receiver) and the chooser title.
 */
package gdut.bsx.share2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Share2 {
	private final Builder builder;

	private Share2(Builder builder) {
		this.builder = builder;
	}

	/** Nothing to share (no Uri) opens nothing. */
	public void shareBySystem() {
		if (builder.uri == null) return;
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType(builder.contentType);
		send.putExtra(Intent.EXTRA_STREAM, builder.uri);
		send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		builder.activity.startActivity(Intent.createChooser(send, builder.title));
	}

	public static class Builder {
		private final Activity activity;
		private String contentType = "*/*";
		private Uri uri;
		private String title;

		public Builder(Activity activity) {
			this.activity = activity;
		}

		public Builder setContentType(String contentType) {
			this.contentType = contentType;
			return this;
		}

		public Builder setShareFileUri(Uri uri) {
			this.uri = uri;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Share2 build() {
			return new Share2(this);
		}
	}
}
