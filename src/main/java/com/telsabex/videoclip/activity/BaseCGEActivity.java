package com.telsabex.videoclip.activity;

import android.app.Activity;

/**
 * Base of the old main menu (MenuMainActivity), named after the CGE filter engine of that version;
 * it adds nothing to Activity.
 */
public class BaseCGEActivity extends Activity {
}
