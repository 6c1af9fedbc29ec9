/*
 * Tests the free-drawing view and two small helpers under Robolectric with native graphics. Each
 * drawing test fixes the view at 600×400, gives it a background bitmap, then feeds MotionEvents
 * one at a time and draws a frame after every event, so the view goes through a draw pass between
 * touches. Results are read back from the view's scaled background bitmap, its list of drawn tools
 * and, for the save, the written PNG files. The last two tests check the waiting dialog's text and
 * spinning image, and the row spacing DividerItemDecoration adds in a RecyclerView.
 */
package com.welvevia.kuaiqu.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.telsabex.videoclip.R;
import com.welvevia.kuaiqu.utils.KuaiquConfig;
import com.welvevia.kuaiqu.view.drawtool.DrawTool;
import com.welvevia.kuaiqu.view.drawtool.DrawToolFactory;
import com.welvevia.kuaiqu.view.drawtool.MyPaint;

import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The drawing canvas as CoverActivity and MainRepaintVideoActivity drive it, one frame drawn after each touch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawToolsTest {
	/**
	 * Opaque mid gray; any pixel a stroke did not cover keeps it.
	 */
	private static final int GRAY = 0xff888888;
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Activity activity;
	private CoverPaintDrawView view;
	private Bitmap shown; // the last frame

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new CoverPaintDrawView(activity, null);
		activity.setContentView(view, new ViewGroup.LayoutParams(600, 400));
		// Laid out by hand so that getWidth and getHeight already return 600 and 400 when
		// setViewWidthHeight reads them.
		view.layout(0, 0, 600, 400);
		view.setViewWidthHeight(view.getWidth(), view.getHeight());
	}

	private void frame() {
		shown = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
	}

	private void touch(int action, float x, float y) {
		// Down time and event time are 0 for every event; only action and position vary.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		frame();
	}

	private void stroke(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		// The middle move dips 10 px, so a pen stroke bends through ((x0+x1)/2, y0+10), while
		// shape tools drawn from start to end stay straight; for 20,70 to 100,70 that point is
		// (60,80).
		touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y0 + 10);
		touch(MotionEvent.ACTION_MOVE, x1, y1);
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	private void useStyle(int style) { // as CoverActivity's style menu does
		KuaiquConfig.setDrawToolStyle(activity, style);
		// The style is stored in the config and read back, so the factory gets the value as saved.
		view.setDrawTool(DrawToolFactory.createDrawTool(activity, KuaiquConfig.getDrawToolStyle(activity)));
	}

	/** view point -> pixel of the drawn (display) bitmap, which sits 50 px down in the view */
	private int px(int x, int y) {
		// Scaling the 1200×600 picture into 600×400 gives 600×300, and centring it leaves
		// (400-300)/2 = 50 px above, hence y - 50.
		return view.currentBackgroundBitmap.getPixel(x, y - 50);
	}

	@Test
	public void strokesOfEachToolDrawUndoRedoAndSave() throws Exception {
		Bitmap picture = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888);
		picture.eraseColor(GRAY);
		picture = picture.copy(Bitmap.Config.ARGB_8888, false); // immutable, as BitmapFactory gives it
		view.setBackgroundBitmap(picture, AbstractDrawView.SHOW_TYPE.SCALE, AbstractDrawView.POSITION.CENTER_CENTER);

		useStyle(DrawToolFactory.PEN_STYLE);
		stroke(20, 70, 100, 70);
		assertEquals(Color.RED, px(60, 80)); // through the middle point of the stroke
		assertEquals(Color.RED, shown.getPixel(60, 80)); // and shown once the finger is lifted
		useStyle(DrawToolFactory.LINE_STYLE);
		stroke(150, 70, 250, 70);
		assertEquals(Color.RED, px(200, 70));
		// (200,80) is where the pen's dip would fall; a line from y 70 to y 70 leaves it gray.
		assertEquals(GRAY, px(200, 80)); // a line, not the pen's bend
		useStyle(DrawToolFactory.ARROW_STYLE);
		stroke(300, 70, 400, 70); // horizontal
		assertEquals(Color.RED, px(350, 70));
		// 15 px back from the tip at x 400 and 7 px above the shaft.
		assertEquals(Color.RED, px(385, 63)); // a leg of the head
		useStyle(DrawToolFactory.OVAL_STYLE);
		stroke(20, 150, 140, 230);
		// x 20 is the oval's left end at mid height (150+230)/2 = 190; its centre (80,190) stays
		// gray because only the outline is drawn.
		assertEquals(Color.RED, px(20, 190));
		assertEquals(GRAY, px(80, 190));
		useStyle(DrawToolFactory.OVAL_FILL_STYLE);
		stroke(170, 150, 290, 230);
		assertEquals(Color.RED, px(230, 190));
		useStyle(DrawToolFactory.RECT_STYLE);
		stroke(320, 150, 440, 230);
		// The outline's left edge at x 320 is red while the centre (380,190) stays gray.
		assertEquals(Color.RED, px(320, 190));
		assertEquals(GRAY, px(380, 190));
		useStyle(DrawToolFactory.RECT_FILL_STYLE);
		stroke(20, 280, 140, 330);
		assertEquals(Color.RED, px(80, 305));
		// a stroke that starts inside an earlier oval draws
		useStyle(DrawToolFactory.LINE_STYLE);
		// Starting at (60,190) inside the first oval, this stroke becomes a new line that covers
		// the oval's gray centre (80,190).
		stroke(60, 190, 100, 190);
		assertEquals(Color.RED, px(80, 190));
		// Seven shapes plus this second line make 8 tools, one per stroke.
		assertEquals(8, view.getAllDrawToolsList().size());
		MyPaint first = view.getAllDrawToolsList().get(0).paint, copy = (MyPaint) first.clone();
		copy.setColor(Color.BLUE);
		assertEquals(Color.RED, first.getColor()); // a copy is a paint of its own
		assertEquals(Color.BLUE, copy.getColor());

		// Undo hides the last tool, the line through the oval, so (80,190) is gray again while the
		// earlier tools stay; false brings it back.
		view.setRebackDraw(true);
		frame();
		assertEquals(GRAY, px(80, 190));
		assertEquals(Color.RED, px(80, 305));
		assertEquals(Color.RED, px(60, 80));
		view.setRebackDraw(false);
		frame();
		assertEquals(Color.RED, px(80, 190));

		// saved at full size, twice the display; a second save gives the same picture
		String dir = tmp.getRoot().getPath();
		// The 1200 px width is twice the 600 px display: view point (200,70) on the line maps to
		// display (200,20) and so to (400,40) saved, and view y 80 to saved y 60, below the line.
		assertTrue(view.reDrawBigBitmap(dir, "a.png"));
		assertTrue(view.reDrawBigBitmap(dir, "b.png"));
		for (String name : new String[] {"a.png", "b.png"}) {
			Bitmap saved;
			try (FileInputStream in = new FileInputStream(dir + "/" + name)) {
				saved = BitmapFactory.decodeStream(in); // decodeFile needs java.io opened to Robolectric
			}
			assertEquals(1200, saved.getWidth());
			assertEquals(Color.RED, saved.getPixel(400, 40));
			assertEquals(GRAY, saved.getPixel(400, 60));
			assertEquals(GRAY, saved.getPixel(800, 80));
		}
	}

	private void assertBox(float l, float t, float r, float b) {
		// Only the first tool is checked; min and max make the order of start and end irrelevant,
		// and one string shows all four sides in a failure message.
		DrawTool box = view.getAllDrawToolsList().get(0);
		assertEquals(l + "," + t + "," + r + "," + b, Math.min(box.startX, box.endX) + "," + Math.min(box.startY, box.endY)
				+ "," + Math.max(box.startX, box.endX) + "," + Math.max(box.startY, box.endY));
	}

	private int alpha(int x, int y) {
		// No 50 px shift here: the 600×400 overlay fills the 600×400 view, so view and bitmap
		// points match.
		return Color.alpha(view.currentBackgroundBitmap.getPixel(x, y));
	}

	@Test
	public void repaintBoxMovesResizesAndIsDeletedAtItsCorners() {
		// as MainRepaintVideoActivity: an ALPHA_8 overlay of the video view's size, tool 7, alpha 80, the default box
		view.setBackgroundBitmap(Bitmap.createBitmap(600, 400, Bitmap.Config.ALPHA_8),
				AbstractDrawView.SHOW_TYPE.SCALE, AbstractDrawView.POSITION.CENTER_CENTER);
		view.setDrawTool(DrawToolFactory.createDrawTool(activity, DrawToolFactory.RECT_REPAINT_FILL_STYLE));
		view.setDrawToolAlpha(80);
		// Adds the default box without any touch, so it is tool 0 from the start.
		view.addDefaultRepaintVideoDrawTool();
		frame();
		assertBox(50, 50, 450, 230);
		// Inside the box the overlay holds the set alpha 80; outside, the ALPHA_8 bitmap's
		// starting value 0.
		assertEquals(80, alpha(250, 140));
		assertEquals(0, alpha(250, 300));

		// Pressed inside the box, the stroke's net move of (50,30) shifts every side: 50+50 = 100,
		// 50+30 = 80, 450+50 = 500, 230+30 = 260.
		stroke(250, 140, 300, 170); // drag inside: moves
		assertBox(100, 80, 500, 260);
		// The press at (505,265) is 5 px off the corner (500,260) yet grabs it, and the corner
		// goes to the release point (550,300) itself, not moved by the (45,35) drag.
		stroke(505, 265, 550, 300); // drag the bottom-right corner: resizes
		assertBox(100, 80, 550, 300);
		assertEquals(80, alpha(520, 280));
		// (545,85) is 5 px from the top-right corner (550,80); a tap there removes the box and
		// clears its fill.
		touch(MotionEvent.ACTION_DOWN, 545, 85); // tap the top-right corner: deletes
		touch(MotionEvent.ACTION_UP, 545, 85);
		assertEquals(0, view.getAllDrawToolsList().size());
		assertEquals(0, alpha(250, 140));

		// With no box left, a drag draws a new one from its start point to its end point.
		stroke(50, 60, 200, 160); // a new box
		assertBox(50, 60, 200, 160);
		assertEquals(80, alpha(120, 110));
	}

	@Test
	public void waitingDialogShowsTheMessageWithATurningImage() {
		Dialog dialog = WaitingProgressDialog.createWaitingProgressDialog(activity, "正在保存，请稍等!");
		dialog.show();
		assertEquals(dialog, ShadowDialog.getLatestDialog());
		assertEquals("正在保存，请稍等!", ((TextView) dialog.findViewById(R.id.tipTextView)).getText().toString());
		// Once shown, the image is already animating with a rotation.
		assertTrue(dialog.findViewById(R.id.img).getAnimation() instanceof RotateAnimation);
	}

	@Test
	public void dividerLeavesOnePixelAboveEachRowButTheFirst() {
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.addItemDecoration(new DividerItemDecoration());
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				View row = new View(activity);
				row.setLayoutParams(new RecyclerView.LayoutParams(100, 20));
				return new RecyclerView.ViewHolder(row) { };
			}
			@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
			@Override public int getItemCount() { return 3; }
		});
		activity.setContentView(list);
		list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 100, 200);
		assertEquals(0, list.getChildAt(0).getTop());
		// Rows are 20 px tall and each row but the first starts 1 px lower: 20+1 = 21, then
		// 21+20+1 = 42.
		assertEquals(21, list.getChildAt(1).getTop());
		assertEquals(42, list.getChildAt(2).getTop());
	}
}
