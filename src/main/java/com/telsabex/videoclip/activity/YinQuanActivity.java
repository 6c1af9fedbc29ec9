/*
 * Shows the activity_yin_quan layout; its only wired control is the return_yinquan button, which
 * finishes the activity.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.telsabex.videoclip.R;

public class YinQuanActivity extends Activity {
    private Button yinQuanButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yin_quan);
        yinQuanButton= (Button) findViewById(R.id.return_yinquan);
        // Finishing returns to whichever screen started this one, with no result set.
        yinQuanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
