package com.telsabex.videoclip.template;

import android.support.v7.app.AppCompatActivity;

/**
 * Adds no behaviour to AppCompatActivity. ContainerActivity extends it.
 */
public class BaseActivity extends  AppCompatActivity {

}
