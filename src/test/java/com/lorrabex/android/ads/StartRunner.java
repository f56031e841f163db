/*
 * Drives the real start against a live server given by system properties, using the static helpers
 * of AdsTestBase without its fixture, so no AdServer or temporary catalogue is involved.
 */
package com.lorrabex.android.ads;

import static com.lorrabex.android.ads.AdsTestBase.text;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start as it runs here, with Robolectric as the host: MainActivity gets the ad server and
 * publisher id from -Dads.server and -Dads.id, btnShowAds is pressed and the opened list printed.
 * Its name matches no test pattern, so only -Dtest=StartRunner runs it (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

	@Test
	public void run() throws Exception {
		// A missing property still puts the extra with a null value, so MainActivity calls
		// setServer with null and initProcessor with a null id.
		Intent intent = new Intent().putExtra(MainActivity.EXTRA_SERVER, System.getProperty("ads.server"))
				.putExtra(MainActivity.EXTRA_ID, System.getProperty("ads.id"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// pressShowAds waits up to ten seconds for the list to be started.
		Activity list = AdsTestBase.pressShowAds(main, AdsActivity.class);
		View decor = list.getWindow().getDecorView();
		System.out.println(text(decor, R.id.textHead) + " - " + text(decor, R.id.textTitle));
		ListView lv = AdsTestBase.list(list);
		for (int i = 0; i < lv.getChildCount(); i++)
			System.out.println("  " + text(lv.getChildAt(i), R.id.textAppName) + ": " + text(lv.getChildAt(i), R.id.textDescription));
		Thread.sleep(1000); // lets the stats posts go out before the JVM ends
	}
}
