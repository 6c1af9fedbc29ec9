/*
 * Exercises two data singletons under Robolectric: the background image scan of
 * GetImageFolderSingleInstance and the font list built by GetFontTTFSingleInstance. image() writes
 * a real small image under external storage with a chosen modification time and, when a MIME type
 * is given, a matching MediaStore row, so the scan meets files and rows that can disagree.
 * awaitScan() polls the singleton's static finish flag, which is why the scan test first resets
 * the singleton's static fields by reflection and then calls Instance to start a fresh scan.
 * names() turns a file list into file names so order can be compared as one string.
 */
package com.telsabex.videoclip.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.os.Environment;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import com.telsabex.videoclip.host.DeviceMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

	/** Writes a real image (format from the suffix), dated t seconds, with a MediaStore row when mime is given. */
	private File image(String dir, String name, long t, String mime) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), dir + "/" + name);
		f.getParentFile().mkdirs();
		// The suffix is lowercased, so d.JPG is written with the jpg writer; png and gif use their
		// own writer and any other suffix is written as JPEG.
		String fmt = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), fmt.equals("png") || fmt.equals("gif") ? fmt : "jpg", f);
		// The file time is in milliseconds and the MediaStore date in seconds, so the same t gives
		// both the same moment.
		f.setLastModified(t * 1000);
		if (mime != null) {
			ContentValues v = new ContentValues();
			v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
			v.put(MediaStore.Images.Media.MIME_TYPE, mime);
			v.put(MediaStore.Images.Media.DATE_MODIFIED, t);
			RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		}
		return f;
	}

	private static void awaitScan() throws InterruptedException {
		// At most 200 polls of 50 ms, about ten seconds; the assertion after the loop turns a
		// timeout into a failure.
		for (int i = 0; i < 200 && !GetImageFolderSingleInstance.getFinishFlag(); i++) {
			Thread.sleep(50);
		}
		assertTrue(GetImageFolderSingleInstance.getFinishFlag());
	}

	private static List<String> names(List<File> files) {
		List<String> l = new ArrayList<String>();
		for (File f : files) l.add(f.getName());
		return l;
	}

	@Test
	public void imageScan_groupsMediaStoreImagesByFolder_newestFirst() throws Exception {
		DeviceMedia.install();
		// Times are chosen so newest-first order is d (4000), b (3000), c (2000), a (1000).
		image("DCIM/A", "a.jpg", 1000, "image/jpeg");
		File b = image("DCIM/A", "b.png", 3000, "image/png");
		image("DCIM/A", "c.gif", 2000, null);// no row: listed with its folder
		image("Pictures/B", "d.JPG", 4000, "image/jpeg");
		image("Pictures/C", "e.gif", 5000, "image/gif");// a gif row alone does not make a folder
		image("DCIM/A", "gone.jpg", 6000, "image/jpeg").delete();// row of a deleted file

		ReflectionHelpers.setStaticField(GetImageFolderSingleInstance.class, "instance", null);// as at app start
		ReflectionHelpers.setStaticField(GetImageFolderSingleInstance.class, "HasFinishScan", false);// (other tests of the run scan too)
		// Fresh lists, so results from an earlier scan in the same process cannot add to the
		// counts.
		ReflectionHelpers.setStaticField(GetImageFolderSingleInstance.class, "mImageFolders", new ArrayList<ImageFloder>());
		ReflectionHelpers.setStaticField(GetImageFolderSingleInstance.class, "mImgs", new ArrayList<File>());
		GetImageFolderSingleInstance scan = GetImageFolderSingleInstance.Instance(RuntimeEnvironment.getApplication());
		awaitScan();
		List<ImageFloder> folders = scan.getImageFolderArrayList();
		assertEquals(2, folders.size());
		assertEquals("A", folders.get(0).getName());
		assertEquals(3, folders.get(0).getCount());
		// b.png, the newest file in A at 3000, is the folder's first image.
		assertEquals(b.getAbsolutePath(), folders.get(0).getFirstImagePath());
		assertEquals("B", folders.get(1).getName());
		assertEquals(1, folders.get(1).getCount());
		// Every listed image across folders, newest first; e.gif and gone.jpg are absent.
		assertEquals("[d.JPG, b.png, c.gif, a.jpg]", names(scan.getImgListFile()).toString());

		// a saved picture, then the rescans that two quick saves start
		image("Pictures/B", "f.png", 7000, "image/png");
		// Two back-to-back calls, as two quick saves would make; only the state after both is
		// checked.
		scan.flashInit();
		scan.flashInit();
		awaitScan();
		Thread.sleep(500);// (the replaced scan has ended too)
		assertEquals("[f.png, d.JPG, b.png, c.gif, a.jpg]", names(scan.getImgListFile()).toString());
		// Folder B now holds d.JPG and f.png.
		assertEquals(2, scan.getImageFolderArrayList().get(1).getCount());
	}

	@Test
	public void fontList_builtInFontsThenLocalTtfNamedFromTheFont() throws Exception {
		File fontDir = new File(AllConstanceData.FontTypeFacePath);
		File systemDir = new File(AllConstanceData.DefaultSystemFontPath);
		fontDir.mkdirs();
		systemDir.mkdirs();
		// a real TrueType font the machine has (Robolectric's runtime ships Android's fonts)
		InputStream in = DataTest.class.getResourceAsStream("/fonts/NotoSansOgham-Regular.ttf");
		Files.copy(in, new File(fontDir, "my.ttf").toPath(), StandardCopyOption.REPLACE_EXISTING);
		in.close();
		// The dot-prefixed copy in the system folder is expected to be skipped: the 14 entries are
		// twelve built-in fonts plus my.ttf and bad.TTF, the latter showing that an upper-case
		// suffix is accepted.
		Files.copy(new File(fontDir, "my.ttf").toPath(), new File(systemDir, ".hidden.ttf").toPath(), StandardCopyOption.REPLACE_EXISTING);
		FileOutputStream bad = new FileOutputStream(new File(systemDir, "bad.TTF"));
		bad.write("not a font".getBytes());
		bad.close();

		GetFontTTFSingleInstance.instance().init();
		List<GetFontTTFSingleInstance.FontInfo> list = GetFontTTFSingleInstance.instance().getFontArrayList();
		// Twelve built-in entries at positions 0 to 11, then the local files.
		assertEquals(14, list.size());
		assertEquals("毛泽东字体(2.4M)", list.get(0).showName);
		assertEquals("http://fonts.example/ttf/Motorless-Hammered.ttf", list.get(11).url);
		// A built-in entry carries a download url and sits under FontOfficialTypeFacePath with the
		// same file name its url ends in.
		assertEquals(AllConstanceData.FontOfficialTypeFacePath + File.separator + "Motorless-Hammered.ttf",
				list.get(11).getFontAbsolutePath());
		// A local font is named from the name stored inside the font file, not from its file name,
		// and has no url.
		assertEquals("Noto Sans Ogham104uh", list.get(12).showName);
		assertNull(list.get(12).url);
		assertEquals(new File(fontDir, "my.ttf").getAbsolutePath(), list.get(12).getFontAbsolutePath());
		assertEquals("bad.TTF", list.get(13).showName);// unreadable font: the file name stays
	}
}
