/*
 * Keeps two kinds of state in the ADSINDEX SharedPreferences file: a per-day counter and a cached
 * list of ad entries. The counter is stored with today's yyyy-MM-dd date. GetAdsIndex resets the
 * counter to 0 once the date changes, and AddAdsIndex and SetAdsIndex rewrite both the counter and
 * the date. cacheAdsInfo writes the list position by position, and loadAdsInfoFromCache reads it
 * back, falling back to the static defaults when nothing usable is cached. The static USED_DEFAULT
 * flag is saved together with the list and reloaded with it.
 */
package com.lorrabex.android.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class AdsInfo {
	
	public static String PREFERENCE = "ADSINDEX";
	public static String ADSINDEX_KEY = "ADSINDEXKEY";
	public static String ADSLASTDATE_KEY = "ADSLASTDAY";
	public static String ADSUSEDDEFAULT_KEY = "ADSUSEDDEFAULT";
	public static String ADSINFOID_KEY = "ADSINFOID";
	public static String ADSINFOFREQ_KEY = "ADSINFOFREQ";
	public static String ADSINFONAME_KEY = "ADSINFONAME";
	
	/**
	 * Saved by cacheAdsInfo and overwritten on each load; forced to true whenever the defaults are
	 * used.
	 */
	public static boolean USED_DEFAULT = true;
	
	public static String[] DEFAULT_ADS_NAMES = {"Rev Mob","Offer Wall","Millennial Media", "Chartboost"};
	/**
	 * Paired with DEFAULT_ADS_NAMES by position; only the shorter array's length is used.
	 */
	public static int[] DEFAULT_ADS_FREQS = {0,5,10,50};
	
	
	boolean m_bEnabled;
	String m_strName;
	int m_Frequency;
	int m_Id;
	
	public static int GetAdsIndex(Context context) {
		int index = 0;
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		index = sp.getInt(ADSINDEX_KEY, 0);
		String strLastDate = sp.getString(ADSLASTDATE_KEY, "");
		// With no stored date the counter reads as 0 and nothing is written.
		if (strLastDate.equals("")) {
			index = 0;
		}
		else {
			SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
			Calendar c = Calendar.getInstance();
			String nowDate = sd.format(c.getTime());
			// a new day resets the index
			if (!nowDate.equals(strLastDate)) {
				// Example: a 3 stored on an earlier day reads as 0, and 0 is saved with today's
				// date.
				SetAdsIndex(context, 0);
				return 0;
			}
		}
		if(AdsProcessor.SHOWLOG) Log.v("AdsInfo", "GetAdsIndex result " + index );
		return index;
	}

	public static void AddAdsIndex(Context context) {
		// The read may first reset a stale counter, so the first add on a new day saves 1.
		int idx = GetAdsIndex(context);
		SetAdsIndex(context, idx + 1);	
		
	}
	
	public static void SetAdsIndex(Context context, int idx) {
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		String dateStr = sd.format(c.getTime());
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edt = sp.edit();
		edt.putInt(ADSINDEX_KEY, idx);
		edt.putString(ADSLASTDATE_KEY, dateStr);
		edt.commit();
		if(AdsProcessor.SHOWLOG) Log.v("AdsInfo", "SetAdsIndex value " + idx );
	}

	public static void cacheAdsInfo(Context context, ArrayList<AdsInfo> adsinfo) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor edt = sp.edit();
		for (int index = 0; index < adsinfo.size(); index++) {
			AdsInfo ads = adsinfo.get(index);
			// Ids are stored by position, while name and frequency are keyed by id, so two entries
			// with the same id share one name and frequency.
			edt.putInt(ADSINFOID_KEY + "_" + index, ads.m_Id);
			edt.putString(ADSINFONAME_KEY + "_" + ads.m_Id, ads.m_strName);
			edt.putInt(ADSINFOFREQ_KEY + "_" + ads.m_Id, ads.m_Frequency);
		}
		// Loading stops at the first missing position, so this cuts off what a longer list left.
		edt.remove(ADSINFOID_KEY + "_" + adsinfo.size());
		edt.putBoolean(ADSUSEDDEFAULT_KEY, USED_DEFAULT);
		edt.commit();
	}
	
	public static ArrayList<AdsInfo> loadAdsInfoFromCache(Context context) {
		ArrayList<AdsInfo> adsinfo = new ArrayList<AdsInfo>();
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		int index = 0;
		while (true) {
			// Reading stops at the first position with no id, an empty name or a frequency of -1,
			// and any entries after it are dropped.
			int id = sp.getInt(ADSINFOID_KEY + "_" + index, -1);
			if (id == -1) break;
			String name = sp.getString(ADSINFONAME_KEY + "_" + id, "");
			if (name.length() == 0) break;
			int freq = sp.getInt(ADSINFOFREQ_KEY + "_" + id, -1);
			if (freq == -1) break;
			AdsInfo ads = new AdsInfo();
			ads.m_bEnabled = true;
			ads.m_Frequency = freq;
			ads.m_Id = id;
			ads.m_strName = name;
			adsinfo.add(ads);
			index++;
		}
		USED_DEFAULT = sp.getBoolean(ADSUSEDDEFAULT_KEY, true);
		// An empty result, from an empty cache or an unreadable first entry, is replaced by the
		// defaults, and the flag is saved as true.
		if (adsinfo.size() == 0) {
			loadDefaultInfo(adsinfo);
			USED_DEFAULT = true;
			SharedPreferences.Editor edt = sp.edit();
			edt.putBoolean(ADSUSEDDEFAULT_KEY, USED_DEFAULT);
			edt.commit();
		}
		return adsinfo;
	}
	
	public static void loadDefaultInfo(ArrayList<AdsInfo> adsinfo) {
		// Ids are the array positions: by default there are four entries, ids 0 to 3, with
		// frequencies 0, 5, 10 and 50.
		for( int index = 0; index < Math.min(DEFAULT_ADS_NAMES.length, DEFAULT_ADS_FREQS.length); index ++) {
			AdsInfo ads = new AdsInfo();
			ads.m_bEnabled = true;
			ads.m_Frequency = DEFAULT_ADS_FREQS[index];
			ads.m_Id = index;
			ads.m_strName = DEFAULT_ADS_NAMES[index];
			adsinfo.add(ads);
		}
	}
	
	public static void setAdsDefaultValue(String[] ads_names, int[] freqs) {
		// The arrays are stored by reference, not copied, and take effect on the next
		// loadDefaultInfo.
		DEFAULT_ADS_NAMES = ads_names;
		DEFAULT_ADS_FREQS = freqs;
	}
}
