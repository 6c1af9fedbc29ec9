/*
 * Fills the article detail layout from string extras: title and author as given, the time as a
 * yyyy-MM-dd date and the click count followed by 阅读; the returnback button closes it.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telsabex.videoclip.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An article of the list, from the extras it is started with (all text): ID, DOCUMENT_TITLE,
 * DOCUMENT_AUTHOR, DOCUMENT_TIME (unix seconds), DOCUMENT_CLICK.
 */
public class DocumentDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_document_detail);
		((TextView) findViewById(R.id.document_title)).setText(getIntent().getStringExtra("DOCUMENT_TITLE"));
		((TextView) findViewById(R.id.document_author)).setText(getIntent().getStringExtra("DOCUMENT_AUTHOR"));
		String time = getIntent().getStringExtra("DOCUMENT_TIME");
		try {
			// The extra is in seconds and Date wants milliseconds, so "1600" becomes 1600000 ms; a
			// null or non-numeric value throws NumberFormatException and the raw string is shown
			// instead.
			time = new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(time) * 1000));
		} catch (NumberFormatException e) {
			// shown as given
		}
		((TextView) findViewById(R.id.document_time)).setText(time);
		// A missing click count shows as empty text rather than as "null阅读".
		String click = getIntent().getStringExtra("DOCUMENT_CLICK");
		((TextView) findViewById(R.id.document_click)).setText(click == null ? "" : click + "阅读");
		((Button) findViewById(R.id.returnback)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
