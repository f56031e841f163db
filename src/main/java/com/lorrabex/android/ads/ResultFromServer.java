/*
 * Holds one parsed server reply; the constructor gives empty lists and map and theme id zero, so
 * no field starts null.
 */
package com.lorrabex.android.ads;

import java.util.ArrayList;
import java.util.HashMap;

public class ResultFromServer {

	public ResultFromServer()
	{
		m_apps = new ArrayList<AdsApp>();
		m_themeid = 0;
		m_themevalues = new HashMap<String, String>();
		m_adsinfo = new ArrayList<AdsInfo>();
	}

	public ArrayList<AdsApp> m_apps;
	public int m_themeid;
	public HashMap<String, String> m_themevalues;
	public ArrayList<AdsInfo> m_adsinfo;
}
