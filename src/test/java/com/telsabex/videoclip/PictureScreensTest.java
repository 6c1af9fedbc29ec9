/*
 * Checks the picture preview pager, the album grid, the multi-selection preview and the collage
 * screen on real picture and video files. Helpers here write one-colour pictures with AWT and
 * clips with ffmpeg onto the emulated external storage and register the pictures in the media
 * store; OtherVersionsTest reuses picture and video. Native graphics mode gives real decoded
 * bitmaps, so pixel values and sizes can be asserted. Background loads are awaited with until,
 * which alternates sleeping with running the main looper.
 */
package com.telsabex.videoclip;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telsabex.videoclip.activity.AblumActivity;
import com.telsabex.videoclip.activity.MultiImagePreviewActivity;
import com.telsabex.videoclip.activity.PicturesPreviewActivity;
import com.telsabex.videoclip.activity.PintuActivity;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.data.GetImageFolderSingleInstance;
import com.telsabex.videoclip.data.ImageFloder;
import com.telsabex.videoclip.host.DeviceMedia;
import com.telsabex.videoclip.ui.view.MyVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import vn.tungdx.mediapicker.MediaItem;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The album and the preview pager, on pictures and a video made here and put in the media store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureScreensTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** A w x h picture of one colour in the folder, with its media store row, dated t seconds. */
	static File picture(String dir, String name, int w, int h, int rgb, long t) throws Exception {
		// The path is relative to the external storage root, and parent folders are made as
		// needed. PNG is lossless and JPEG lossy, so callers compare JPEG pixels within a range.
		// The file time is set in milliseconds, t * 1000, while DATE_MODIFIED keeps seconds: with
		// t 2000, the file gets 2000000 and the row 2000.
		File f = new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
		f.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", f);
		f.setLastModified(t * 1000);
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
		v.put(MediaStore.Images.Media.MIME_TYPE, name.endsWith(".png") ? "image/png" : "image/jpeg");
		v.put(MediaStore.Images.Media.DATE_MODIFIED, t);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		return f;
	}

	/** The device's media scan, as at app start. */
	static void scan() {
		// GetImageFolderSingleInstance keeps its instance, its finished flag and both lists in
		// static fields. They are emptied and the instance dropped so that the next Instance call
		// starts from nothing and scans the files just made.
		ReflectionHelpers.setStaticField(GetImageFolderSingleInstance.class, "instance", null);
		ReflectionHelpers.setStaticField(GetImageFolderSingleInstance.class, "HasFinishScan", false);
		ReflectionHelpers.setStaticField(GetImageFolderSingleInstance.class, "mImageFolders", new ArrayList<ImageFloder>());
		ReflectionHelpers.setStaticField(GetImageFolderSingleInstance.class, "mImgs", new ArrayList<File>());
		GetImageFolderSingleInstance.Instance(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper (and the loader's threads) until the condition holds. */
	static void until(Callable<Boolean> done) throws Exception {
		// At most 100 rounds of a 50 ms sleep and a looper idle, about five seconds; a condition
		// still false after that fails the assertion. The sleep lets background loader threads
		// finish, and idle delivers what they posted.
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	static File video(File dir) throws Exception {
		// Needs ffmpeg on the path. It draws its test pattern at 320x240, 10 frames a second for 2
		// seconds, in yuv420p. -y overwrites, so each call into the same folder replaces one
		// clip.mp4, and a nonzero exit fails the test.
		File out = new File(dir, "clip.mp4");
		assertEquals(0, new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i",
				"testsrc=size=320x240:rate=10:duration=2", "-pix_fmt", "yuv420p", out.getPath()).inheritIO().start().waitFor());
		return out;
	}

	@Test
	public void previewPagesThroughPicturesAndAVideo() throws Exception {
		DeviceMedia.install();
		File red = picture("DCIM/Camera", "red.jpg", 200, 100, 0xff0000, 1000);
		File blue = picture("DCIM/Camera", "blue.png", 100, 200, 0x0000ff, 2000);
		File clip = video(red.getParentFile());
		File gif = new File(red.getParentFile(), "moving.gif");
		assertEquals(0, new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i",
				"testsrc=size=64x48:rate=5:duration=1", gif.getPath()).inheritIO().start().waitFor());
		Bundle value = new Bundle();
		StubServer.start();
		final String net = "http://templates.example/app/stick/green_triangle.png";// the server's picture, then local ones
		// SELECT_LIST mixes a local JPEG, the server's picture, a local PNG, a GIF and the clip.
		// Each page is tagged with its path or address, which page and findViewWithTag use to find
		// it, and the counter shows the position out of 5.
		value.putStringArrayList("SELECT_LIST", new ArrayList<String>(Arrays.asList(red.getPath(), net, blue.getPath(), gif.getPath(), clip.getPath())));
		PicturesPreviewActivity preview = Robolectric.buildActivity(PicturesPreviewActivity.class,
				new Intent(app, PicturesPreviewActivity.class).putExtra("VALUE", value)).setup().get();
		final ViewPager pager = preview.findViewById(R.id.viewpager);
		TextView counter = preview.findViewById(R.id.tv_num_of_images);
		assertEquals(View.INVISIBLE, preview.findViewById(R.id.btn_save_picture).getVisibility());// local files
		until(() -> page(pager, red).getDrawable() instanceof BitmapDrawable);
		// The red picture is 200x100, so (100, 50) is its centre. JPEG is lossy, hence a range
		// here instead of the exact match used for the blue PNG.
		int p = ((BitmapDrawable) page(pager, red).getDrawable()).getBitmap().getPixel(100, 50);
		assertTrue(Color.red(p) > 200 && Color.blue(p) < 60);
		assertEquals("1/5", counter.getText().toString());

		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// The server's page is found with its address as the tag, and its bitmap must be 64 wide.
		until(() -> ((ImageView) pager.findViewWithTag(net).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
		assertEquals(64, ((BitmapDrawable) ((ImageView) pager.findViewWithTag(net).findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("3/5", counter.getText().toString());
		until(() -> page(pager, blue).getDrawable() instanceof BitmapDrawable);
		assertEquals(Color.BLUE, ((BitmapDrawable) page(pager, blue).getDrawable()).getBitmap().getPixel(50, 100));

		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("4/5", counter.getText().toString());
		GifImageView moving = pager.findViewWithTag(gif.getPath()).findViewById(R.id.gifimage);
		// testsrc at 5 frames a second for one second makes a 5-frame GIF. It plays in its
		// GifImageView while the page's plain image view is GONE.
		assertEquals(5, ((GifDrawable) moving.getDrawable()).getNumberOfFrames());
		assertEquals(View.GONE, page(pager, gif).getVisibility());

		pager.setCurrentItem(4);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5/5", counter.getText().toString());
		View videoPage = pager.findViewWithTag(clip.getPath());
		ImageView poster = videoPage.findViewById(R.id.img_view_background);
		assertEquals(320, ((BitmapDrawable) poster.getDrawable()).getBitmap().getWidth());// the first frame
		// After play and 100 ms of looper time, the video view must replace the poster, with the
		// clip's path and its 320 width.
		videoPage.findViewById(R.id.button_play).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		MyVideoView video = videoPage.findViewById(R.id.video_layout);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(View.INVISIBLE, poster.getVisibility());
		assertEquals(clip.getPath(), shadowOf(video).getVideoPath());
		assertEquals(320, video.getVideoWidth());

		// opened from the material library: the save button saves the picture shown
		value.putBoolean("SOURCE", true);
		PicturesPreviewActivity library = Robolectric.buildActivity(PicturesPreviewActivity.class,
				new Intent(app, PicturesPreviewActivity.class).putExtra("VALUE", value)).setup().get();
		final ViewPager pages = library.findViewById(R.id.viewpager);
		// Page 2 is the blue picture, 100x200, while red is 200x100. A saved height of 200
		// therefore shows that the page on screen was saved, not the first one.
		pages.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		until(() -> page(pages, blue).getDrawable() instanceof BitmapDrawable);
		// The new file is the listing after the save minus the listing before, because PicturePath
		// can hold files from earlier tests.
		List<File> before = Arrays.asList(new File(AllConstanceData.PicturePath).listFiles());
		library.findViewById(R.id.btn_save_picture).performClick();
		assertEquals("保存素材成功！", ShadowToast.getTextOfLatestToast());
		List<File> now = new ArrayList<File>(Arrays.asList(new File(AllConstanceData.PicturePath).listFiles()));
		now.removeAll(before);
		android.graphics.Bitmap kept = BitmapFactory.decodeFile(now.get(0).getPath());
		assertEquals(200, kept.getHeight());// the tall blue one
		p = kept.getPixel(50, 100);
		assertTrue(Color.blue(p) > 200 && Color.red(p) < 60);
	}

	@Test
	public void albumPicksSeveralPicturesToShareOrPreview() throws Exception {
		DeviceMedia.install();
		// a and b go in DCIM/Camera at 1000 and 2000, and c in Pictures/Saved at 3000. The grid
		// leads with a null camera cell, then lists newest first: c, b, a. Positions include that
		// cell, so position 3 is a and position 1 is c.
		File a = picture("DCIM/Camera", "a.jpg", 40, 30, 0xff0000, 1000);
		File b = picture("DCIM/Camera", "b.jpg", 40, 30, 0x00ff00, 2000);
		File c = picture("Pictures/Saved", "c.png", 40, 30, 0x0000ff, 3000);
		scan();
		AblumActivity album = Robolectric.buildActivity(AblumActivity.class).setup().get();
		GridView grid = album.findViewById(R.id.select_gridview);
		TextView share = album.findViewById(R.id.picture_sure);
		assertEquals(app.getString(R.string.ablum_name), ((TextView) album.findViewById(R.id.picture_title)).getText().toString());
		assertEquals(4, grid.getAdapter().getCount());// the camera cell, then the newest first
		assertNull(grid.getAdapter().getItem(0));
		assertEquals(c, grid.getAdapter().getItem(1));
		assertEquals(a, grid.getAdapter().getItem(3));
		assertFalse(album.findViewById(R.id.btn_review_images).isEnabled());

		// Ticking a and then c puts a count of 2 on the share label. Review stays disabled until
		// something is ticked.
		grid.performItemClick(null, 3, 3);
		grid.performItemClick(null, 1, 1);
		assertEquals(app.getString(R.string.share_name) + "(2)", share.getText().toString());
		// the folder popup: one folder, the ticks stay
		album.findViewById(R.id.all_pics_layout).performClick();
		ListView folders = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.id_list_dir);
		assertEquals(3, folders.getAdapter().getCount());// all, DCIM/Camera, Pictures/Saved
		// Choosing the Camera folder shows only b and a, and ticks made in the all view survive.
		// Ticking b makes 3, and the second click unticks it, back to 2.
		folders.performItemClick(null, 1, 1);
		assertEquals("Camera", ((TextView) album.findViewById(R.id.btn_choose_dir)).getText().toString());
		assertEquals(Arrays.asList(null, b, a), Arrays.asList(grid.getAdapter().getItem(0), grid.getAdapter().getItem(1), grid.getAdapter().getItem(2)));
		grid.performItemClick(null, 1, 1);
		assertEquals(app.getString(R.string.share_name) + "(3)", share.getText().toString());
		grid.performItemClick(null, 1, 1);// untick

		// Share and review both carry a then c, the order they were ticked in, not the grid's
		// order.
		share.performClick();
		Intent chooser = shadowOf(album).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(Arrays.asList(Uri.fromFile(a), Uri.fromFile(c)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		album.findViewById(R.id.btn_review_images).performClick();
		Intent review = shadowOf(album).getNextStartedActivity();
		assertEquals(PicturesPreviewActivity.class.getName(), review.getComponent().getClassName());
		assertEquals(Arrays.asList(a.getPath(), c.getPath()), review.getBundleExtra("VALUE").getStringArrayList("SELECT_LIST"));
	}

	@Test
	public void multiSelectionPreviewDropsPicturesFromTheSelection() throws Exception {
		DeviceMedia.install();
		File a = picture("DCIM/Camera", "a.jpg", 40, 30, 0xff0000, 1000);
		File b = picture("DCIM/Camera", "b.jpg", 40, 30, 0x00ff00, 2000);
		Bundle selected = new Bundle();
		// The selection goes in as AllSelected inside the All_Select bundle. Delete drops the
		// shown picture, a, so the counter falls from 1/2 to 1/1. Confirm returns the rest, b,
		// under All and Left_Select with RESULT_OK.
		selected.putStringArrayList("AllSelected", new ArrayList<String>(Arrays.asList(a.getPath(), b.getPath())));
		MultiImagePreviewActivity preview = Robolectric.buildActivity(MultiImagePreviewActivity.class,
				new Intent(app, MultiImagePreviewActivity.class).putExtra("All_Select", selected)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1/2", ((TextView) preview.findViewById(R.id.tv_num_of_images)).getText().toString());
		preview.findViewById(R.id.photo_bt_del).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1/1", ((TextView) preview.findViewById(R.id.tv_num_of_images)).getText().toString());
		assertTrue(a.exists());// dropped from the selection only
		preview.findViewById(R.id.btn_to_confirm).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		assertEquals(Arrays.asList(b.getPath()), shadowOf(preview).getResultIntent().getBundleExtra("All").getStringArrayList("Left_Select"));
	}

	@Test
	public void collageIsSavedAsAPicture() throws Exception {
		DeviceMedia.install();
		File a = picture("DCIM/Camera", "a.jpg", 80, 60, 0xff0000, 1000);
		PintuActivity pintu = Robolectric.buildActivity(PintuActivity.class).setup().get();
		assertEquals(app.getString(R.string.pintu_title), ((TextView) pintu.findViewById(R.id.model_title_name)).getText().toString());
		// Confirming with no picture must fail with the covert_template_fail toast. A photo item
		// whose cropped Uri is the file itself is then passed back twice, as the picker's result
		// and then as the crop screen's, both under extra_media_selected.
		pintu.findViewById(R.id.btnConfirm).performClick();
		until(() -> app.getString(R.string.covert_template_fail).equals(ShadowToast.getTextOfLatestToast()));// nothing on it yet
		// a picture, as the editor's picker and crop screen hand it back
		MediaItem item = new MediaItem(MediaItem.PHOTO, Uri.fromFile(a));
		item.setUriCropped(Uri.fromFile(a));
		pintu.findViewById(R.id.btnAddImageView).performClick();
		Intent pick = shadowOf(pintu).getNextStartedActivity();
		shadowOf(pintu).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("extra_media_selected", new ArrayList<MediaItem>(Arrays.asList(item))));
		Intent crop = shadowOf(pintu).getNextStartedActivity();
		shadowOf(pintu).receiveResult(crop, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("extra_media_selected", new ArrayList<MediaItem>(Arrays.asList(item))));
		shadowOf(Looper.getMainLooper()).idle();
		File folder = new File(AllConstanceData.OutWatermarkPicturePath);// shared by the tests of a run
		// Names present before the save are removed from the later listing, so only the new file
		// remains. It must be one decodable PNG, and its path must have been handed to the media
		// scanner.
		List<String> before = folder.exists() ? Arrays.asList(folder.list()) : new ArrayList<String>();
		pintu.findViewById(R.id.btnConfirm).performClick();
		until(() -> "保存成功!".equals(ShadowToast.getTextOfLatestToast()));
		List<String> saved = new ArrayList<String>(Arrays.asList(folder.list()));
		saved.removeAll(before);
		assertEquals(1, saved.size());
		File png = new File(folder, saved.get(0));
		assertTrue(png.getName().endsWith(".png") && BitmapFactory.decodeFile(png.getPath()).getWidth() > 0);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(png.getPath()));
	}

	private static ImageView page(ViewPager pager, File file) {
		// Pages are tagged with the file path, and their plain image view has the id image; the
		// GIF page also holds a gifimage view.
		return pager.findViewWithTag(file.getPath()).findViewById(R.id.image);
	}
}
