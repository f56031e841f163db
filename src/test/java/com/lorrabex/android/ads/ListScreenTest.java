/*
 * Checks the promotion list screens against the served catalogue. It covers the theme 2 list with
 * each fetched icon and the theme 1 list coloured from theme_values, with a placeholder where an
 * icon is missing. It also covers AdsActivity2 opened by a plain Intent, the result codes with no
 * list or an empty one, and a row rebound while an older icon fetch still runs.
 */
package com.lorrabex.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ListScreenTest extends AdsTestBase {

	static int color(View view, int id) {
		return ((TextView) view.findViewById(id)).getCurrentTextColor();
	}

	static Drawable icon(View row) {
		return ((ImageView) row.findViewById(R.id.appIcon)).getDrawable();
	}

	/**
	 * The top-left pixel tells the icons apart, each being compared with its own colour.
	 */
	static int pixel(Drawable drawable) {
		return ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
	}

	/** The served catalogue in theme 1 with two apps, whose icons the server does not have. */
	void themeOneCatalogue() throws Exception {
		JSONObject json = readCatalogue();
		json.put("theme_id", 1);
		// Dropping index 2 leaves Red Notes and Green Garden; Green Garden's icon path then gets a
		// 404 from AdServer.
		json.getJSONArray("apps").remove(2);
		json.getJSONArray("apps").getJSONObject(1).put("iconurl", "icons/missing.png");
		json.put("theme_values", new JSONArray()
				.put(new JSONObject().put("f_string_id", "f_bannertextcolor").put("f_value", "#00FF00"))
				.put(new JSONObject().put("f_string_id", "f_templatetitle").put("f_value", "#112233"))
				.put(new JSONObject().put("f_string_id", "f_textcolor").put("f_value", "#0000FF"))
				.put(new JSONObject().put("f_string_id", "f_topicon").put("f_value", "false")));
		writeCatalogue(json);
	}

	@Test
	public void showAdsOpensThemeTwoListWithEachAppsIcon() {
		start(server.url());
		AdsActivity list = pressShowAds(main, AdsActivity.class);
		ListView lv = list(list);
		assertEquals(3, lv.getChildCount());
		String[][] apps = {{"Red Notes", "Notes in red ink"}, {"Green Garden", "Plan your garden"}, {"Blue Weather", "Rain or shine"}};
		int[] icons = {0xFFD32F2F, 0xFF388E3C, 0xFF1976D2};
		for (int i = 0; i < 3; i++) {
			View row = lv.getChildAt(i);
			assertEquals(apps[i][0], text(row, R.id.textAppName));
			assertEquals(apps[i][1], text(row, R.id.textDescription));
			assertEquals(0xFF212121, color(row, R.id.textAppName));
			assertEquals(0xFF616161, color(row, R.id.textDescription));
			// The icons already show because pressShowAds found the loader idle and open idled the
			// looper, running the posted shows.
			assertEquals(icons[i], pixel(icon(row)));
		}
		assertEquals(0xFF0D47A1, color(list.getWindow().getDecorView(), R.id.textHead));
		assertEquals(0xFF1565C0, color(list.getWindow().getDecorView(), R.id.textTitle));
	}

	@Test
	public void themeOneListKeepsPlaceholderForMissingIconAndBackFinishesOk() throws Exception {
		themeOneCatalogue();
		start(server.url());
		AdsActivity list = pressShowAds(main, AdsActivity.class);
		ListView lv = list(list);
		assertEquals(2, lv.getChildCount());
		View decor = list.getWindow().getDecorView();
		// AdsActivity is expected to colour both header texts with f_bannertextcolor, although
		// f_templatetitle is also set; AdsActivity2 below uses f_templatetitle.
		assertEquals(0xFF00FF00, color(decor, R.id.textHead));
		assertEquals(0xFF00FF00, color(decor, R.id.textTitle));
		View row = lv.getChildAt(1);
		assertEquals("Green Garden", text(row, R.id.textAppName));
		assertEquals(0xFF0000FF, color(row, R.id.textAppName));
		assertEquals(0xFF0000FF, color(row, R.id.textDescription));
		assertEquals(0xFFD32F2F, pixel(icon(lv.getChildAt(0))));
		// The missing icon's fetch fails, so nothing is kept and the row keeps tempicon; the
		// failed URL has also left the pending set.
		assertEquals(R.drawable.tempicon, shadowOf(icon(row)).getCreatedFromResId());
		assertFalse(processor.m_imageLoader.isBusy());

		list.findViewById(R.id.btnBack).performClick();
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
	}

	@Test
	public void adsActivity2ByIntentUsesItsOwnThemeOneKeys() throws Exception {
		themeOneCatalogue();
		start(server.url());
		// awaitDownload takes the place of pressShowAds, because this activity is opened by a
		// direct Intent yet still needs the downloaded list and theme.
		awaitDownload();
		AdsActivity2 list = open(AdsActivity2.class, new Intent(main, AdsActivity2.class));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, list.getRequestedOrientation());
		View decor = list.getWindow().getDecorView();
		assertEquals(0xFF112233, color(decor, R.id.textHead));
		assertEquals(0xFF112233, color(decor, R.id.textTitle));
		View row = list(list).getChildAt(0);
		assertEquals("Red Notes", text(row, R.id.textAppName));
		assertEquals(0xFF0000FF, color(row, R.id.textAppName));
		assertEquals(0xFF0000FF, color(row, R.id.textDescription));

		list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
	}

	@Test
	public void noListOrEmptyListFinishesWithItsResult() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdsActivity2.class);
		// No download has run yet, and the activity finishes at once with code 65536.
		AdsActivity2 none = open(AdsActivity2.class, intent);
		assertTrue(none.isFinishing());
		assertEquals(65536, shadowOf(none).getResultCode());

		start(closedServer());
		awaitDownload();
		// After a failed download, AdsActivity gives the same code.
		AdsActivity failed = open(AdsActivity.class, new Intent(main, AdsActivity.class));
		assertEquals(65536, shadowOf(failed).getResultCode());

		JSONObject json = readCatalogue();
		json.put("apps", new JSONArray());
		writeCatalogue(json);
		// The served list is now empty: the list pressShowAds gets finishes with 65537, and
		// AdsActivity2 by the first Intent now gives the same code.
		start(server.url());
		AdsActivity empty = pressShowAds(main, AdsActivity.class);
		assertTrue(empty.isFinishing());
		assertEquals(65537, shadowOf(empty).getResultCode());
		assertEquals(65537, shadowOf(open(AdsActivity2.class, intent)).getResultCode());
	}

	@Test
	public void rowReboundBeforeItsIconCameShowsTheNewerIcon() throws Exception {
		start(server.url());
		awaitDownload();
		ImageView view = new ImageView(main);
		ImageLoader loader = processor.m_imageLoader;
		// The listening socket takes the connection but answers only when the test does, which
		// holds the red fetch open.
		try (ServerSocket slow = new ServerSocket(0)) {
			loader.load(view, "http://127.0.0.1:" + slow.getLocalPort() + "/red.png");
			assertEquals(R.drawable.tempicon, shadowOf(view.getDrawable()).getCreatedFromResId());
			assertTrue("busy while the fetch runs", loader.isBusy());
			// Blue was kept by the icon preload that awaitDownload waited for, so this load shows
			// it at once and drops the view's wait for red.
			loader.load(view, server.url() + "icons/blue.png");
			assertEquals(0xFF1976D2, pixel(view.getDrawable()));
			try (Socket socket = slow.accept()) {
				byte[] red = Files.readAllBytes(new File("stubs/icons/red.png").toPath());
				// A minimal HTTP/1.0 reply; closing the socket ends it, so the red fetch now
				// completes and posts its show.
				socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + red.length + "\r\n\r\n").getBytes());
				socket.getOutputStream().write(red);
			}
		}
		await(() -> !loader.isBusy());
		// isBusy turns false before the posted show runs, so the looper is idled first; the view
		// still shows blue because it no longer waits for red.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0xFF1976D2, pixel(view.getDrawable()));
	}
}
