/*
 * Builds three main screens directly from their classes, MainMenuActivity, MainActivity and
 * MenuMainActivity, plus some screens they lead to, and checks where their buttons lead while no
 * user is signed in. Navigation is followed through each activity's queue of started intents.
 * Screens reached for a result are answered with receiveResult. The clip screen's test uses files
 * on the emulated external storage and videos from PictureScreensTest's helper, so it needs ffmpeg
 * on the path.
 */
package com.telsabex.videoclip;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;
import com.telsabex.videoclip.activity.AblumActivity;
import com.telsabex.videoclip.activity.AboutAgentAppActivity;
import com.telsabex.videoclip.activity.AboutMeActivity;
import com.telsabex.videoclip.activity.CameraActivity;
import com.telsabex.videoclip.activity.CameraVideoActivity;
import com.telsabex.videoclip.activity.CropVideoActivity;
import com.telsabex.videoclip.activity.MainRepaintVideoActivity;
import com.telsabex.videoclip.activity.MenuMainActivity;
import com.telsabex.videoclip.activity.VideoDealActivity;
import com.telsabex.videoclip.activity.VideoMainActivity;
import com.telsabex.videoclip.host.DeviceMedia;
import com.telsabex.videoclip.utils.VideoTool;
import com.telsabex.videoclip.ui.HomeFragment;
import com.telsabex.videoclip.ui.MineFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screens of the other versions, each started by its intent, behind the login gate. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionsTest {
	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Both the WeixinUser and the SYWUser instances are cleared before each test, because every
	 * check here expects the logged-out behaviour.
	 */
	@Before
	public void loggedOut() {
		WeixinUser.Instance().clear(app);
		SYWUser.Instance().clear(app);
	}

	@Test
	public void userMenuButtonsOpenTheirScreensBehindTheLogin() {
		// The user-info start carries no from extra, and the all-users screen built from its
		// intent lists both users as not signed in. The vip button is refused with a toast and, as
		// the null check shows, starts nothing.
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		menu.findViewById(R.id.userinfo_button).performClick();
		Intent info = shadowOf(menu).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), info.getComponent().getClassName());
		assertFalse(info.hasExtra("from"));
		menu.findViewById(R.id.alluser_button).performClick();
		Intent all = shadowOf(menu).getNextStartedActivity();
		assertEquals(AllUserActivity.class.getName(), all.getComponent().getClassName());
		AllUserActivity users = Robolectric.buildActivity(AllUserActivity.class, all).setup().get();
		assertEquals("微信用户：未登录\n系统用户：未登录", ((TextView) users.findViewById(R.id.all_user_text)).getText().toString());
		menu.findViewById(R.id.loginuser_button).performClick();
		assertEquals(LoginUserActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.putong_vip_button).performClick();
		assertEquals("请先登录,目前您不是vip!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void clipMainScreenSwitchesTabsListsWorksAndHandsAPickedVideoToTheEditor() throws Exception {
		DeviceMedia.install();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Works live in youClip under the external storage root, and camera videos in DCIM/Camera
		// beside it. The work gets a timestamp name and a png of the same name, yet the count
		// reads 1, so the png isn't counted as a work.
		File works = new File(Environment.getExternalStorageDirectory(), "youClip"), camera = new File(works.getParentFile(), "DCIM/Camera");
		works.mkdirs();
		camera.mkdirs();
		File clip = PictureScreensTest.video(works);
		File work = new File(works, "2026-12-16@09_30_15.mp4");
		assertTrue(clip.renameTo(work));
		PictureScreensTest.picture("youClip", "2026-12-16@09_30_15.png", 32, 24, 0x00ff00, 1000);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View home = main.findViewById(R.id.btn_pick_video), grid = main.findViewById(R.id.rv_my_works);
		assertTrue(home.isShown());
		assertFalse(grid.isShown());

		main.findViewById(R.id.btn_mine).performClick();// the works tab
		// Tab switches post their work to the main looper, which idle runs before the views are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(home.isShown());
		assertEquals("我的作品：1", ((TextView) main.findViewById(R.id.txt_works_cnt)).getText().toString());
		RecyclerView list = (RecyclerView) grid;
		View cell = list.findViewHolderForAdapterPosition(0).itemView;
		// The cell's label is the file's base name, with @ turned into a space and underscores
		// into colons.
		assertEquals("2026-12-16 09:30:15", ((TextView) cell.findViewById(R.id.TV_GridRV_Id)).getText().toString());
		cell.performClick();
		Intent preview = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(work.getPath(), preview.getStringExtra("path"));
		// A long click asks for confirmation. Its positive button deletes the file, the count
		// drops to 0, and the empty state's start button shows.
		cell.performLongClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(work.exists());
		assertEquals("我的作品：0", ((TextView) main.findViewById(R.id.txt_works_cnt)).getText().toString());
		assertTrue(main.findViewById(R.id.start_btn).isShown());

		main.findViewById(R.id.btn_home).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The pick goes out for a result, and the answer is a media store content Uri whose DATA
		// column holds the file path. The screen must turn that Uri back into the path for the
		// editor, which starts in MODE_CLIP_CROP.
		home.performClick();// pick a video from the gallery
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		File picked = PictureScreensTest.video(camera);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Video.Media.DATA, picked.getPath());
		Uri uri = app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
		shadowOf(main).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(uri));
		Intent editor = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoClipActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(picked.getPath(), editor.getStringExtra("path"));
		assertEquals(VideoClipActivity.MODE_CLIP_CROP, editor.getIntExtra("mode", 0));
	}

	@Test
	public void oldMainMenuButtonsOpenTheirScreens() {
		MenuMainActivity menu = Robolectric.buildActivity(MenuMainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(((ImageView) menu.findViewById(R.id.profile_image)).getDrawable());// logged out: the default head
		// buttons[i] must open screens[i]. Both remove_watermark_button and dao_chang lead to
		// MainRepaintVideoActivity.
		int[] buttons = { R.id.remove_watermark_button, R.id.add_watermark_button, R.id.crop_video_button,
				R.id.filter_video_button, R.id.about_me, R.id.bottom_camera, R.id.bottom_pictures, R.id.dao_chang };
		Class<?>[] screens = { MainRepaintVideoActivity.class, VideoMainActivity.class, CropVideoActivity.class,
				VideoDealActivity.class, AboutMeActivity.class, CameraActivity.class, AblumActivity.class, MainRepaintVideoActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
		menu.findViewById(R.id.share_app).performClick();
		assertEquals("您没登录，请先登录才能获取您的昵称和头像，谢谢!", ShadowToast.getTextOfLatestToast());
		menu.findViewById(R.id.user_button).performClick();
		// The popup is looked up only once. After qingbao is clicked, the second user_button click
		// must show the same window again. shengji's update check answers through the main looper,
		// hence the idle before the toast is read.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.qingbao).performClick();
		assertEquals(AboutAgentAppActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.user_button).performClick();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.shengji).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已是最新版本：1.0", ShadowToast.getTextOfLatestToast());// the update check answers: no update

		// AboutMeActivity is only built, so the check is that its setup completes.
		// VideoDealActivity must start a chooser as soon as it is created.
		Robolectric.buildActivity(AboutMeActivity.class).setup();
		VideoDealActivity deal = Robolectric.buildActivity(VideoDealActivity.class).setup().get();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(deal).getNextStartedActivity().getAction());
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		// one storage, as on a device (the static was made in an earlier test's)
		VideoTool.mVideoCachePath = new File(Environment.getExternalStorageDirectory(), "youclip/cache").getPath();
		// With CAMERA granted, the capture screen starts ACTION_VIDEO_CAPTURE for a result. After
		// a RESULT_OK with no data, it must hand VideoTool.m_strSrcVideoPath to the editor and
		// finish itself.
		CameraVideoActivity camera = Robolectric.buildActivity(CameraVideoActivity.class).setup().get();
		Intent record = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
		shadowOf(camera).receiveResult(record, android.app.Activity.RESULT_OK, null);
		Intent editor = shadowOf(camera).getNextStartedActivity();
		assertEquals(VideoClipActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(VideoTool.m_strSrcVideoPath, editor.getStringExtra("path"));
		assertTrue(camera.isFinishing());
	}
}
