package com.telsabex.videoclip;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.moutian.model.SYWUser;
import com.moutian.model.WeixinUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The main screens of the other versions, each started by its intent, behind the login gate. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionsTest {
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void loggedOut() {
		WeixinUser.Instance().clear(app);
		SYWUser.Instance().clear(app);
	}

	@Test
	public void userMenuButtonsOpenTheirScreensBehindTheLogin() {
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
}
