package com.telsabex.videoclip.template;

import android.support.v7.app.AppCompatActivity;

/**
 * Adds no behaviour to AppCompatActivity. ContainerActivity and WaterMarkingTasksActivity extend it.
 */
public class BaseActivity extends  AppCompatActivity {

}
