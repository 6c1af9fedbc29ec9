/* Stand-in for the media picker library (vn.tungdx.mediapicker), which no registry serves: a MediaStore picker and a crop screen, with only the members the app calls. */
package vn.tungdx.mediapicker;

import android.os.Parcel;
import android.os.Parcelable;

/** What the picker offers (photos, videos) and how the crop frame keeps its shape (square when fixed). */
public class MediaOptions implements Parcelable {
	private boolean canSelectPhoto;
	private boolean canSelectVideo;
	private boolean fixAspectRatio = true;

	public boolean canSelectPhoto() {
		return canSelectPhoto;
	}

	public boolean canSelectVideo() {
		return canSelectVideo;
	}

	public boolean isFixAspectRatio() {
		return fixAspectRatio;
	}

	public static class Builder {
		private final MediaOptions options = new MediaOptions();

		public Builder selectPhoto() {
			options.canSelectPhoto = true;
			return this;
		}

		public Builder selectVideo() {
			options.canSelectVideo = true;
			return this;
		}

		/** One item is picked at a time here, so only false is taken. */
		public Builder canSelectMultiVideo(boolean multi) {
			return this;
		}

		public Builder setFixAspectRatio(boolean fix) {
			options.fixAspectRatio = fix;
			return this;
		}

		/** This picker records no video, so there is nothing to warn of. */
		public Builder setShowWarningBeforeRecordVideo(boolean show) {
			return this;
		}

		public MediaOptions build() {
			return options;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt((canSelectPhoto ? 1 : 0) | (canSelectVideo ? 2 : 0) | (fixAspectRatio ? 4 : 0));
	}

	public static final Creator<MediaOptions> CREATOR = new Creator<MediaOptions>() {
		@Override
		public MediaOptions createFromParcel(Parcel in) {
			int bits = in.readInt();
			MediaOptions options = new MediaOptions();
			options.canSelectPhoto = (bits & 1) != 0;
			options.canSelectVideo = (bits & 2) != 0;
			options.fixAspectRatio = (bits & 4) != 0;
			return options;
		}

		@Override
		public MediaOptions[] newArray(int size) {
			return new MediaOptions[size];
		}
	};
}
