package com.telsabex.videoclip.activity;

/** The old main menu's "about": the app's about screen. */
public class AboutMeActivity extends AboutAppActivity {
}
