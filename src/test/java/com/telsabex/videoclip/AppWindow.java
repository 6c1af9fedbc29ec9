package com.telsabex.videoclip;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Camera;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import com.telsabex.videoclip.host.DeviceMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test (no Surefire pattern matches its name; run it with mvn test -Dtest=AppWindow): runs the app from the manifest's launcher in a desktop window,
 * with the server replacement and the device's media store. Mouse clicks and drags go to the screen, typed keys to
 * the focused text field, Esc is the Back key; a permission request asks in a small dialog, a request for content
 * (ACTION_GET_CONTENT) opens a file chooser. It plays the system's part that Robolectric only records: it launches
 * the activities the app starts (delivering results back; a system screen it cannot show answers "cancelled"),
 * starts the services and binds them. When the last screen finishes, the app is started again from the launcher, as from
 * its icon (what it stored stays). Returns when the window is closed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppWindow {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	/** A screen started for a result: the screen that asked and the intent it asked with. */
	private final Map<Activity, Object[]> resultTo = new HashMap<>();
	private final Map<String, Service> services = new HashMap<>();
	private final LinkedBlockingQueue<Runnable> input = new LinkedBlockingQueue<>();

	@Test
	public void run() throws Exception {
		System.setProperty("java.awt.headless", "false"); // the Robolectric runner sets it to true
		StubServer.start();
		DeviceMedia.install();
		Camera.CameraInfo back = new Camera.CameraInfo();// the phone's cameras: a back one and a front one
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(1, front);
		for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
			Service service = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create().get();
			services.put(info.name, service);
			ComponentName name = new ComponentName(app, info.name);
			Intent bind = new Intent().setComponent(name);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(bind));
		}
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		launch(launcher, null, -1);

		JLabel screen = new JLabel();
		JLabel status = new JLabel("Esc = 返回");
		JFrame frame = new JFrame(app.getString(R.string.app_name));
		SwingUtilities.invokeAndWait(() -> {
			MouseAdapter mouse = new MouseAdapter() {
				long down;

				void send(MouseEvent e, int action) {
					long now = SystemClock.uptimeMillis();
					if (action == MotionEvent.ACTION_DOWN) down = now;
					MotionEvent event = MotionEvent.obtain(down, now, action, e.getX(), e.getY(), 0);
					input.add(() -> touch(event));
				}

				@Override
				public void mousePressed(MouseEvent e) {
					send(e, MotionEvent.ACTION_DOWN);
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					send(e, MotionEvent.ACTION_MOVE);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					send(e, MotionEvent.ACTION_UP);
				}
			};
			screen.addMouseListener(mouse);
			screen.addMouseMotionListener(mouse);
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
				int code = e.getKeyCode();
				char c = e.getKeyChar();
				if (e.getID() == KeyEvent.KEY_PRESSED && code == KeyEvent.VK_ESCAPE) input.add(AppWindow::back);
				else if (e.getID() == KeyEvent.KEY_PRESSED && code == KeyEvent.VK_BACK_SPACE) input.add(() -> type(null));
				else if (e.getID() == KeyEvent.KEY_TYPED && c >= ' ' && c != KeyEvent.CHAR_UNDEFINED) input.add(() -> type("" + c));
				return false;
			});
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			frame.add(screen, BorderLayout.CENTER);
			frame.add(status, BorderLayout.SOUTH);
			frame.setVisible(true);
		});
		boolean packed = false;
		long clock = System.nanoTime();
		while (frame.isDisplayable()) {
			if (screens.isEmpty()) launch(launcher, null, -1); // again, once the last screen has finished
			for (Runnable r; (r = input.poll()) != null; ) r.run();
			playTheSystem();
			long now = System.nanoTime();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock)); // the app's clock keeps pace with the real one
			clock = now;
			BufferedImage img = image(screenshot());
			String toast = ShadowToast.getTextOfLatestToast();
			boolean pack = !packed;
			packed = true;
			SwingUtilities.invokeLater(() -> {
				screen.setIcon(new ImageIcon(img));
				if (toast != null) status.setText(toast);
				if (pack) frame.pack();
			});
			Thread.sleep(30);
		}
		frame.dispose();
	}

	/** Types into the focused text field (null: deletes the last character). */
	private void type(String text) {
		View focus = top().getCurrentFocus();
		if (!(focus instanceof EditText)) return;
		Editable field = ((EditText) focus).getText();
		if (text != null) field.append(text);
		else if (field.length() > 0) field.delete(field.length() - 1, field.length());
	}

	private Activity top() {
		return screens.get(screens.size() - 1).get();
	}

	/** Launches the screens the app started, starts its services, asks for its permissions, ends finished screens. */
	private void playTheSystem() throws Exception {
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			int requestCode = shadowOf(app).getNextStartedActivityForResult().requestCode;
			Activity from = screens.isEmpty() ? null : top();
			if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
				askPermissions(from, next);
			} else if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
				launch(next, from, requestCode);
			} else {
				Intent inner = Intent.ACTION_CHOOSER.equals(next.getAction()) ? next.<Intent>getParcelableExtra(Intent.EXTRA_INTENT) : next;
				if (requestCode >= 0 && Intent.ACTION_GET_CONTENT.equals(inner.getAction())) {
					pickFile(from, next, inner.getType());
				} else {
					System.out.println("AppWindow: no screen here for " + next);
					if (requestCode >= 0) shadowOf(from).receiveResult(next, Activity.RESULT_CANCELED, null);
				}
			}
		}
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			// Robolectric lists each bindService here too (a bare intent); the app's own starts all carry extras
			if (started.getExtras() != null) services.get(started.getComponent().getClassName()).onStartCommand(started, 0, 1);
		}
		for (int i = screens.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> screen = screens.get(i);
			Activity activity = screen.get();
			if (!activity.isFinishing()) continue;
			boolean wasTop = i == screens.size() - 1;
			if (wasTop) screen.pause().stop(); // the screens under the top one are stopped already
			show(activity, false);
			screen.destroy();
			screens.remove(i);
			Object[] to = resultTo.remove(activity);
			if (to != null) {
				ShadowActivity result = shadowOf(activity);
				shadowOf((Activity) to[0]).receiveResult((Intent) to[1], result.getResultCode(), result.getResultIntent());
			}
			if (wasTop && !screens.isEmpty()) {
				show(screens.get(screens.size() - 1).restart().resume().get(), true);
			}
		}
	}

	private void launch(Intent intent, Activity from, int requestCode) throws Exception {
		if (from != null) {
			screens.get(screens.size() - 1).pause().stop();
			show(from, false);
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		if (requestCode >= 0 && from != null) resultTo.put(screen.get(), new Object[] {from, intent});
	}

	/** Shows or hides a screen's windows (its own and its dialogs'), as the system does when it stops and restarts. */
	private static void show(Activity activity, boolean visible) {
		IBinder token = activity.getWindow().getAttributes().token;
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (((WindowManager.LayoutParams) root.getLayoutParams()).token == token) root.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/** The Back key, to the topmost window (a dialog before its screen). */
	private static void back() {
		List<View> roots = shownWindows();
		if (roots.isEmpty()) return;
		View top = roots.get(roots.size() - 1);
		top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
	}

	/** The system's content picker: a file of this machine, as a file Uri. */
	private void pickFile(Activity from, Intent request, String type) throws Exception {
		File[] picked = new File[1];
		SwingUtilities.invokeAndWait(() -> {
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle(type);
			if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) picked[0] = chooser.getSelectedFile();
		});
		shadowOf(from).receiveResult(request, picked[0] == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				picked[0] == null ? null : new Intent().setData(Uri.fromFile(picked[0])));
	}

	/** The system's permission dialog: the user's answer goes back to the screen that asked. */
	private void askPermissions(Activity from, Intent request) throws Exception {
		String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] answer = new int[permissions.length];
		SwingUtilities.invokeAndWait(() -> {
			boolean allow = JOptionPane.showConfirmDialog(null, "允许 " + String.join(", ", permissions) + " ?",
					"权限", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
			java.util.Arrays.fill(answer, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		});
		if (answer.length > 0 && answer[0] == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(permissions);
		shadowOf(from).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answer));
	}

	private static BufferedImage image(Bitmap b) {
		BufferedImage img = new BufferedImage(b.getWidth(), b.getHeight(), BufferedImage.TYPE_INT_ARGB);
		int[] px = new int[b.getWidth() * b.getHeight()];
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		img.setRGB(0, 0, b.getWidth(), b.getHeight(), px, 0, b.getWidth());
		return img;
	}

	/** The shown windows, bottom to top: the shown screen's own window under its dialogs, stacked by type. */
	private static List<View> shownWindows() {
		List<View> roots = new ArrayList<>();
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			if (root.getVisibility() == View.VISIBLE && root.getWidth() > 0) roots.add(root);
		}
		roots.sort((a, b) -> ((WindowManager.LayoutParams) a.getLayoutParams()).type - ((WindowManager.LayoutParams) b.getLayoutParams()).type);
		return roots;
	}

	/** A touch goes to the topmost window, in its own coordinates. */
	private static void touch(MotionEvent event) {
		List<View> roots = shownWindows();
		if (roots.isEmpty()) return;
		View top = roots.get(roots.size() - 1);
		int[] xy = new int[2];
		top.getLocationOnScreen(xy);
		event.offsetLocation(-xy[0], -xy[1]);
		top.dispatchTouchEvent(event);
	}

	/** Draws all visible windows, bottom to top (UiAutomation.takeScreenshot() needs Java 21 here). */
	private Bitmap screenshot() {
		Point size = new Point();
		((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(Display.DEFAULT_DISPLAY).getRealSize(size);
		Bitmap bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		for (View root : shownWindows()) {
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
			if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
				canvas.drawColor(Color.argb((int) (lp.dimAmount * 255), 0, 0, 0));
			}
			int[] xy = new int[2];
			root.getLocationOnScreen(xy);
			canvas.save();
			canvas.translate(xy[0], xy[1]);
			root.draw(canvas);
			canvas.restore();
		}
		return bitmap;
	}
}
