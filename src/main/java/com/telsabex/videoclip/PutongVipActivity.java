/*
 * Shows the activity_putong_vip layout with no logic; MainMenuActivity opens it for group id 9.
 */
package com.telsabex.videoclip;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class PutongVipActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_putong_vip);
    }
}
