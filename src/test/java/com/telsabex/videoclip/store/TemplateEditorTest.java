/*
 * Drives the template editor end to end under Robolectric: it adds a red text line through the
 * text screen, picks the one seeded photo in the media picker, crops it to a square, then drags,
 * deselects and deletes on the canvas before confirming. Each child screen is built from the
 * intent the editor started, run, and its result fed back by follow, so the editor gets results
 * through onActivityResult. The final checks read the merged picture file named in the editor's
 * result and the JSON template behind the newly stored TemplateModel row.
 */
package com.telsabex.videoclip.store;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsabex.videoclip.R;
import com.telsabex.videoclip.host.DeviceMedia;
import com.telsabex.videoclip.template.ContainerActivity;
import com.telsabex.videoclip.template.CustomizeMainActivity;
import com.telsabex.videoclip.template.SecondActivity;
import com.telsabex.videoclip.template.database.AppContext;
import com.telsabex.videoclip.template.database.TemplateModel;
import com.telsabex.videoclip.template.view.CustomImgContainer;
import com.telsabex.videoclip.template.view.TemplateColorPickerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import static com.telsabex.videoclip.store.StickTemplateTest.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The template editor, with its text screen, the media picker and the crop screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateEditorTest {

	/** Runs the screen the activity started (for a result) and hands its result back. */
	private static <T extends Activity> T follow(Activity from, Class<T> type, java.util.function.Consumer<T> use) {
		// Takes, and so consumes, the next for-result intent of from; the test fails unless that
		// intent targets type.
		Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), started.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, started).setup().get();
		// Idling the main looper runs anything the new screen posted while starting, before use
		// touches it.
		shadowOf(Looper.getMainLooper()).idle();
		use.accept(screen);
		shadowOf(Looper.getMainLooper()).idle();
		// use must make the screen finish with RESULT_OK; that result code and intent are then
		// delivered to from's onActivityResult.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		shadowOf(from).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static void touch(View v, int action, float x, float y) {
		// Each event is a new single-pointer event at the given view coordinates, with its down
		// time and event time set to now.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void placeMoveAndDeleteThenKeepTheMergedPicture() throws Exception {
		// Mounts external storage and registers the media content provider, so the picker below
		// finds the row inserted here.
		DeviceMedia.install();
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/blue.png");
		photo.getParentFile().mkdirs();
		Bitmap blue = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
		blue.eraseColor(Color.BLUE);
		blue.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(photo));
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, photo.getPath());
		row.put(MediaStore.Images.Media.DATE_MODIFIED, 1000);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

		Intent open = new Intent(RuntimeEnvironment.getApplication(), CustomizeMainActivity.class).putExtra("ACTIVITY_TAG", "TEMPLATE_STORE");
		CustomizeMainActivity editor = Robolectric.buildActivity(CustomizeMainActivity.class, open).setup().get();
		CustomImgContainer canvas = editor.findViewById(R.id.template_container);

		editor.findViewById(R.id.btnAddTextView).performClick();
		follow(editor, SecondActivity.class, text -> {
			((EditText) text.findViewById(R.id.et)).setText("水印");
			TemplateColorPickerView colors = text.findViewById(R.id.word_color_picker);
			touch(colors, MotionEvent.ACTION_UP, colors.getWidth() * 2.5f / 10, 5);// the third swatch: red
			text.findViewById(R.id.save).performClick();
		});
		editor.findViewById(R.id.btnAddImageView).performClick();
		follow(editor, vn.tungdx.mediapicker.activities.MediaPickerActivity.class, picker -> {
			GridView grid = (GridView) find(picker.getWindow().getDecorView(), GridView.class).get(0);
			// Only one image row was inserted above, so the grid holds exactly one item.
			assertEquals(1, grid.getAdapter().getCount());
			grid.performItemClick(null, 0, 0);
		});
		// peek leaves the crop intent queued, so follow below can still take it. The extra
		// ContainerActivity built here only checks that recreating it, as a rotation does, does
		// not add a second crop fragment.
		Intent cropping = shadowOf(editor).peekNextStartedActivityForResult().intent;
		ContainerActivity turned = Robolectric.buildActivity(ContainerActivity.class, cropping).setup().recreate().get();
		assertEquals(1, turned.getSupportFragmentManager().getFragments().size());// one crop view after a turn
		follow(editor, ContainerActivity.class, crop -> {
			for (Button b : find(crop.getWindow().getDecorView(), Button.class)) {
				if (b.getText().toString().equals("裁剪")) b.performClick();// a square of the picture
			}
		});
		// Children keep the order they were added in: the text first, the picture second.
		assertEquals(2, canvas.getChildCount());
		TextView word = (TextView) canvas.getChildAt(0);
		ImageView picture = (ImageView) canvas.getChildAt(1);
		assertEquals(Color.RED, word.getCurrentTextColor());
		// The square crop gives a picture as wide as it is tall.
		assertEquals(picture.getWidth(), picture.getHeight());

		// drag the picture (on top) off the text
		float x = picture.getLeft() + 10, y = picture.getTop() + 10;
		// Pressing 10 px inside its corner hits the picture, which lies on top; the 200 px move
		// then drags it off the text.
		touch(canvas, MotionEvent.ACTION_DOWN, x, y);
		touch(canvas, MotionEvent.ACTION_MOVE, x + 200, y + 150);
		touch(canvas, MotionEvent.ACTION_UP, x + 200, y + 150);
		// 220 holds only if the picture moves by exactly the 200 px of the drag from a left edge
		// of 20.
		assertEquals(220, picture.getLeft());
		// a tap on empty space ends the edit mode; the hidden delete handle then deletes nothing
		canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
		touch(canvas, MotionEvent.ACTION_DOWN, canvas.getWidth() - 1, canvas.getHeight() - 1);
		touch(canvas, MotionEvent.ACTION_UP, canvas.getWidth() - 1, canvas.getHeight() - 1);
		// This tap lands where a selected view's top-left delete handle would be; the count
		// staying at 2 shows that no handle acts while nothing is selected.
		touch(canvas, MotionEvent.ACTION_DOWN, picture.getLeft(), picture.getTop());
		touch(canvas, MotionEvent.ACTION_UP, picture.getLeft(), picture.getTop());
		assertEquals(2, canvas.getChildCount());
		// select the text; its frame is drawn with the delete handle at its top-left corner
		touch(canvas, MotionEvent.ACTION_DOWN, word.getLeft() + 5, word.getTop() + 5);
		touch(canvas, MotionEvent.ACTION_UP, word.getLeft() + 5, word.getTop() + 5);
		// The frame drawn after selecting places the selected text's handles before they are
		// touched.
		canvas.draw(new Canvas(Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888)));
		// Read before the delete, so these coordinates still mark where the text's top-right
		// handle was.
		float rotateX = word.getRight(), rotateY = word.getTop();
		// A DOWN on the handle alone deletes; no UP is needed before the child count drops to 1.
		touch(canvas, MotionEvent.ACTION_DOWN, word.getLeft(), word.getTop());
		assertEquals(1, canvas.getChildCount());
		assertSame(picture, canvas.getChildAt(0));
		// where the deleted text's rotate handle was, a touch turns nothing
		touch(canvas, MotionEvent.ACTION_DOWN, rotateX, rotateY);
		touch(canvas, MotionEvent.ACTION_MOVE, rotateX + 30, rotateY + 30);
		touch(canvas, MotionEvent.ACTION_UP, rotateX + 30, rotateY + 30);

		// Counted first, so the template stored by the confirm can be told apart from earlier
		// rows.
		int before = AppContext.getLiteOrm().query(TemplateModel.class).size();
		editor.findViewById(R.id.btnConfirm).performClick();
		assertTrue(editor.isFinishing());
		// The editor's result carries the merged picture as a file path under bitmapPath.
		Bitmap merged = BitmapFactory.decodeFile(shadowOf(editor).getResultIntent().getStringExtra("bitmapPath"));
		// The merged picture is as wide as the picture, the only child left, and blue at its
		// centre.
		assertEquals(picture.getWidth(), merged.getWidth());
		assertEquals(Color.BLUE, merged.getPixel(merged.getWidth() / 2, merged.getHeight() / 2));
		List<TemplateModel> kept = AppContext.getLiteOrm().query(TemplateModel.class);
		// Exactly one row is added; the test takes it to be the one at index before, the end of
		// the query's list.
		assertEquals(before + 1, kept.size());
		// The row's template path names a UTF-8 JSON file whose views array lists the remaining
		// canvas children.
		JSONArray views = new JSONObject(new String(Files.readAllBytes(new File(kept.get(before).getTemplatePath()).toPath()), "UTF-8")).getJSONArray("views");
		assertEquals(1, views.length());
		assertEquals("image", views.getJSONObject(0).getString("type"));
		// The saved left is the dragged position, not the one the picture was placed at.
		assertEquals(220, views.getJSONObject(0).getInt("left"));
	}
}
