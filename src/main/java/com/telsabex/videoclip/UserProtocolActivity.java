/*
 * Shows the user protocol page in a WebView with zoom enabled, plus a back button that closes the
 * screen. onCreate finds the WebView before it calls loadProtocolPage. getFromAssets reads an
 * asset file into a single string.
 */
package com.telsabex.videoclip;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class UserProtocolActivity extends Activity {

    WebView mInfo;
	Button  mBackButton;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_potocol);


		mInfo = (WebView) findViewById(R.id.web_info);

		mBackButton =  ((Button)findViewById(R.id.returnback));
		mBackButton.setVisibility(View.VISIBLE);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		loadProtocolPage();
	}

	private void loadProtocolPage() {
		// 获取webSetting信息
		WebSettings webSettings = mInfo.getSettings();
	    //支持缩放
		webSettings.setSupportZoom(true);
		//启用内置缩放控件
		webSettings.setBuiltInZoomControls(true);
		mInfo.loadUrl("https://provider.example/user.html");
	}

	/**
	 * readLine strips line endings and the lines are joined with no separator. On any read error
	 * the exception is printed and the text read so far, or "", is returned.
	 */
	public String getFromAssets(String fileName) {
		String result = "";
		try {
			InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(fileName));
			BufferedReader bufReader = new BufferedReader(inputReader);
			String line = "";
			while ((line = bufReader.readLine()) != null) {
				result += line;
			}
			bufReader.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
