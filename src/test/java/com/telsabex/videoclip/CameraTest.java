/*
 * Robolectric tests that drive the watermark camera screen on a simulated phone and check what it
 * stores, what it sets on the camera and what it writes to disk. Before each test, `device`
 * registers a back camera (id 0) and a front camera (id 1) with `ShadowCamera`, grants the camera
 * permission and gives the back camera four flash modes. Most tests store preferences through
 * `MyConfig` before `open` builds the activity, then click or touch its views. They check the
 * preferences, `parameters()` of camera 0, and the `CAM_` files in the shared picture folder.
 * `pictures` compares that folder against a snapshot taken earlier, so files left by other tests
 * are not counted.
 */
package com.telsabex.videoclip;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.moutian.manager.CoverImageManager;
import com.telsabex.videoclip.activity.CameraActivity;
import com.telsabex.videoclip.activity.FinishedWatermarkActivity;
import com.telsabex.videoclip.activity.StickActivity;
import com.telsabex.videoclip.camera.view.CameraContainer;
import com.telsabex.videoclip.camera.view.CameraView.FlashMode;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.host.DeviceMedia;
import com.telsabex.videoclip.host.ShadowDeviceCamera;
import com.telsabex.videoclip.ui.view.ImgWaterMarkImageView;
import com.telsabex.videoclip.utils.MyConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The watermark camera's jobs and the rules they rest on, on a phone with a back camera (flash) and a front one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
	/**
	 * The application whose shadow records popups, toasts and permissions, and whose preferences
	 * `MyConfig` reads and writes.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void device() {
		// Camera infos must be registered before anything opens a camera, including the
		// `parameters()` call at the end of this method.
		DeviceMedia.install();
		Camera.CameraInfo back = new Camera.CameraInfo();
		// A sensor turned by 90 degrees: a 640x480 picture size is labelled "480X640" and saved as
		// 480 wide by 640 high.
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		// The back camera keeps the default `facing` of 0, which is `CAMERA_FACING_BACK`; only the
		// front one sets it.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);// as the user does when the main screen asks
		// The flash tests cycle through exactly these four modes on the back camera; the front
		// camera is given none here.
		shadowOf(parameters()).setSupportedFlashModes("off", "on", "auto", "torch");
	}

	/** The back camera's parameters (the device keeps them per camera). */
	private static Camera.Parameters parameters() {
		// Each call opens camera 0, so `ShadowCamera.getLastOpenedCameraId` reports 0 afterwards.
		// The switch test reads that id before calling this.
		return Camera.open(0).getParameters();
	}

	private static void idle(long ms) {
		// Runs the main looper's tasks that fall due within `ms`, advancing the simulated clock by
		// that much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static CameraActivity open() {
		// `setup()` takes the activity through create, start, resume and visible. The 300 ms idle
		// then lets the tasks it posts with short delays run before a test looks at it.
		CameraActivity a = Robolectric.buildActivity(CameraActivity.class).setup().get();
		idle(300);
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int icon(Activity a) {
		// The resource id the flash button's drawable was built from, so it can be compared with
		// `R.drawable` constants.
		return shadowOf(((ImageView) a.findViewById(R.id.btn_flash_mode)).getDrawable()).getCreatedFromResId();
	}

	/** The camera's pictures but those given (the folder is shared by the tests). */
	private static List<File> pictures(List<File> but) {
		List<File> found = new ArrayList<File>();
		// `listFiles` returns null while the folder does not exist yet; that case is treated as an
		// empty folder.
		File[] files = new File(AllConstanceData.PicturePath).listFiles();
		for (File f : files == null ? new File[0] : files) {
			if (f.getName().startsWith("CAM_") && !but.contains(f)) found.add(f);
		}
		return found;
	}

	/** {left, top, right, bottom} of the reddish pixels. */
	private static int[] redBox(Bitmap b) {
		// The box starts inverted, with left and top at the bitmap size and right and bottom at
		// -1. Each reddish pixel widens it, and right and bottom are exclusive. One hit at (3, 4)
		// gives {3, 4, 4, 5}, a box 1 pixel wide. With no hit, right stays below left.
		int[] box = { b.getWidth(), b.getHeight(), -1, -1 };
		for (int x = 0; x < b.getWidth(); x++) {
			for (int y = 0; y < b.getHeight(); y++) {
				int p = b.getPixel(x, y);
				if (Color.red(p) > 180 && Color.blue(p) < 100) {
					box = new int[] { Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x + 1), Math.max(box[3], y + 1) };
				}
			}
		}
		return box;
	}

	@Test
	public void opensWithTheStoredFlashModeAndTheMiddleSize() {
		// The stored ordinal is read when the activity starts, so it must be written before
		// `open`.
		MyConfig.setDefaultFashMode(app, FlashMode.TORCH.ordinal());
		CameraActivity a = open();
		assertEquals(R.drawable.btn_flash_torch, icon(a));
		assertEquals("torch", parameters().getFlashMode());
		// no 1920x1080 among 320x240, 640x480, 800x600: the middle one, shown upright
		assertEquals("480X640", text(a, R.id.my_size));
		// Only the label is turned upright; the camera itself keeps the landscape width of 640.
		assertEquals(640, parameters().getPictureSize().width);
	}

	@Test
	public void flashCyclesOffAutoTorchOnAndIsStored() {
		CameraActivity a = open();// nothing stored: the camera's own mode
		assertEquals(R.drawable.btn_flash_off, icon(a));
		// The order after off: auto, torch, on, off. Four clicks bring the button back to where it
		// started.
		int[] icons = { R.drawable.btn_flash_auto, R.drawable.btn_flash_torch, R.drawable.btn_flash_on, R.drawable.btn_flash_off };
		FlashMode[] modes = { FlashMode.AUTO, FlashMode.TORCH, FlashMode.ON, FlashMode.OFF };
		for (int i = 0; i < 4; i++) {
			a.findViewById(R.id.btn_flash_mode).performClick();
			// Each click stores the new mode at once, not only when the screen closes.
			assertEquals(modes[i].ordinal(), MyConfig.getDefaultFashMode(app));
			assertEquals(icons[i], icon(a));
			// The lowercase enum names match the camera's own flash mode strings.
			assertEquals(modes[i].name().toLowerCase(), parameters().getFlashMode());
		}
	}

	@Test
	public void deviceWith1080pTakesItAndTheSizeListLabelsRatios() {
		// Overrides the back camera's supported picture sizes before the activity reads them.
		parameters().set("picture-size-values", "640x480,1920x1080,1280x960,960x960,800x480");
		CameraActivity a = open();
		// When 1920x1080 is offered it is chosen over the middle entry.
		assertEquals("1080X1920", text(a, R.id.my_size));
		a.findViewById(R.id.btn_other_setting).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ListView list = popup.getContentView().findViewById(R.id.picture_size_settings);
		List<Object> labels = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) labels.add(list.getAdapter().getItem(i));
		// Every size is listed upright in device order. 4:3 sizes get "(3:4)", 16:9 gets "(9:16)"
		// and square gets "(1:1)"; 800x480 gets no ratio prefix.
		assertEquals(Arrays.asList("(3:4)480x640", "(9:16)1080x1920", "(3:4)960x1280", "(1:1)960x960", "480x800"), labels);
		// Position 2 is 1280x960. Choosing it closes the popup and updates both the label and the
		// camera.
		list.performItemClick(null, 2, 2);
		assertFalse(popup.isShowing());
		assertEquals("960X1280", text(a, R.id.my_size));
		assertEquals(1280, parameters().getPictureSize().width);
	}

	@Test
	public void switchOpensTheOtherCameraAndTheAlphaBarRemakesTheMark() {
		CameraActivity a = open();
		// Each press of the switch opens the other camera id: first 1, then 0 again.
		a.findViewById(R.id.btn_switch_camera).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		a.findViewById(R.id.btn_switch_camera).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		CameraContainer c = a.findViewById(R.id.container);
		View bar = c.getVerticalAlphaSeekBar();
		long t = SystemClock.uptimeMillis();
		// The bar maps its top to 100 and its bottom to 0. A touch a quarter of the way down gives
		// 100 - 25 = 75, and halfway down gives 50.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, bar.getHeight() / 4f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, bar.getHeight() / 4f, 0));
		assertEquals(75, MyConfig.getDefaultWatermarkAlpha(app));
		Bitmap mark = c.getWaterMarkImageView().getWaterMarkBitmap();
		int max = 0;
		for (int x = 0; x < mark.getWidth(); x++) {
			for (int y = 0; y < mark.getHeight(); y++) max = Math.max(max, Color.alpha(mark.getPixel(x, y)));
		}
		// The mark is redrawn at the new alpha: its most opaque pixel is about 255 * 75 / 100 =
		// 191, within 3.
		assertEquals(255 * 75 / 100, max, 3);
		// a picture mark whose file is gone: the bar, released again, leaves no mark
		MyConfig.setDefaultWatermarkWatermarkType(app, MyConfig.WATERMARK_TYPE_PICTURE);
		MyConfig.setDefaultWatermarkPath(app, new File(AllConstanceData.PicturePath, "gone.png").getPath());
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, bar.getHeight() / 2f, 0));
		assertEquals(50, MyConfig.getDefaultWatermarkAlpha(app));
		assertNull(c.getWaterMarkImageView().getWaterMarkBitmap());
	}

	@Test
	public void textAndStickerMarksFromTheMarkButton() throws Exception {
		CameraActivity a = open();
		ImgWaterMarkImageView view = ((CameraContainer) a.findViewById(R.id.container)).getWaterMarkImageView();
		a.findViewById(R.id.btn_save).performClick();
		// The mark button offers four kinds of mark. This test uses item 0 for text and item 2 for
		// a sticker.
		assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Lets the posted work run so the toast appears and the text dialog fragment is attached.
		idle(0);
		assertEquals(app.getString(R.string.long_press_select_pics), ShadowToast.getTextOfLatestToast());
		// The text entry dialog is found by its fragment tag.
		View dialog = ((DialogFragment) a.getFragmentManager().findFragmentByTag("watermarkSetting")).getView();
		((EditText) dialog.findViewById(R.id.edtInput)).setText("Camera");
		dialog.findViewById(R.id.sure).performClick();
		assertEquals("Camera", MyConfig.getDefaultWatermarkText(app));
		assertEquals(MyConfig.WATERMARK_TYPE_WORD, MyConfig.getDefaultWatermarkWatermarkType(app));
		Bitmap text = view.getWaterMarkBitmap();
		// A one-line text such as "Camera" gives a mark wider than it is tall.
		assertTrue(text.getWidth() > text.getHeight());

		// Started before the sticker screen is built.
		StubServer.start();
		a.findViewById(R.id.btn_save).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent pick = shadowOf(a).getNextStartedActivity();
		// The intent the camera screen started is used to build the sticker screen directly, so
		// its result can be handed back.
		StickActivity store = Robolectric.buildActivity(StickActivity.class, pick).setup().get();
		// Up to 400 rounds of 25 ms of real time, about 10 s. Each round runs the looper and
		// clicks the first sticker once the grid has laid out a child, until the screen finishes.
		// `Thread.sleep` gives background work real time, while `idle(0)` runs what it posts.
		for (int i = 0; i < 400 && !store.isFinishing(); i++) {
			GridView grid = store.findViewById(R.id.classify_grid);
			if (grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() > 0 && grid.getChildCount() > 0) {
				grid.performItemClick(grid.getChildAt(0), 0, 0);
			}
			Thread.sleep(25);
			idle(0);
		}
		// Delivers the sticker screen's result to the camera screen, as the system would when it
		// returns.
		shadowOf(a).receiveResult(pick, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		assertEquals(MyConfig.WATERMARK_TYPE_STICK, MyConfig.getDefaultWatermarkWatermarkType(app));
		Bitmap stick = view.getWaterMarkBitmap();
		// The sticker mark is 200 pixels wide. Its centre pixel matches the sticker decoded from
		// the stored path by `CoverImageManager.getStickEncrypt`.
		assertEquals(200, stick.getWidth());
		assertEquals(CoverImageManager.getStickEncrypt(MyConfig.getDefaultWatermarkPath(app)).getPixel(100, 100), stick.getPixel(100, 100));
	}

	@Test
	public void twoPressesSaveTheMarkedPictureAndItsThumbnailOpensTheWorks() {
		MyConfig.setDefaultWatermarkTex(app, "Mark");
		// A red background makes the mark findable by `redBox` in the saved picture.
		MyConfig.setDefaultWatermarkBackgroundColor(app, Color.RED);// the mark is a red box
		// Snapshot of the existing pictures, so only files written by this test are counted.
		List<File> before = pictures(new ArrayList<File>());
		CameraActivity a = open();
		ImgWaterMarkImageView view = ((CameraContainer) a.findViewById(R.id.container)).getWaterMarkImageView();
		Bitmap mark = view.getWaterMarkBitmap();
		View shutter = a.findViewById(R.id.btn_shutter_camera);
		// The first press only takes the picture: the shutter shows the save label, the cancel
		// button appears, and nothing is written yet.
		shutter.performClick();
		idle(0);// the camera delivers
		assertEquals(app.getString(R.string.save_name), text(a, R.id.btn_shutter_camera));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_shutter_cancel).getVisibility());
		assertTrue(pictures(before).isEmpty());
		// The second press saves and clears the shutter label.
		shutter.performClick();
		idle(0);
		assertEquals("", text(a, R.id.btn_shutter_camera));
		File saved = pictures(before).get(0);
		Bitmap photo = BitmapFactory.decodeFile(saved.getPath());
		assertEquals(480, photo.getWidth());// 640x480, turned upright
		assertEquals(640, photo.getHeight());
		// Masking with 0xffffff drops the alpha, so only the colour is compared with the frame
		// colour of the simulated camera.
		assertEquals(ShadowDeviceCamera.FRAME_RGB, photo.getPixel(5, 5) & 0xffffff, 0x030303);
		// the mark in the middle, as large against the picture as it was shown over it
		float shown = Math.min(view.getWidth() / 480f, view.getHeight() / 640f);
		int[] box = redBox(photo);
		assertEquals(mark.getWidth() / shown, box[2] - box[0], 3);
		assertEquals(mark.getHeight() / shown, box[3] - box[1], 3);
		// The box is centred at half of 480x640, where the mark was placed over the preview.
		assertEquals(240, (box[0] + box[2]) / 2f, 3);
		assertEquals(320, (box[1] + box[3]) / 2f, 3);
		// A thumbnail with the same file name is written to the `thumbnail` subfolder.
		assertTrue(new File(AllConstanceData.PicturePath + "/thumbnail", saved.getName()).isFile());
		// back at the preview, the mark can be moved again
		float x = view.getCenterPoint().x, y = view.getCenterPoint().y;
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			// The press lands on the centre, and the move and release land 40 pixels to the right,
			// so the centre should shift by exactly 40.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x + (action == MotionEvent.ACTION_DOWN ? 0 : 40), y, 0));
		}
		assertEquals(x + 40, view.getCenterPoint().x, 0.1);

		// The thumbnail button opens the finished-works screen, and the picture just saved is the
		// first item of its grid.
		a.findViewById(R.id.btn_thumbnail).performClick();
		Intent works = shadowOf(a).getNextStartedActivity();
		assertEquals(FinishedWatermarkActivity.class.getName(), works.getComponent().getClassName());
		GridView grid = Robolectric.buildActivity(FinishedWatermarkActivity.class, works).setup().get().findViewById(R.id.works_grid);
		assertEquals(saved, grid.getAdapter().getItem(0));
	}

	@Test
	public void settingsTurnOnQuickShutterThatSavesAtOnceWithTheOriginal() {
		List<File> before = pictures(new ArrayList<File>());
		CameraActivity a = open();
		View shutter = a.findViewById(R.id.btn_shutter_camera);
		// A long press on the shutter opens the camera settings dialog, which is found by its
		// fragment tag.
		shutter.performLongClick();
		idle(0);
		View settings = ((DialogFragment) a.getFragmentManager().findFragmentByTag("CameraSetting")).getView();
		((CheckBox) settings.findViewById(R.id.camera_quick_shutter)).performClick();
		((CheckBox) settings.findViewById(R.id.camera_save_origin)).performClick();
		assertTrue(MyConfig.getCameraSettingQuickShutter(app));
		assertTrue(MyConfig.getCameraSettingSaveOrigin(app));
		// With quick shutter on, a single press takes the picture and saves it with no second
		// press.
		shutter.performClick();
		idle(0);
		assertEquals(2, pictures(before).size());// the marked one and the original
		assertEquals("", text(a, R.id.btn_shutter_camera));
	}

	@Test
	public void withoutTheCameraPermissionNoPictureIsTaken() {
		// The permission is denied before the screen opens. No size is shown, the shutter reports
		// a failed capture, and no file appears.
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		List<File> before = pictures(new ArrayList<File>());
		CameraActivity a = open();
		assertEquals("", text(a, R.id.my_size));
		a.findViewById(R.id.btn_shutter_camera).performClick();
		idle(0);
		assertEquals(app.getString(R.string.str_capure_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(pictures(before).isEmpty());
	}
}
