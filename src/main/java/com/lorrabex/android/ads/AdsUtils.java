/*
 * Talks to an ads server over HTTP POST in three ways: a reachability probe, a blocking fetch of
 * theme, app list and ad settings parsed from JSON into a ResultFromServer, and event reports
 * posted on background threads. Every endpoint is built by appending a script name directly to
 * serverURL, so callers must pass it with its trailing separator. Each request path creates its
 * own DefaultHttpClient and, once done, closes that client's expired and idle connections. The
 * probe and the fetch block the caller; the report methods return at once and never surface the
 * server's answer.
 */
package com.lorrabex.android.ads;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AdsUtils {	
	
	public static final String LOGTAG = "AdsUtils";
	/**
	 * Form field names posted to the server; the four-argument report methods use the same names
	 * as string literals.
	 */
	public static final String USERID_TAG = "userid";
	public static final String PACKAGENAME_TAG = "packagename";
	public static final String ACTION_TAG = "action";
	
	
	/**
	 * Returns true only when a POST to index.php answers with status 200; any other status,
	 * including redirects, and any exception give false.
	 */
	public static boolean isServerAvailable(String serverURL)
	{
		boolean res = false;
		HttpClient httpClient = new DefaultHttpClient();
		
		HttpPost post = new HttpPost(serverURL+"index.php"); 
        
        try {
            HttpResponse httpResponse = httpClient.execute(post);
            // Reading the body to its end hands the connection back, so the cleanup below closes it.
            EntityUtils.consume(httpResponse.getEntity());
            StatusLine statusLine = httpResponse.getStatusLine();
            
            if(statusLine.getStatusCode() == HttpStatus.SC_OK)
            {
            	res = true;
            }
            
        } catch (Exception e) {
        	// Any failure, from an unreachable host to a malformed URL, is folded into a plain
        	// false.
        	res = false;
        }
        
        httpClient.getConnectionManager().closeExpiredConnections();
        // A zero idle time with this call closes every pooled connection that is idle now, not
        // just long-idle ones.
        httpClient.getConnectionManager().closeIdleConnections(0,TimeUnit.NANOSECONDS);
		return res;
	}
	
	
	/*
	 * Retrieve data from server.
	 * Data has three parts - Apps, AdsInfo, and customization info.
	 */
	public static ResultFromServer getDataFromServer(String serverURL, String userID, String packageName)
	{
		if(AdsProcessor.SHOWLOG)
			Log.v(LOGTAG, "getAppsFromServer.. Started");
		// Stays empty on a non-200 status or a transport failure, which makes the method return
		// null further down.
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(serverURL+"getapps.php");
		// The capacity is only an initial size; adding more pairs simply grows the list.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair(USERID_TAG,  userID));
		nameValuePairs.add(new BasicNameValuePair(PACKAGENAME_TAG, packageName));
		try {					
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = client.execute(httpPost);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if(statusCode == HttpStatus.SC_OK){
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				try {
					// No charset is given, so the body is decoded with the platform default
					// charset.
					BufferedReader reader = new BufferedReader(new InputStreamReader(content));
					String line;
					// readLine drops line terminators, so lines are joined with nothing between
					// them; JSON parsing is unaffected because breaks between tokens are only
					// whitespace.
					while((line = reader.readLine()) != null)
						builder.append(line);				
				} finally {
					try {
						// Closing in finally releases the stream even when reading throws; that
						// read error still reaches the outer catch.
						content.close();
					} catch (IOException e) {
						// failure to close is ignored
					}
				}
			} else{
				Log.e(LOGTAG, "Failed to download file");
			}
		}catch(ClientProtocolException e){
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}finally
		{
			// Runs on success and on every caught failure alike.
			client.getConnectionManager().closeExpiredConnections();
			client.getConnectionManager().closeIdleConnections(0, TimeUnit.NANOSECONDS);
		}
		
		String resultString = builder.toString();
		// Null means no body arrived at all; a body that fails to parse still yields a result
		// object.
		if (resultString.length() == 0)
			return null;
		
		// Created before parsing so a parse failure caught below returns whatever was filled so
		// far, e.g. if "apps" is missing the theme id and values are set and both lists stay
		// empty.
		ResultFromServer result = new ResultFromServer();
		try
		{
			if(AdsProcessor.SHOWLOG)
				Log.v(LOGTAG, "Received JSON String: " + resultString);		
			JSONObject jsonroot = new JSONObject(resultString);
			
			//Put them into hashmap
			result.m_themeid = jsonroot.getInt("theme_id");
			if(AdsProcessor.SHOWLOG)
				Log.i(LOGTAG, "Theme id = " + result.m_themeid);
			
			JSONArray theme_values = jsonroot.getJSONArray("theme_values");
			if(AdsProcessor.SHOWLOG)
				Log.i(LOGTAG, "Number of themevalues " + theme_values.length());
			// A repeated f_string_id overwrites the earlier entry, so with two "title" entries the
			// map keeps the second value.
			for(int i = 0; i < theme_values.length(); i++)
			{
				JSONObject themeVal = theme_values.getJSONObject(i);
				result.m_themevalues.put(themeVal.getString("f_string_id"), themeVal.getString("f_value"));
			}
			
		
			JSONArray jsonArray = jsonroot.getJSONArray("apps");
			if(AdsProcessor.SHOWLOG)
				Log.i(LOGTAG, "Number of apps " + jsonArray.length());
			for(int i = 0 ; i < jsonArray.length(); i++)
			{
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				AdsApp adsApp = new AdsApp();
				// Each of these seven keys is required; a missing or mistyped one aborts parsing
				// at this app, keeping earlier apps and leaving the ads list empty.
				adsApp.m_appId = jsonObject.getInt("appid");				
				adsApp.m_name = jsonObject.getString("appname");
				adsApp.m_packagename = jsonObject.getString("apppackagename");
				adsApp.m_url = jsonObject.getString("appurl");
				adsApp.m_description =  jsonObject.getString("appdescription");
				// The icon path is made absolute by prefixing serverURL, e.g. "S/" plus
				// "icons/a.png" gives "S/icons/a.png".
				adsApp.m_iconurl = serverURL+jsonObject.getString("iconurl");
				adsApp.m_groupid = jsonObject.getInt("groupid");
				result.m_apps.add(adsApp);
			}
			
			JSONArray ads_info = jsonroot.getJSONArray("ads");
			if(AdsProcessor.SHOWLOG)
				Log.i(LOGTAG, "Number of ads " + ads_info.length());
			for(int i = 0; i < ads_info.length(); i++)
			{
				JSONObject ads = ads_info.getJSONObject(i);
				//If enabled
				if(ads.getBoolean("enabled") == false)
					continue;
				// Only ads whose "enabled" flag is true reach the list; a missing flag throws and
				// ends parsing.
				AdsInfo adsinfo = new AdsInfo();
				adsinfo.m_Id = ads.getInt("id");
				adsinfo.m_Frequency = ads.getInt("frequency");
				adsinfo.m_strName = ads.getString("name");
				result.m_adsinfo.add(adsinfo);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if(AdsProcessor.SHOWLOG)
			Log.v(LOGTAG, "getAppsFromServer.. Ended");
		
		// Returned even when parsing stopped early, so callers cannot tell a partial result from a
		// full one.
		return result;
		
	}

	/**
	 * Sends the prepared POST on a new thread per call and returns immediately; the caller gets no
	 * result, status or error, and the response body is read to the end and then dropped.
	 */
	private static void sendHttpPost(final HttpPost httpPost)
	{
		Thread t = new Thread(new Runnable(){
		    public void run(){
		    	StringBuilder builder = new StringBuilder();
				HttpClient client = new DefaultHttpClient();
				try {					
					HttpResponse response = client.execute(httpPost);
					StatusLine statusLine = response.getStatusLine();
					int statusCode = statusLine.getStatusCode();
					if(statusCode == HttpStatus.SC_OK){
						HttpEntity entity = response.getEntity();
						InputStream content = entity.getContent();
						try {
							BufferedReader reader = new BufferedReader(new InputStreamReader(content));
							String line;
							while((line = reader.readLine()) != null)
								builder.append(line);	
						} finally {
							try {
								content.close();
							} catch (IOException e) {
								// failure to close is ignored
							}
						}
					} else{
						// A non-200 answer is only logged; nothing is retried.
						Log.e(LOGTAG, "Failed to download file");
					}
				}catch(ClientProtocolException e){
					e.printStackTrace();
				}catch(IOException e){
					e.printStackTrace();
				}finally
				{
					client.getConnectionManager().closeExpiredConnections();
					client.getConnectionManager().closeIdleConnections(0, TimeUnit.NANOSECONDS);
				}
		    }
		  });

		  // Each report runs on its own thread, so reports started back to back may reach the
		  // server in either order.
		  t.start();
	}
	
	
	
	/**
	 * Reports an "impression" event for packageName.
	 */
	public static void appShown(String userID, String serverURL, String packageName) {
		if(AdsProcessor.SHOWLOG)
			Log.v(LOGTAG, "App has shown " + packageName);
		HttpPost httpPost = new HttpPost(serverURL + "statsproc.php");
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);		
		nameValuePairs.add(new BasicNameValuePair(ACTION_TAG, "impression"));
		nameValuePairs.add(new BasicNameValuePair(USERID_TAG, userID));
		nameValuePairs.add(new BasicNameValuePair(PACKAGENAME_TAG, packageName));
		// Building the form entity can throw before any thread starts; here that failure is
		// swallowed silently, so nothing is sent or logged.
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			sendHttpPost(httpPost);
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Reports an "adsshown" event for packageName, with the same silent handling of encoding
	 * failures.
	 */
	public static void appAdsShown(String userID, String serverURL, String packageName) {
		if(AdsProcessor.SHOWLOG)
			Log.v(LOGTAG, "App showed ads " + packageName);
		HttpPost httpPost = new HttpPost(serverURL + "statsproc.php");
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);		
		nameValuePairs.add(new BasicNameValuePair(ACTION_TAG, "adsshown"));
		nameValuePairs.add(new BasicNameValuePair(USERID_TAG, userID));
		nameValuePairs.add(new BasicNameValuePair(PACKAGENAME_TAG, packageName));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			sendHttpPost(httpPost);
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Reports an "installed" event; unlike the two methods above, a failure to build the request
	 * prints its stack trace.
	 */
	public static void appInstalled(String userID, String serverURL, String packageName) {				
		if(AdsProcessor.SHOWLOG)
			Log.v(LOGTAG, "App installed package name" + packageName);
		HttpPost httpPost = new HttpPost(serverURL + "statsproc.php");
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);		
		nameValuePairs.add(new BasicNameValuePair("action", "installed"));
		nameValuePairs.add(new BasicNameValuePair("userid", userID));
		nameValuePairs.add(new BasicNameValuePair("packagename", packageName));
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			sendHttpPost(httpPost);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Sends two independent reports: "click_recv" credited to the target package and "click_gen"
	 * to the source package.
	 */
	public static void appClicked(String userID, String serverURL, String fromPackageName, String toPackageName) 
	{
		if(AdsProcessor.SHOWLOG)
			Log.v(LOGTAG, "App clicked from " + fromPackageName + 
								" to " + toPackageName);		
		
		HttpPost httpPost = new HttpPost(serverURL + "statsproc.php");
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);		
		nameValuePairs.add(new BasicNameValuePair("action", "click_recv"));
		nameValuePairs.add(new BasicNameValuePair("userid", userID));
		nameValuePairs.add(new BasicNameValuePair("packagename", toPackageName));
		
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			sendHttpPost(httpPost);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Built separately so a failure preparing the first report does not stop this second one.
		HttpPost httpPost1 = new HttpPost(serverURL + "statsproc.php");
		
		List<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>(2);		
		nameValuePairs1.add(new BasicNameValuePair("action", "click_gen"));
		nameValuePairs1.add(new BasicNameValuePair("userid", userID));
		nameValuePairs1.add(new BasicNameValuePair("packagename", fromPackageName));
		
		try {
			httpPost1.setEntity(new UrlEncodedFormEntity(nameValuePairs1));
			sendHttpPost(httpPost1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends "install_recv" for the target package and "install_gen" for the source package, each
	 * on its own thread.
	 */
	public static void appInstalled(String userID, String serverURL, String fromPackageName, String toPackageName) 
	{
		if(AdsProcessor.SHOWLOG)
			Log.v(LOGTAG, "App clicked from " + fromPackageName + 
								" to " + toPackageName);		
		
		HttpPost httpPost = new HttpPost(serverURL + "statsproc.php");
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);		
		nameValuePairs.add(new BasicNameValuePair("action", "install_recv"));
		nameValuePairs.add(new BasicNameValuePair("userid", userID));
		nameValuePairs.add(new BasicNameValuePair("packagename", toPackageName));
		
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			sendHttpPost(httpPost);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Prepared independently of the first report, so either can fail alone.
		HttpPost httpPost1 = new HttpPost(serverURL + "statsproc.php");
		
		List<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>(2);		
		nameValuePairs1.add(new BasicNameValuePair("action", "install_gen"));
		nameValuePairs1.add(new BasicNameValuePair("userid", userID));
		nameValuePairs1.add(new BasicNameValuePair("packagename", fromPackageName));
		
		try {
			httpPost1.setEntity(new UrlEncodedFormEntity(nameValuePairs1));
			sendHttpPost(httpPost1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

}
