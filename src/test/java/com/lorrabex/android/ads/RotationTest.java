/*
 * Checks the ad networks the processor rotates through. It covers the defaults after a failed
 * download, and the served list replacing them, cached in preferences and overwritten whole by a
 * shorter one. It also covers the slot order the frequencies give, and a stored index from another
 * day with zero-frequency defaults.
 */
package com.lorrabex.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;

public class RotationTest extends AdsTestBase {

	@Test
	public void downloadReplacesTheDefaultsAndIsCached() throws Exception {
		start(closedServer());
		awaitDownload();
		assertTrue(AdsInfo.USED_DEFAULT);
		assertEquals("Rev Mob;Offer Wall;Millennial Media;Chartboost;", names(processor.m_adsinfo));

		// An index left from before is expected back at 0 once a download replaces the list.
		AdsInfo.SetAdsIndex(main, 5);
		start(server.url());
		awaitDownload();
		assertEquals("Daily Net;Often Net;Rare Net;", names(processor.m_adsinfo));
		assertEquals(0, AdsInfo.GetAdsIndex(main));
		assertFalse(AdsInfo.USED_DEFAULT);
		assertEquals("Daily Net;Often Net;Rare Net;", names(AdsInfo.loadAdsInfoFromCache(main)));
		assertEquals(3, AdsInfo.loadAdsInfoFromCache(main).get(2).m_Frequency);

		JSONObject json = readCatalogue();
		json.getJSONArray("ads").remove(0);
		writeCatalogue(json);
		processor.releaseAll();
		start(server.url());
		awaitDownload();
		assertEquals("a shorter list leaves no old network behind", "Often Net;Rare Net;", names(AdsInfo.loadAdsInfoFromCache(main)));
	}

	@Test
	public void rotationFollowsTheFrequencies() {
		start(server.url());
		awaitDownload();
		String[] slots = {"Daily Net", "Often Net", "Often Net", "Often Net", "Rare Net", "Rare Net", "Often Net"};
		for (String slot : slots) {
			assertEquals(slot, processor.getCurrentAdsKey());
			assertTrue(processor.checkAdsCanShow(slot));
			// Each slot lets the current network show and refuses one of the others.
			assertFalse(processor.checkAdsCanShow(slot.equals("Rare Net") ? "Often Net" : "Rare Net"));
			processor.thirdPartyAdsShown();
		}
	}

	@Test
	public void indexOfAnotherDayAndZeroFrequencyDefaults() throws Exception {
		// Two names with zero frequency; the third frequency has no name.
		AdsInfo.setAdsDefaultValue(new String[] {"First", "Second"}, new int[] {0, 0, 7});
		start(closedServer());
		awaitDownload();
		assertEquals("First;Second;", names(processor.m_adsinfo));
		// Index 1 stored under an old date is expected to count for nothing: rotation starts at
		// First.
		main.getSharedPreferences(AdsInfo.PREFERENCE, Context.MODE_PRIVATE).edit()
				.putInt(AdsInfo.ADSINDEX_KEY, 1).putString(AdsInfo.ADSLASTDATE_KEY, "2001-01-01").commit();
		assertEquals("First", processor.getCurrentAdsKey());
		processor.thirdPartyAdsShown();
		assertEquals("Second", processor.getCurrentAdsKey());
		processor.thirdPartyAdsShown();
		// Once each has had its slot, no network is current and First is refused.
		assertNull(processor.getCurrentAdsKey());
		assertFalse(processor.checkAdsCanShow("First"));
	}
}
