/*
 * Shows the agent tag and channel read from this app's manifest meta-data, and finishes when the
 * back button is pressed.
 */
package com.telsabex.videoclip.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telsabex.videoclip.R;

public class AboutAgentAppActivity extends Activity{
	
	TextView agentTagTextView;
	TextView agentUserNameTextView;
	TextView agentUserChanelTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_agent_app);
		
		agentTagTextView = (TextView) findViewById(R.id.agent_tag);
		agentUserNameTextView = (TextView)findViewById(R.id.agent_user_name);
		agentUserChanelTextView = (TextView)findViewById(R.id.agent_user_chanel);
		
		// Both values come from the getters below, which catch every exception. A key that is
		// absent gives null.
		agentTagTextView.setText(getAgentTag(this));
		agentUserChanelTextView.setText(getUmengChanel(this));
		
		Button backButton = (Button)findViewById(R.id.back_agentapp);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				AboutAgentAppActivity.this.finish();
			}			
		});
		
	}
	
	/**
	 * Reads the package's own meta-data through the given context's package manager and returns
	 * the AGENT_TAG string. Any exception, such as one from a missing metaData bundle, leaves the
	 * result as "".
	 */
	public String getAgentTag(Context context){
		String tag= "";
		try {
			String appId = this.getPackageName();
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(appId,PackageManager.GET_META_DATA);
			tag = appInfo.metaData.getString("AGENT_TAG");
		} catch (Exception e) {
		}
		 
		return tag;
	}
	/**
	 * Does the same lookup as getAgentTag for the UMENG_CHANNEL key, with the same "" fallback on
	 * error.
	 */
	public String getUmengChanel(Context context){
		String channel= "";
		try {
			String appId = this.getPackageName();
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(appId,PackageManager.GET_META_DATA);
			channel = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (Exception e) {
		}
		 
		return channel;
	}
}
