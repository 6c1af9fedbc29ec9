/*
 * The editor's state lives in the container's children plus a few fields read once from the
 * launching intent. load and keepTemplate share one JSON shape: a "views" array of text or image
 * entries, each with left and top margins, a rotation and a single scale, so a file written by
 * keepTemplate can be loaded back. Every child is added through place, which gives it
 * MarginLayoutParams, and keepTemplate depends on that. Adding a picture takes two round trips
 * (picker, then crop), while adding or editing text takes one, with editingText remembering which
 * view a tap opened.
 */
package com.telsabex.videoclip.template;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.moutian.manager.TemplateManager;
import com.telsabex.videoclip.R;
import com.telsabex.videoclip.data.AllConstanceData;
import com.telsabex.videoclip.template.database.AppContext;
import com.telsabex.videoclip.template.database.TemplateModel;
import com.telsabex.videoclip.template.utils.FontManagerSingleInstance;
import com.telsabex.videoclip.template.utils.MathUtils;
import com.telsabex.videoclip.template.view.CustomImgContainer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import vn.tungdx.mediapicker.MediaItem;
import vn.tungdx.mediapicker.MediaOptions;
import vn.tungdx.mediapicker.activities.MediaPickerActivity;

/**
 * The template editor. Texts (written in SecondActivity, rewritten there by a tap) and pictures (picked
 * from the device, cropped in ContainerActivity) are placed on the canvas, where they are moved, turned,
 * scaled and deleted. It opens the template at MODEL_PATH (one of "my templates") or TEMPLATE_PATH (a
 * downloaded one, kept encrypted), else an empty canvas. Confirm draws the canvas's content into
 * TemplatePath/template.png and returns it as "bitmapPath"; opened from the store (ACTIVITY_TAG), it also
 * keeps the template among "my templates": a JSON file (name, views, a "preview" picture) and its row.
 */
