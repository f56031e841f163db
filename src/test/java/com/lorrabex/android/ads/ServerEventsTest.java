/*
 * Checks what the processor takes from the catalogue and what it posts to the statsproc.php of
 * AdServer. Installed apps are left out of the list, and showing the list reports adsshown and an
 * impression per app. A click opens the market page and reports it, and only the clicked package's
 * install is reported. It also covers releaseAll arriving while a download is held at two points.
 */
package com.lorrabex.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ServerEventsTest extends AdsTestBase {

	@Test
	public void downloadLeavesInstalledAppsOutAndReportsInstalledOnce() {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.greengarden";
		// Installed before the download, so Green Garden is filtered out.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
		start(server.url());
		awaitDownload();
		assertEquals("Red Notes;Blue Weather;", names(processor.m_apps));
		// The relative iconurl comes back resolved against the server address.
		assertEquals(server.url() + "icons/red.png", processor.m_apps.get(0).m_iconurl);
		assertEquals(2, processor.m_themeid);
		assertEquals("#FFFFFF", processor.m_themevalues.get("f_backcolor"));
		assertEquals("Daily Net;Often Net;Rare Net;", names(processor.m_adsinfo));

		start(server.url());
		pressShowAds(main, AdsActivity.class);
		List<String> events = awaitEvents("adsshown " + ID + " " + HOST,
				"impression " + ID + " com.example.rednotes", "impression " + ID + " com.example.blueweather");
		// Across two starts, installed is reported once; with adsshown and two impressions that
		// makes exactly four events.
		assertEquals(1, count(events, "installed " + ID + " " + HOST));
		assertEquals(4, events.size());
	}

	@Test
	public void clickOpensTheUrlAndOnlyTheClickedPackagesInstallIsReported() {
		start(server.url());
		AdsActivity list = pressShowAds(main, AdsActivity.class);
		View row = list(list).getChildAt(1);
		row.performClick();
		awaitEvents("click_recv " + ID + " com.example.greengarden", "click_gen " + ID + " " + HOST);
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("market://details?id=com.example.greengarden", view.getDataString());

		// The unclicked package's install must be ignored; the idle below delivers the broadcasts.
		for (String pkg : new String[] {"com.example.rednotes", "com.example.greengarden"})
			list.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
		shadowOf(Looper.getMainLooper()).idle();
		List<String> events = awaitEvents("install_recv " + ID + " com.example.greengarden", "install_gen " + ID + " " + HOST);
		assertEquals(2, events.stream().filter(e -> e.startsWith("install_")).count());
	}

	@Test
	public void processorsOtherCalls() throws Exception {
		String closed = closedServer();
		assertTrue(AdsUtils.isServerAvailable(server.url()));
		assertFalse(AdsUtils.isServerAvailable(closed));

		start(closed);
		awaitDownload();
		assertFalse("a failed download loads nothing", processor.isAdsLoaded());
		start(server.url());
		awaitDownload();
		assertTrue(processor.isAdsLoaded());

		// Posts one impression for each of the three served apps.
		processor.onAppListShown();
		awaitEvents("impression " + ID + " com.example.rednotes", "impression " + ID + " com.example.greengarden",
				"impression " + ID + " com.example.blueweather");

		processor.releaseAll();
		assertNull(processor.getApps());
		assertFalse(processor.isAdsLoaded());
	}

	/** The host screen whose preferences the download thread waits for until the test lets it go on. */
	public static class HeldMain extends MainActivity {
		/**
		 * No permits at first, so the download thread blocks on its first preferences call until
		 * the test releases one.
		 */
		static final Semaphore gate = new Semaphore(0);

		@Override
		public SharedPreferences getSharedPreferences(String name, int mode) {
			if (Thread.currentThread() instanceof AdsProcessor.DownloadThread) gate.acquireUninterruptibly();
			return super.getSharedPreferences(name, mode);
		}
	}

	@Test
	public void releaseAllDuringADownloadLeavesTheNextStartFreeToDownload() throws Exception {
		start(server.url());
		awaitDownload();
		processor.releaseAll();
		// Phase one: releaseAll while the download is connected to a server that never answers;
		// closing the held socket makes it fail, and join waits for its end.
		try (ServerSocket slow = new ServerSocket(0)) {
			start("http://127.0.0.1:" + slow.getLocalPort() + "/");
			Thread failing = processor.m_downloadThread;
			try (Socket held = slow.accept()) {
				processor.releaseAll();
			}
			failing.join();
		}

		start(HeldMain.class, server.url());
		Thread download = processor.m_downloadThread;
		assertTrue("a download runs", download.isAlive());
		await(() -> processor.m_apps != null);
		// Phase two: holding the lock on m_apps, the test lets the download go on until it blocks
		// in removeInstalledApps waiting for that lock, and calls releaseAll there.
		synchronized (processor.m_apps) {
			HeldMain.gate.release();
			await(() -> download.getState() == Thread.State.BLOCKED
					&& download.getStackTrace()[0].getMethodName().equals("removeInstalledApps"));
			processor.releaseAll();
		}
		download.join();

		// Phase three: a fresh start must still download and open the list.
		start(server.url());
		pressShowAds(main, AdsActivity.class);
	}
}
