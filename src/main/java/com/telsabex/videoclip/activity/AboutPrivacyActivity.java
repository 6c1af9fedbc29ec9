/*
 * Shows a fixed web page in a WebView on the protocol layout, and the returnback button closes the
 * activity.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.telsabex.videoclip.R;

/**
 * Shows the privacy policy page in a WebView with a back button (the twin of UserProtocolActivity).
 */
public class AboutPrivacyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_potocol);
		((Button) findViewById(R.id.returnback)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView info = (WebView) findViewById(R.id.web_info);
		WebSettings webSettings = info.getSettings();
		// Zooming depends on setSupportZoom being true; the built-in pinch and button controls on
		// the next line do nothing without it.
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		info.loadUrl("https://provider.example/privacy.html");
	}
}
