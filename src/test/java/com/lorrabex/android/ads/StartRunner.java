package com.lorrabex.android.ads;

import static com.lorrabex.android.ads.AdsTestBase.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The start as it runs here, with Robolectric as the host: MainActivity gets the ad server and
 * publisher id from -Dads.server and -Dads.id, btnShowAds is pressed and the opened list printed.
 * Its name matches no test pattern, so only -Dtest=StartRunner runs it (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {

	@Test
	public void run() throws Exception {
		Intent intent = new Intent().putExtra(MainActivity.EXTRA_SERVER, System.getProperty("ads.server"))
				.putExtra(MainActivity.EXTRA_ID, System.getProperty("ads.id"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		main.findViewById(R.id.btnShowAds).performClick();
		IntentForResult[] started = new IntentForResult[1];
		AdsTestBase.await(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
		Activity list = AdsTestBase.open(AdsActivity.class, started[0].intent);
		View decor = list.getWindow().getDecorView();
		System.out.println(text(decor, R.id.textHead) + " - " + text(decor, R.id.textTitle));
		ListView lv = AdsTestBase.list(list);
		for (int i = 0; i < lv.getChildCount(); i++)
			System.out.println("  " + text(lv.getChildAt(i), R.id.textAppName) + ": " + text(lv.getChildAt(i), R.id.textDescription));
		Thread.sleep(1000); // lets the stats posts go out before the JVM ends
	}
}
