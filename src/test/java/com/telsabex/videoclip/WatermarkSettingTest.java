/*
 * Drives the text watermark settings dialog opened through MTDialogManager and checks that each
 * change reaches both MyConfig and the preview bitmaps the dialog hands to its listener, which are
 * collected in order in pushed. The single test copies a font file into the local font folder and
 * reinitialises GetFontTTFSingleInstance before the dialog opens, so that font appears in the
 * typeface list. Its steps run in sequence on one dialog, and later assertions compare against
 * previews and stored values left by earlier steps. The static helpers count red or opaque pixels
 * in a bitmap, and snapshot draws a laid-out view so the colour picker itself can be inspected.
 */
package com.telsabex.videoclip;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.telsabex.videoclip.activity.FontManagerActivity;
import com.telsabex.videoclip.activity.WordInputActivity;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.data.GetFontTTFSingleInstance;
import com.telsabex.videoclip.data.GetFontTTFSingleInstance.FontInfo;
import com.telsabex.videoclip.manager.MTDialogManager;
import com.telsabex.videoclip.ui.view.ColorPickerView;
import com.telsabex.videoclip.ui.view.WatermarkSettingFragment;
import com.telsabex.videoclip.utils.MyConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The text watermark settings dialog, its long-text screen, and the preview they push. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")// the picker is made for screens ~1000 px wide
public class WatermarkSettingTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each bitmap passed to onClickPopupWindow, oldest first; last() reads the newest and the
	 * final step checks the total.
	 */
	private final List<Bitmap> pushed = new ArrayList<>();

	/** Pixels at least half opaque and red, within radius of (cx, cy) (everywhere when radius is 0). */
	private static int red(Bitmap b, float cx, float cy, float radius) {
		int n = 0;
		for (int x = 0; x < b.getWidth(); x++) {
			for (int y = 0; y < b.getHeight(); y++) {
				int p = b.getPixel(x, y);
				// A radius of 0 turns the disc test off; otherwise the distance from (cx, cy) must
				// be strictly below the radius.
				boolean inside = radius == 0 || Math.hypot(x - cx, y - cy) < radius;
				// Only strong, mostly opaque red counts: 0x80FF2020 passes (alpha 128, red 255,
				// green and blue 32), while a blended edge such as 0x80FF8080 fails on green and
				// blue.
				if (inside && Color.alpha(p) > 100 && Color.red(p) > 200 && Color.green(p) < 60 && Color.blue(p) < 60) n++;
			}
		}
		return n;
	}

	private static int maxAlpha(Bitmap b) {
		// Starts at 0, so a fully transparent bitmap gives 0; otherwise the result is the highest
		// alpha of any pixel, between 0 and 255.
		int max = 0;
		for (int x = 0; x < b.getWidth(); x++) {
			for (int y = 0; y < b.getHeight(); y++) max = Math.max(max, Color.alpha(b.getPixel(x, y)));
		}
		return max;
	}

	private static Bitmap snapshot(View v) {
		// Sized from the view's current layout, so the view must already be laid out with a
		// non-zero width and height or createBitmap throws.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	private Bitmap last() {
		// Throws if nothing has been pushed yet, so it is only called after an action that pushes
		// a preview.
		return pushed.get(pushed.size() - 1);
	}

	@Test
	public void dialogChangesTextColourAlphaAndFontAndThePreviewFollows() throws Exception {
		File font = new File(AllConstanceData.FontTypeFacePath, "dancing.ttf");
		font.getParentFile().mkdirs();
		// The font must be on disk before init() builds the list; REPLACE_EXISTING lets a rerun
		// overwrite the copy left by an earlier run.
		Files.copy(getClass().getResourceAsStream("/fonts/DancingScript-Regular.ttf"), font.toPath(), StandardCopyOption.REPLACE_EXISTING);
		GetFontTTFSingleInstance.instance().init();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MTDialogManager.getInstance().showWatermarkSettingDialog(activity, new WatermarkSettingFragment.MyPopupWindowListenerInterface() {
			@Override
			public void onClickPopupWindow(int loadId, Bitmap backResult) {
				pushed.add(backResult);
			}
		});
		// Runs the pending fragment transaction so the dialog is attached and showing before it is
		// looked up by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("watermarkSetting");
		assertTrue(dialog.getDialog().isShowing());
		View v = dialog.getView();
		EditText input = v.findViewById(R.id.edtInput);
		assertEquals(MyConfig.getDefaultWatermarkText(app), input.getText().toString());

		// long text on its own screen
		v.findViewById(R.id.bigger).performClick();
		// Robolectric only records the started intent, so the long-text screen is built from that
		// intent by hand.
		Intent wordIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WordInputActivity.class.getName(), wordIntent.getComponent().getClassName());
		WordInputActivity word = Robolectric.buildActivity(WordInputActivity.class, wordIntent).setup().get();
		((EditText) word.findViewById(R.id.long_et)).setText("Hello");
		word.findViewById(R.id.save_long_word).performClick();
		assertTrue(word.isFinishing());
		// No result is delivered back to the host activity, yet both the dialog's field and the
		// stored text already hold the saved value.
		assertEquals("Hello", input.getText().toString());
		assertEquals("Hello", MyConfig.getDefaultWatermarkText(app));

		// colour: a touch on the ring at 0° (red), for the text
		ColorPickerView picker = v.findViewById(R.id.colorpicker);
		int i = (int) (MyConfig.getScreenWidth(app) * 0.75);
		// Picker geometry: i is three quarters of the screen width, the centre is (i/3, i/4) with
		// integer division, r is the ring radius and centre the radius of the inner preview disc.
		// For a 960 px width, i = 720, cx = 240, cy = 180, r = 0.7*240 - 35 = 133 and centre =
		// 0.7*(133 - 35) = 68.6.
		float r = 0.7f * (i / 3) - 35, cx = i / 3, cy = i / 2 / 2, centre = 0.7f * (r - 35);
		assertEquals(0, red(snapshot(picker), cx, cy, centre));
		long t = SystemClock.uptimeMillis();
		// (cx + r, cy) is the rightmost point of the ring, angle 0, which the picker is expected
		// to map to pure red; a down and an up at the same point make a tap.
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx + r, cy, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cx + r, cy, 0));
		assertEquals(0xFFFF0000, MyConfig.getDefaultWatermarkColor(app));
		assertTrue(red(snapshot(picker), cx, cy, centre) > 20);// the picker's own preview
		// The pushed preview now draws its text in red at full opacity.
		assertTrue(red(last(), 0, 0, 0) > 50);
		assertEquals(255, maxAlpha(last()));

		// alpha: a touch that does not move the bar keeps it
		SeekBar alpha = v.findViewById(R.id.alpha_seekbar);
		int kept = MyConfig.getDefaultWatermarkAlpha(app);
		// Starting and stopping a drag without changing progress still pushes a preview, with
		// alpha scaled from the stored 0 to 100 value as 255 * kept / 100 in integer arithmetic.
		shadowOf(alpha).getOnSeekBarChangeListener().onStartTrackingTouch(alpha);
		shadowOf(alpha).getOnSeekBarChangeListener().onStopTrackingTouch(alpha);
		assertEquals(kept, MyConfig.getDefaultWatermarkAlpha(app));
		assertEquals(255 * kept / 100, maxAlpha(last()));
		alpha.setProgress(50);
		shadowOf(alpha).getOnSeekBarChangeListener().onStopTrackingTouch(alpha);
		assertEquals(50, MyConfig.getDefaultWatermarkAlpha(app));
		// 255 * 50 / 100 = 127.5, truncated to 127.
		assertEquals(127, maxAlpha(last()));
		// Kept as the preview drawn with the default typeface, for comparison after the font and
		// text changes.
		Bitmap defaultFont = last();

		// font: row 0 opens the font manager, then the local font
		ListView fonts = v.findViewById(R.id.word_typeface_listview);
		// Row 0 is the download entry; it starts FontManagerActivity instead of selecting a font.
		fonts.performItemClick(null, 0, 0);
		assertEquals(FontManagerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Searches backwards from the last row for the entry whose absolute path is the copied
		// file.
		int row = fonts.getAdapter().getCount() - 1;// local fonts only, after the download row
		while (!((FontInfo) fonts.getAdapter().getItem(row)).getFontAbsolutePath().equals(font.getPath())) {
			row--;
		}
		fonts.performItemClick(null, row, row);
		assertEquals(font.getPath(), MyConfig.getDefaultTypeface(app));
		assertFalse(last().sameAs(defaultFont));
		// A fresh row view is requested with a null convertView, so its highlight colour comes
		// from the adapter's own record of the selected row.
		assertEquals(Color.parseColor("#fe7c09"), ((ColorDrawable) fonts.getAdapter().getView(row, null, fonts).getBackground()).getColor());

		// text
		input.setText("Hi");
		v.findViewById(R.id.sure).performClick();
		// Lets the dismissal triggered by the sure click run before the dialog is inspected.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Hi", MyConfig.getDefaultWatermarkText(app));
		// The preview's width follows the text, so two characters give a narrower bitmap than
		// five.
		assertTrue(last().getWidth() < defaultFont.getWidth());
		// Counts every preview pushed since the dialog opened.
		assertEquals(5, pushed.size());// one per change or touch
		// A dismissed DialogFragment no longer holds a dialog.
		assertNull(dialog.getDialog());
	}
}
