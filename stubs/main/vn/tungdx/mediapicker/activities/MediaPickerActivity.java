/* Stand-in for the media picker library (vn.tungdx.mediapicker), which no registry serves: a MediaStore picker and a crop screen, with only the members the app calls. */
package vn.tungdx.mediapicker.activities;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.imageloader.MediaImageLoader;
import vn.tungdx.mediapicker.imageloader.MediaImageLoaderImpl;

/**
 * A grid of the device's photos and/or videos from MediaStore, newest first; a tap returns that item
 * under "extra_media_selected".
 */
public class MediaPickerActivity extends Activity implements FragmentHost {
	public static final String EXTRA_MEDIA_OPTIONS = "extra_media_options";
	public static final String EXTRA_MEDIA_SELECTED = "extra_media_selected";
	private final ArrayList<MediaItem> items = new ArrayList<MediaItem>();
	private final ArrayList<String> paths = new ArrayList<String>();

	public static void open(Activity activity, int requestCode, MediaOptions options) {
		activity.startActivityForResult(new Intent(activity, MediaPickerActivity.class).putExtra(EXTRA_MEDIA_OPTIONS, options), requestCode);
	}

	public static ArrayList<MediaItem> getMediaItemSelected(Intent data) {
		return data == null ? null : data.<MediaItem>getParcelableArrayListExtra(EXTRA_MEDIA_SELECTED);
	}

	@Override
	public MediaImageLoader getImageLoader() {
		return new MediaImageLoaderImpl(getApplicationContext());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MediaOptions options = getIntent().getParcelableExtra(EXTRA_MEDIA_OPTIONS);
		if (options == null || options.canSelectPhoto()) {
			load(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaItem.PHOTO);
		}
		if (options != null && options.canSelectVideo()) {
			load(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaItem.VIDEO);
		}
		final MediaImageLoader loader = getImageLoader();
		final int size = getResources().getDisplayMetrics().widthPixels / 3;
		GridView grid = new GridView(this);
		grid.setNumColumns(3);
		grid.setAdapter(new BaseAdapter() {
			public int getCount() {
				return items.size();
			}

			public Object getItem(int position) {
				return items.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				FrameLayout cell = new FrameLayout(MediaPickerActivity.this);
				cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
				cell.setBackgroundColor(Color.DKGRAY);
				File file = new File(paths.get(position));
				if (items.get(position).isPhoto()) {
					ImageView image = new ImageView(MediaPickerActivity.this);
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					cell.addView(image);
					loader.displayImage(Uri.fromFile(file), image);
				} else {
					// Videos show only their file name in this stub, whereas the library's grid
					// shows a thumbnail for them.
					TextView name = new TextView(MediaPickerActivity.this);
					name.setText(file.getName());
					name.setTextColor(Color.WHITE);
					name.setGravity(Gravity.CENTER);
					cell.addView(name);
				}
				return cell;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In this stub a single tap returns one item and closes the picker at once, and
				// any multi-selection settings in MediaOptions are ignored; the library's picker
				// lets the user select several items before confirming.
				ArrayList<MediaItem> selected = new ArrayList<MediaItem>();
				selected.add(items.get(position));
				setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EXTRA_MEDIA_SELECTED, selected));
				finish();
			}
		});
		setContentView(grid);
	}

	/** The rows of one kind whose file is there, newest first. */
	private void load(Uri table, int type) {
		Cursor c = getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA},
				null, null, MediaStore.MediaColumns.DATE_MODIFIED + " desc");
		if (c == null) {
			return;
		}
		while (c.moveToNext()) {
			if (c.getString(1) != null && new File(c.getString(1)).isFile()) {
				items.add(new MediaItem(type, ContentUris.withAppendedId(table, c.getLong(0))));
				paths.add(c.getString(1));
			}
		}
		c.close();
	}
}