public class CustomizeMainActivity extends Activity {
	/**
	 * Request codes that tell onActivityResult which of the four flows came back; each must differ
	 * from the others.
	 */
	private static final int REQUEST_TEXT = 1;
	private static final int REQUEST_EDIT_TEXT = 2;
	private static final int REQUEST_PICK = 3;
	private static final int REQUEST_CROP = 4;
	protected CustomImgContainer container;
	protected View btnAddTextView;
	protected View btnAddImageView;
	protected View btnConfirm;
	private TextView titleView;
	/**
	 * The text view whose tap last opened SecondActivity; REQUEST_EDIT_TEXT results are written
	 * into it.
	 */
	private TextView editingText;
	/**
	 * Only whether it is null matters: when it is non-null, confirm also keeps the template among
	 * "my templates".
	 */
	private String activityTag;
	/**
	 * 0 when the intent has no MODEL_ID; it is given to the saved row as its id.
	 */
	private long modelId;
	/**
	 * Comes from MODEL_NAME, else from the loaded file's "name", else from a month-day
	 * hour:minute:second stamp made in onCreate.
	 */
	private String modelName;
	/**
	 * When set, it is both the file that is loaded and the file overwritten by keepTemplate.
	 */
	private String modelPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customize_main);
		container = (CustomImgContainer) findViewById(R.id.template_container);
		titleView = (TextView) findViewById(R.id.model_title_name);
		btnAddTextView = findViewById(R.id.btnAddTextView);
		btnAddImageView = findViewById(R.id.btnAddImageView);
		btnConfirm = findViewById(R.id.btnConfirm);
		findViewById(R.id.back_customize).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnAddTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(CustomizeMainActivity.this, SecondActivity.class), REQUEST_TEXT);
			}
		});
		btnAddImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MediaPickerActivity.open(CustomizeMainActivity.this, REQUEST_PICK, new MediaOptions.Builder().selectPhoto().build());
			}
		});
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		Intent intent = getIntent();
		activityTag = intent.getStringExtra("ACTIVITY_TAG");
		modelId = intent.getLongExtra("MODEL_ID", 0);
		modelName = intent.getStringExtra("MODEL_NAME");
		modelPath = intent.getStringExtra("MODEL_PATH");
		// MODEL_PATH wins over TEMPLATE_PATH when both are given.
		String path = modelPath != null ? modelPath : intent.getStringExtra("TEMPLATE_PATH");
		if (path != null) {
			load(path);
		}
		// Checked after load, because load fills modelName from the file when the intent has none.
		if (modelName == null) {
			modelName = new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date());
		}
		titleView.setText(modelName);
	}

	/** Places the views of a template file (an encrypted one by its SaveFileExs) on the canvas. */
	private void load(String path) {
		try {
			// Only paths ending in TemplateManager.SaveFileExs go through decryption; any other
			// path is read as plain UTF-8 text.
			String text = path.endsWith(TemplateManager.SaveFileExs) ? TemplateManager.aesTemplateDecrypt(path) : readFile(path);
			JSONObject json = new JSONObject(text);
			if (modelName == null) {
				modelName = json.optString("name", null);
			}
			JSONArray views = json.getJSONArray("views");
			for (int i = 0; i < views.length(); i++) {
				JSONObject v = views.getJSONObject(i);
				View view;
				// Any type other than "image" is treated as text.
				if ("image".equals(v.getString("type"))) {
					byte[] png = Base64.decode(v.getString("image"), Base64.DEFAULT);
					// left and top become the leftMargin and topMargin, and the image view takes
					// the bitmap's own pixel size.
					view = addImage(BitmapFactory.decodeByteArray(png, 0, png.length), v.getInt("left"), v.getInt("top"));
				} else {
					view = addText(v.getString("text"), v.optString("fontPath", null), v.getInt("color"), (float) v.getDouble("size"),
							v.getInt("left"), v.getInt("top"));
				}
				// One scale is applied to both axes, matching keepTemplate, which stores only
				// scaleX; rotation defaults to 0 and scale to 1 when they are absent.
				view.setRotation((float) v.optDouble("rotation", 0));
				view.setScaleX((float) v.optDouble("scale", 1));
				view.setScaleY((float) v.optDouble("scale", 1));
			}
		} catch (IOException | JSONException | RuntimeException e) {
			// Views placed before the failing entry stay on the canvas; a picture that fails to
			// decode also ends up here, through the NullPointerException in addImage.
			Toast.makeText(this, R.string.template_unreadable, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reads the whole file and decodes it as UTF-8; the stream is closed even when a read fails.
	 */
	private static String readFile(String path) throws IOException {
		FileInputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The size is in pixels, so the value keepTemplate reads back with getTextSize restores the
	 * same look on load.
	 */
	private TextView addText(String text, String fontPath, int color, float size, int left, int top) {
		final TextView view = new TextView(this);
		setText(view, text, fontPath, color);
		view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Remembered so that the REQUEST_EDIT_TEXT result knows which view to rewrite.
				editingText = view;
				Intent intent = new Intent(CustomizeMainActivity.this, SecondActivity.class);
				intent.putExtra("text", view.getText().toString());
				// The tag holds the font path stored by setText; it may be null.
				intent.putExtra("fontPath", (String) view.getTag());
				intent.putExtra("color", view.getCurrentTextColor());
				startActivityForResult(intent, REQUEST_EDIT_TEXT);
			}
		});
		return place(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, left, top);
	}

	/**
	 * The font path is kept as the view's tag because the typeface alone can't give it back for
	 * saving; the same path is used to look up the typeface.
	 */
	private void setText(TextView view, String text, String fontPath, int color) {
		view.setText(text);
		view.setTextColor(color);
		view.setTag(fontPath);
		view.setTypeface(FontManagerSingleInstance.instance().getTypefaceByFontPath(this, fontPath));
	}

	/**
	 * FIT_XY stretches the bitmap to the view, and the view is sized to the bitmap, so the picture
	 * shows at 1:1 until it is scaled.
	 */
	private ImageView addImage(Bitmap bitmap, int left, int top) {
		ImageView view = new ImageView(this);
		view.setImageBitmap(bitmap);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		return place(view, bitmap.getWidth(), bitmap.getHeight(), left, top);
	}

	/**
	 * Every child gets MarginLayoutParams here; the cast in keepTemplate relies on this, so
	 * children must be added only through this method.
	 */
	private <T extends View> T place(T view, int width, int height, int left, int top) {
		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(width, height);
		params.leftMargin = left;
		params.topMargin = top;
		container.addView(view, params);
		return view;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled screen, or one that returns no data, changes nothing.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQUEST_TEXT) {
			// New texts start at 28sp converted to pixels, for example 84px at a scaled density of
			// 3, placed 20,20 from the top left, in opaque black unless a color comes back.
			float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 28, getResources().getDisplayMetrics());
			addText(data.getStringExtra("text"), data.getStringExtra("fontPath"), data.getIntExtra("color", 0xff000000), size, 20, 20);
		} else if (requestCode == REQUEST_EDIT_TEXT && editingText != null) {
			// Only the text, color and font change; the edited view keeps its size, place,
			// rotation and scale.
			setText(editingText, data.getStringExtra("text"), data.getStringExtra("fontPath"), data.getIntExtra("color", 0xff000000));
		} else if (requestCode == REQUEST_PICK) {
			ArrayList<MediaItem> items = MediaPickerActivity.getMediaItemSelected(data);
			// Only the first picked item goes to cropping, passed as extra_media_selected together
			// with photo-only options.
			if (items != null && !items.isEmpty()) {
				Intent crop = new Intent(this, ContainerActivity.class);
				crop.putExtra("extra_media_options", new MediaOptions.Builder().selectPhoto().build());
				crop.putExtra("extra_media_selected", items.get(0));
				startActivityForResult(crop, REQUEST_CROP);
			}
		} else if (requestCode == REQUEST_CROP) {
			ArrayList<MediaItem> items = data.getParcelableArrayListExtra("extra_media_selected");
			// A missing list, or a cropped file that can't be decoded, adds nothing.
			Bitmap picture = items == null || items.isEmpty() ? null : BitmapFactory.decodeFile(items.get(0).getPathCropped(this));
			if (picture != null) {
				// Pictures shrink so their longer side is at most half the canvas width, and they
				// are never enlarged: a 2000x1000 picture on a 1080-wide canvas gets side 540 and
				// scale 0.27, and becomes 540x270. Math.max(1, …) keeps every size at least one
				// pixel, even when the container has no width yet.
				int side = Math.max(1, container.getWidth() / 2);
				float scale = Math.min(1f, (float) side / Math.max(picture.getWidth(), picture.getHeight()));
				addImage(Bitmap.createScaledBitmap(picture, Math.max(1, (int) (picture.getWidth() * scale)),
						Math.max(1, (int) (picture.getHeight() * scale)), true), 20, 20);
			}
		}
	}

	/** The canvas's content as drawn (each child turned and scaled), cut to its bounds; null when empty. */
	public Bitmap convertView2Bitmap() {
		// Grows into the union of every child's four corners after each is scaled and turned about
		// the child's centre.
		RectF bounds = null;
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			PointF center = MathUtils.getCenterPoint(child);
			for (PointF corner : new PointF[]{MathUtils.getLTPoint(child), MathUtils.getRTPoint(child), MathUtils.getLBPoint(child), MathUtils.getRBPoint(child)}) {
				// Only scaleX is used here, so the bounds assume the same scale on both axes; the
				// rotation is in degrees.
				PointF p = MathUtils.getNewPointWithDegree(MathUtils.getNewPointWithScale(corner, center, child.getScaleX()), center, child.getRotation());
				if (bounds == null) {
					bounds = new RectF(p.x, p.y, p.x, p.y);
				} else {
					bounds.union(p.x, p.y);
				}
			}
		}
		// intersect clips the bounds to the container and returns false when they don't overlap,
		// so the result is null with no children, with every child outside, or with less than one
		// pixel in either direction.
		if (bounds == null || !bounds.intersect(0, 0, container.getWidth(), container.getHeight()) || bounds.width() < 1 || bounds.height() < 1) {
			return null;
		}
		Bitmap bitmap = Bitmap.createBitmap((int) Math.ceil(bounds.width()), (int) Math.ceil(bounds.height()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Shifting by the bounds' top left draws the container with that corner at 0,0, so only
		// the content area is kept, including whatever the container itself draws there, such as
		// its background.
		canvas.translate(-bounds.left, -bounds.top);
		container.draw(canvas);
		return bitmap;
	}

	private void confirm() {
		// Done before convertView2Bitmap, so the picture is drawn in the non-edit state.
		container.setIsEditMode(false);
		Bitmap bitmap = convertView2Bitmap();
		if (bitmap == null) {
			Toast.makeText(this, R.string.template_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// Each confirm overwrites the same template.png.
			File png = new File(AllConstanceData.TemplatePath, "template.png");
			write(png, png(bitmap));
			// The PNG and the result are produced either way; only a launch with ACTIVITY_TAG also
			// keeps the template.
			if (activityTag != null) {
				keepTemplate(bitmap);
			}
			setResult(RESULT_OK, new Intent().putExtra("bitmapPath", png.getPath()));
			finish();
		} catch (IOException | JSONException e) {
			// The screen stays open after a failure, and template.png may already have been
			// written when keeping the template fails.
			Toast.makeText(this, R.string.template_save_fail, Toast.LENGTH_SHORT).show();
		}
	}

	/** Writes the template's JSON file and its row (the same file and row when editing one of "my templates"). */
	private void keepTemplate(Bitmap preview) throws IOException, JSONException {
		JSONArray views = new JSONArray();
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
			JSONObject v = new JSONObject().put("left", params.leftMargin).put("top", params.topMargin)
					.put("rotation", child.getRotation()).put("scale", child.getScaleX());
			if (child instanceof TextView) {
				TextView text = (TextView) child;
				// The size is saved in pixels from getTextSize, to match the COMPLEX_UNIT_PX that
				// addText uses on load.
				v.put("type", "text").put("text", text.getText().toString()).put("color", text.getCurrentTextColor())
						.put("size", text.getTextSize()).put("fontPath", text.getTag());
			} else {
				// An image child is saved as the bitmap it shows, re-encoded as PNG; load decodes
				// this NO_WRAP Base64 with DEFAULT flags.
				v.put("type", "image").put("image", Base64.encodeToString(png(((BitmapDrawable) ((ImageView) child).getDrawable()).getBitmap()), Base64.NO_WRAP));
			}
			views.put(v);
		}
		// The preview is the confirmed canvas picture, which TemplateJSONToBitmapLoader.preview
		// later reads for the template list.
		JSONObject json = new JSONObject().put("name", modelName).put("views", views)
				.put("preview", Base64.encodeToString(png(preview), Base64.NO_WRAP));
		// A new template's file is named by the current time in milliseconds inside MODEL_PATH; an
		// edited one keeps its own path.
		String path = modelPath != null ? modelPath : AllConstanceData.MODEL_PATH + File.separator + System.currentTimeMillis() + ".json";
		write(new File(path), json.toString().getBytes("UTF-8"));
		TemplateModel model = new TemplateModel(modelName, path);
		model.setId(modelId);
		AppContext.getLiteOrm().save(model);
	}

	/**
	 * The quality value of 100 has no effect on lossless PNG.
	 */
	private static byte[] png(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Creates the parent folders, then replaces the file's content; the stream closes even when
	 * the write fails.
	 */
	private static void write(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
