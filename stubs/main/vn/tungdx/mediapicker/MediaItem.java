/* Stand-in for the media picker library (vn.tungdx.mediapicker), which no registry serves: a MediaStore picker and a crop screen, with only the members the app calls. */
package vn.tungdx.mediapicker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

/** A picked photo or video: its MediaStore Uri, and the file of its cropped copy once cropped. */
public class MediaItem implements Parcelable {
	public static final int PHOTO = 1;
	public static final int VIDEO = 2;
	private final int type;
	private final Uri uriOrigin;
	private Uri uriCropped;

	public MediaItem(int type, Uri uriOrigin) {
		this.type = type;
		this.uriOrigin = uriOrigin;
	}

	public boolean isPhoto() {
		return type == PHOTO;
	}

	public void setUriCropped(Uri uriCropped) {
		this.uriCropped = uriCropped;
	}

	public String getPathOrigin(Context context) {
		return path(context, uriOrigin);
	}

	public String getPathCropped(Context context) {
		return path(context, uriCropped);
	}

	/** The file behind a file: Uri, or the DATA column of a MediaStore row. */
	static String path(Context context, Uri uri) {
		if (uri == null || "file".equals(uri.getScheme())) {
			return uri == null ? null : uri.getPath();
		}
		Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeParcelable(uriOrigin, flags);
		dest.writeParcelable(uriCropped, flags);
	}

	public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
		@Override
		public MediaItem createFromParcel(Parcel in) {
			MediaItem item = new MediaItem(in.readInt(), (Uri) in.readParcelable(Uri.class.getClassLoader()));
			item.uriCropped = in.readParcelable(Uri.class.getClassLoader());
			return item;
		}

		@Override
		public MediaItem[] newArray(int size) {
			return new MediaItem[size];
		}
	};
}
