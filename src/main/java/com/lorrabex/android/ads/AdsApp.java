/*
 * Plain record for one advertised app, its fields defaulting to empty or zero.
 */
package com.lorrabex.android.ads;

public class AdsApp
{
	public int m_appId = 0;
	public String m_name = "";
	public String m_packagename = "";
	public String m_url = "";
	public String m_description = "";
	public String m_iconurl = "";
	public int m_groupid = 0;
}
