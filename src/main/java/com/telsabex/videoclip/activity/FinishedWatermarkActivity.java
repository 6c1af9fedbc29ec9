/*
 * Shows the app's finished work files in a grid. getWorks lists the files in
 * AllConstanceData.RootPath that end in a picture extension or mp4, newest modification first, and
 * the no_works view appears only when there are none. Each cell loads its picture through the
 * shared ImageLoader; for an mp4 it loads the file at the same path without the extension, the
 * preview stored beside the video.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.adapter.MyAbstractAdapter;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.camera.imageloader.ImageLoader;
import com.telsabex.videoclip.ui.view.ViewHolder;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The finished works: the watermarked pictures and videos in the app's folder, newest first, each
 * with its picture (a video with the preview saved beside it under its name without ".mp4").
 */
public class FinishedWatermarkActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finished_watermark);
		findViewById(R.id.back_finished).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		List<File> works = getWorks();
		findViewById(R.id.no_works).setVisibility(works.isEmpty() ? View.VISIBLE : View.GONE);
		((GridView) findViewById(R.id.works_grid)).setAdapter(new WorkAdapter(this, works));
	}

	static List<File> getWorks() {
		File[] files = new File(AllConstanceData.RootPath).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Only plain files count, and the name is lower-cased before matching, so
				// "CLIP.MP4" is kept as well.
				return file.isFile() && file.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|mp4)");
			}
		});
		// listFiles gives null when the folder is missing or unreadable, and that becomes an empty
		// list here.
		List<File> works = files == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(files));
		Collections.sort(works, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// The arguments are swapped so the larger, newer timestamp sorts first.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		return works;
	}

	class WorkAdapter extends MyAbstractAdapter<File> {
		WorkAdapter(Context context, List<File> works) {
			super(context, works, R.layout.item_finished_work);
		}

		@Override
		public void convert(ViewHolder helper, File item, int position) {
			String path = item.getPath();
			if (path.toLowerCase().endsWith(".mp4")) {
				// Drops the last four characters, so "/x/clip.mp4" loads the preview at "/x/clip".
				path = path.substring(0, path.length() - 4);
			}
			ImageView image = helper.getView(R.id.work_image);
			// Cleared first because grid cells are reused and would show the previous work's
			// picture until the new load finishes.
			image.setImageDrawable(null);
			ImageLoader.getInstance(ImageLoader.mThreadCount, ImageLoader.Type.LIFO).loadImage(path, image);
			helper.setText(R.id.work_name, item.getName());
		}
	}
}
