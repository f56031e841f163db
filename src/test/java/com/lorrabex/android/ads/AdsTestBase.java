/*
 * Shared fixture for the Robolectric tests. Each test gets a fresh AdsProcessor singleton, the
 * default ad networks, and an AdServer on a free port serving a temporary copy of the catalogue
 * and icons, which tests may rewrite. Helpers start MainActivity, wait for background work while
 * running the main looper, press btnShowAds and build the started activity, and read views, names
 * and the server's events.
 */
package com.lorrabex.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.AdServer;

/** Starts the ad server stand-in on a copy of stubs/catalogue.json and drives the host screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdsTestBase {
	static final String HOST = "com.lorrabex.android.ads";
	static final String ID = "pub-1";
	static final String[] DEFAULT_NAMES = AdsInfo.DEFAULT_ADS_NAMES;
	static final int[] DEFAULT_FREQS = AdsInfo.DEFAULT_ADS_FREQS;
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	AdServer server;
	File catalogue;
	MainActivity main;
	AdsProcessor processor;

	@Before
	public void startServer() throws IOException {
		// Resetting the singleton and AdsInfo's statics keeps downloaded state and changed
		// defaults from leaking into the next test.
		AdsProcessor.m_instance = null;
		AdsInfo.USED_DEFAULT = true;
		AdsInfo.setAdsDefaultValue(DEFAULT_NAMES, DEFAULT_FREQS);
		File dir = folder.getRoot();
		catalogue = new File(dir, "catalogue.json");
		// These paths are relative, so the tests must run from the project root.
		Files.copy(new File("stubs/catalogue.json").toPath(), catalogue.toPath());
		new File(dir, "icons").mkdir();
		for (String icon : new String[] {"red", "green", "blue"})
			Files.copy(new File("stubs/icons/" + icon + ".png").toPath(), new File(dir, "icons/" + icon + ".png").toPath());
		server = new AdServer(catalogue, 0);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	JSONObject readCatalogue() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8));
	}

	void writeCatalogue(JSONObject json) throws IOException {
		Files.write(catalogue.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Binds a free port and closes it at once, giving an address where nothing listens, so a
	 * download there fails.
	 */
	static String closedServer() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
	}

	/** The host screen pointed at serverUrl, as a launcher starts it. */
	void start(String serverUrl) {
		start(MainActivity.class, serverUrl);
	}

	void start(Class<? extends MainActivity> type, String serverUrl) {
		Intent intent = new Intent().putExtra(MainActivity.EXTRA_SERVER, serverUrl).putExtra(MainActivity.EXTRA_ID, ID);
		// setup() runs onCreate through onResume, so initProcessor has been called before
		// processor is read.
		main = Robolectric.buildActivity(type, intent).setup().get();
		processor = AdsProcessor.getInstance();
	}

	/** Runs the main looper until the download has ended and the icon preload that it posts has finished. */
	void awaitDownload() {
		// Waits for the download thread to end, then idles the looper so the icon preload it
		// posted queues its fetches; without the idle, isBusy could read false before anything was
		// queued.
		await(() -> processor.m_downloadThread == null);
		shadowOf(Looper.getMainLooper()).idle();
		await(() -> !processor.m_imageLoader.isBusy());
	}

	static void await(Callable<Boolean> done) {
		// Polls for up to ten seconds, idling the main looper between tries so posted work runs;
		// the AssertionError from fail is not an Exception, so it passes the catch unwrapped.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!done.call()) {
				if (System.currentTimeMillis() > end) fail("timed out");
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Presses btnShowAds and builds the activity that the processor starts. */
	static <T extends Activity> T pressShowAds(MainActivity main, Class<T> type) {
		main.findViewById(R.id.btnShowAds).performClick();
		// A one-element array, since the lambda can only capture effectively final locals.
		IntentForResult[] started = new IntentForResult[1];
		await(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
		// The processor is expected to start the list only after every icon fetch has ended.
		assertFalse("the list opens once the icons are fetched", AdsProcessor.getInstance().m_imageLoader.isBusy());
		return open(type, started[0].intent);
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The idle after setup runs work posted while the activity was created, such as icon
		// shows.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.lvApps);
	}

	/** Waits until the stand-in has received each of these events, then returns all it received. */
	List<String> awaitEvents(String... expected) {
		await(() -> {
			// Matches as a multiset: each expected event removes one entry from a copy, so an
			// event expected twice must arrive twice.
			List<String> left = new ArrayList<>(server.events);
			for (String event : expected)
				if (!left.remove(event)) return false;
			return true;
		});
		synchronized (server.events) {
			return new ArrayList<>(server.events);
		}
	}

	/** The names of apps or ad networks, each followed by ';'. */
	static String names(List<?> items) {
		StringBuilder names = new StringBuilder();
		for (Object item : items)
			names.append(item instanceof AdsApp ? ((AdsApp) item).m_name : ((AdsInfo) item).m_strName).append(';');
		return names.toString();
	}

	static long count(List<String> events, String event) {
		return events.stream().filter(event::equals).count();
	}
}
