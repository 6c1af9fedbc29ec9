package com.telsabex.videoclip.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.telsabex.videoclip.R;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Link screen with a back button. Umeng session tracking runs from onResume to onPause.
 */
public class AboutLinkActivity extends AppCompatActivity{
	
	TextView help_link_info;
	Button mBackButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		// Translucent status bar
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// Dark status bar icons
		window.getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		
		setContentView(R.layout.activity_link_main);
		
		help_link_info = (TextView)this.findViewById(R.id.help_link_help);
		
		mBackButton = (Button)this.findViewById(R.id.button_back);
		mBackButton.setVisibility(View.VISIBLE);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AboutLinkActivity.this.finish();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Must stay paired with MobclickAgent.onPause so Umeng can count this page's session time.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	/**
	 * Reads a text asset with line breaks dropped, so lines "a" and "b" give "ab". On any error it
	 * returns what was read so far, possibly "". The asset is closed either way.
	 */
	public String getFromAssets(String fileName){
        String result = "";
        try (InputStreamReader inputReader = new InputStreamReader( getResources().getAssets().open(fileName) );
            BufferedReader bufReader = new BufferedReader(inputReader)) {
            String line = "";
            while((line = bufReader.readLine()) != null)
                result += line;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
