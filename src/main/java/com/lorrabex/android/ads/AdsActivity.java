/*
 * Shows the ad list held by the AdsProcessor singleton as a full-screen list and reports views,
 * clicks and installs back to it. onCreate ends the activity at once with RESULT_FAILED or
 * RESULT_NOAPPS when there is no list. Otherwise it picks a layout and colours from the
 * processor's theme id and theme values, binds AppArrayAdapter and registers a package broadcast
 * receiver. The adapter reports each package's first display once, and a row click records the
 * package in m_clickedPackageName and opens the app's URL. When a package-added broadcast names
 * that package, the receiver reports the install, and onDestroy unregisters the receiver.
 */
package com.lorrabex.android.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class AdsActivity extends Activity {
	ListView m_lvApps;
	TextView m_tvHead, m_tvTitle;
	AdsProcessor m_processor;
	public static final int MARKET_APP_REQUEST_CODE = 4096;
	/**
	 * Per-package flag that starts false and is set true by getView once that package's row has
	 * been reported, so rows rebound while scrolling are not reported again.
	 */
	HashMap<String,Boolean> m_mapAdsShown;
	/**
	 * Opaque ARGB colours from getColorFromHexString, set in onCreate before the adapter is
	 * attached and applied to every row.
	 */
	public int m_clrListItem, m_clrAppDescription;
	/**
	 * True unless theme value f_topicon is present and not exactly "true"; it makes row 0's icon
	 * taller than the rest.
	 */
	public boolean m_bTopIcon;
	
	/**
	 * Only the latest click is kept, so an install is matched only against the package clicked
	 * last.
	 */
	String m_clickedPackageName;
	/**
	 * Stays null when onCreate finishes early, so onDestroy has nothing to unregister.
	 */
	BroadcastReceiver m_receiver = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		m_processor = AdsProcessor.getInstance();
		
		ArrayList<AdsApp> apps = m_processor.getApps();
		// A null list and an empty list end the activity with different result codes before any
		// layout is set.
		if(apps == null) { setResult(AdsProcessor.RESULT_FAILED); finish(); } else
		if (apps.size() == 0) { setResult(AdsProcessor.RESULT_NOAPPS); finish(); } else
		{	
			m_mapAdsShown = new HashMap<String,Boolean>();
			// Duplicate package names share one entry, so only the first such row to be bound is
			// reported.
			for(int i = 0; i < apps.size() ; i++) m_mapAdsShown.put(apps.get(i).m_packagename, false);
			// Theme id 0 falls back to theme 1; an id other than 1 or 2 sets no content view and
			// skips adsShown, but still registers the receiver.
			if (m_processor.m_themeid == 0) m_processor.m_themeid = 1;
			if (m_processor.m_themeid == 1) 
			{
				setContentView(R.layout.ads_list);
				m_lvApps = (ListView)findViewById(R.id.lvApps);
				m_tvHead = (TextView)findViewById(R.id.textHead);
				m_tvTitle = (TextView)findViewById(R.id.textTitle);
				
				// Missing theme values take the defaults below; in this theme both header texts
				// use the banner colour, and descriptions default to the item text colour.
				String topicon = m_processor.m_themevalues.get("f_topicon");
				if (topicon == null) topicon = "true";
				if (topicon.equals("true")) m_bTopIcon = true; else m_bTopIcon = false;
				
				String backcolor = m_processor.m_themevalues.get("f_backcolor");
				String textcolor = m_processor.m_themevalues.get("f_textcolor");
				String bannertextcolor = m_processor.m_themevalues.get("f_bannertextcolor");
				String textdescriptioncolor = m_processor.m_themevalues.get("f_appdescriptiontextcolor");
				if (backcolor == null) backcolor = "#000000";
				if (textcolor == null) textcolor = "#FFFFFF";
				if (bannertextcolor == null) bannertextcolor = "#FF0000";
				if (textdescriptioncolor == null) textdescriptioncolor  = textcolor;
				
				findViewById(android.R.id.content).setBackgroundColor(getColorFromHexString(backcolor));
				m_tvTitle.setTextColor(getColorFromHexString(bannertextcolor));
				m_tvHead.setTextColor(getColorFromHexString(bannertextcolor));
				m_clrListItem = getColorFromHexString(textcolor);
				m_clrAppDescription = getColorFromHexString(textdescriptioncolor);
					
				if(apps.size() > 0) { AppArrayAdapter appArrayAdapter = new AppArrayAdapter(this, R.layout.ads_list_item, apps); m_lvApps.setAdapter(appArrayAdapter); } else
				{  m_lvApps.setVisibility(View.GONE); m_tvHead.setText("No offer today"); }
				
				m_processor.adsShown();
			} else
			if (m_processor.m_themeid == 2) {
				setContentView(R.layout.ads_list2);
				m_lvApps = (ListView)findViewById(R.id.lvApps);
				m_tvHead = (TextView)findViewById(R.id.textHead);
				m_tvTitle = (TextView)findViewById(R.id.textTitle);
				
				String topicon = m_processor.m_themevalues.get("f_topicon");
				if (topicon == null) topicon = "true";
				if (topicon.equals("true")) m_bTopIcon = true; else m_bTopIcon = false;
				
				String backcolor = m_processor.m_themevalues.get("f_backcolor");
				String textcolor = m_processor.m_themevalues.get("f_textcolor");
				// Theme 2 colours the two header texts separately: the subtitle defaults to the
				// title colour, which defaults to red, and app names default to #F3F3F3.
				String templateTitleColor = m_processor.m_themevalues.get("f_templatetitle");
				String templateSubTitleColor = m_processor.m_themevalues.get("f_templatesubtitle");
				String textdescriptioncolor = m_processor.m_themevalues.get("f_appdescriptiontextcolor");
				String appTitleColor = m_processor.m_themevalues.get("f_apptitlecolor");
				
				if (backcolor == null) backcolor = "#000000";
				if (textcolor == null) textcolor = "#FFFFFF";
				if (templateTitleColor == null) templateTitleColor = "#FF0000";
				if (textdescriptioncolor == null) textdescriptioncolor  = textcolor;
				if (templateSubTitleColor  == null) templateSubTitleColor  = templateTitleColor;
				if (appTitleColor  == null) appTitleColor  = "#F3F3F3";
				
				findViewById(android.R.id.content).setBackgroundColor(getColorFromHexString(backcolor));
				m_tvTitle.setTextColor(getColorFromHexString(templateSubTitleColor));
				m_tvHead.setTextColor(getColorFromHexString(templateTitleColor));
				m_clrListItem = getColorFromHexString(appTitleColor);
				m_clrAppDescription = getColorFromHexString(textdescriptioncolor);
					
				if(apps.size() > 0) { AppArrayAdapter appArrayAdapter = new AppArrayAdapter(this, R.layout.ads_list_item2, apps); m_lvApps.setAdapter(appArrayAdapter); } else
				{  m_lvApps.setVisibility(View.GONE); m_tvHead.setText("No offer today"); }
				
				m_processor.adsShown();				
			}
			
			// Registered only after a layout path, so a receiver exists only when the list was
			// shown.
			registerInstallReceiver();
		}
	}

	public void onBackBtnClicked(View src) {
		if (src.getId() == R.id.btnBack) { setResult(RESULT_OK); finish(); }
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       
		boolean result;
		
        // Only the first event of a held back key closes the activity with RESULT_OK; everything
        // else goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            setResult(RESULT_OK); finish();
            result = true;
        } else result = super.onKeyDown(keyCode, event);

        return result;
    }
		
		
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Must match registerInstallReceiver, or the activity would leak its receiver.
		if(m_receiver != null) unregisterReceiver(m_receiver);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AdsProcessor.SHOWLOG) Log.v("onActivityResult", "requestCode = " + requestCode + " resultCode = " + resultCode);
	}
	
	private class AppArrayAdapter extends ArrayAdapter<AdsApp>
	{
		ArrayList<AdsApp> m_apps;
		Context context;
		int m_resourceId;

		public AppArrayAdapter(Activity activity, int resourceId, ArrayList<AdsApp> apps) {
			super(activity, resourceId, apps);
			context = activity;
			m_apps = apps;
			m_resourceId = resourceId;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View applayout = convertView;
			// Recycled rows are reused, so every field below is set again on each bind; otherwise
			// a recycled view would keep the previous row's text, colours, icon size and listener.
			if(applayout==null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                applayout = inflater.inflate(m_resourceId, null);
            }
			 final AdsApp app = m_apps.get(position);
			 TextView tvAppName = (TextView)applayout.findViewById(R.id.textAppName);
			 tvAppName.setText(app.m_name);
			 tvAppName.setTextColor(m_clrListItem);
			 TextView tvAppDescription = (TextView)applayout.findViewById(R.id.textDescription);
			 tvAppDescription.setText(app.m_description);
			 tvAppDescription.setTextColor(m_clrAppDescription);
			 
		
	            ImageView imgView = (ImageView)applayout.findViewById(R.id.appIcon);
	            // Sizes are in pixels: with m_bTopIcon row 0 gets 120x120 and other rows 120x100,
	            // otherwise every row gets 120x120.
	            if (m_bTopIcon) {
	            	if (position == 0)
	            	{
	            		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(120, 120);
		            	imgView.setLayoutParams(params); 
	            	} else
	            	{
	            		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(120, 100);
		            	imgView.setLayoutParams(params); 
	            	}
	            } else
	            {
	            	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(120, 120);
	            	imgView.setLayoutParams(params); 
	            }
	            
	             m_processor.m_imageLoader.load(imgView, app.m_iconurl); 
			 
			  applayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 // The click is reported before the URL opens, so it counts even if no
					 // activity can handle the URL.
					 m_processor.clickAds(app.m_packagename);
					 m_clickedPackageName = app.m_packagename;
					        try
					        {
					            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(app.m_url));
					            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
					            startActivityForResult(intent, MARKET_APP_REQUEST_CODE);
					        }
					        catch(Exception e)
					        {
					        	if (AdsProcessor.SHOWLOG) Log.v("AdsActivity", "Can't find any activities to run the operation");
					        }
				}
			});
			  
			  // get cannot return null here because onCreate put every package of the list into
			  // the map.
			  if (!m_mapAdsShown.get(app.m_packagename).booleanValue())
			  {
				  m_mapAdsShown.put(app.m_packagename, true);
				  m_processor.onAppShownOnAds(app); 
			  }
			  
			return applayout;
		}
	}
	
	void registerInstallReceiver()
	{
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		// Package broadcasts carry a package: URI, so the filter needs this scheme to match them.
		filter.addDataScheme("package");
		m_receiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				String actionStr = intent.getAction();
				// Removed and changed broadcasts are received but ignored.
				if (Intent.ACTION_PACKAGE_ADDED.equals(actionStr)) {
					Uri data = intent.getData();
					// For the data URI package:com.example.app this yields com.example.app.
					String pkgName = data.getEncodedSchemeSpecificPart();
					if (m_clickedPackageName != null && m_clickedPackageName.equals(pkgName))
					{
						m_processor.installMade(m_clickedPackageName);
					}			
				}
			}
		};
		registerReceiver(m_receiver, filter);
	}
	
	public int getColorFromHexString (String hex) {
		// Example: "#FF0000" decodes to 0x00FF0000, keeps its low 24 bits and gains alpha 0xFF,
		// giving opaque red 0xFFFF0000. Any alpha digits in the input are replaced, and
		// Integer.decode also accepts 0x-prefixed and decimal strings.
		int clrVal = Integer.decode(hex);
		clrVal = clrVal & 0x00FFFFFF;
		clrVal = clrVal | 0xFF000000;
		return clrVal;
	}
}
