/*
 * Configures the shared AdsProcessor in onCreate and leaves every later step to it: opening the
 * list on a press, and releaseAll when the screen is destroyed.
 */
package com.lorrabex.android.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The host screen: points the processor at the ad server and publisher id given in the launching
 * Intent's extras, sets it going, and opens the promotion list from btnShowAds.
 */
public class MainActivity extends Activity {
	public static final String EXTRA_SERVER = "ads_server";
	public static final String EXTRA_ID = "ads_id";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Intent intent = getIntent();
		AdsProcessor processor = AdsProcessor.getInstance();
		// setServer runs only when the extra exists and always before initProcessor, so that call
		// sees the new address; a missing EXTRA_ID passes null.
		if (intent.hasExtra(EXTRA_SERVER)) processor.setServer(intent.getStringExtra(EXTRA_SERVER));
		processor.initProcessor(getPackageName(), intent.getStringExtra(EXTRA_ID), this);
		findViewById(R.id.btnShowAds).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdsProcessor.getInstance().launchAdsActivity();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AdsProcessor.getInstance().releaseAll();
	}
}
