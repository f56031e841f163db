/*
 * Shows a full-screen portrait list of apps taken from the shared AdsProcessor singleton, styled
 * from its theme values, and reports user activity back to that processor. onCreate reads the app
 * list and finishes at once with a failure or no-apps result when there is nothing to show.
 * Otherwise it builds a per-package "shown" map, picks one of two layouts by theme id, and
 * registers a package broadcast receiver. The adapter tells the processor about each app the first
 * time its row is bound. A row tap records the package, reports the click and opens the app's URL.
 * The receiver reports an install only when an added package matches the last tapped one, and
 * onDestroy unregisters it.
 */
package com.lorrabex.android.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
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

public class AdsActivity2 extends Activity {
	
	/**
	 * Request code sent with the URL intent; onActivityResult only logs it, so it has no effect on
	 * flow.
	 */
	static public final int MARKET_APP_REQUEST_CODE = 0x00001000;
	
    AdsProcessor m_processor;	
    BroadcastReceiver m_receiver;    
    /**
     * Package of the most recently tapped row; the install receiver compares added packages
     * against it, so only one pending click is tracked and a later tap replaces an earlier one.
     */
    String m_clickedPackageName;
    /**
     * Set once in onCreate from the theme and read by the adapter for every row it binds.
     */
    public int m_clrListItem;
    public int m_clrAppDescription;
    /**
     * Comes from theme key "f_topicon"; a missing key counts as true, and any value other than
     * exactly "true" gives false.
     */
    public boolean m_bTopIcon;
    
    /**
     * Keyed by package name and filled with false for every app; apps sharing a package collapse
     * to one entry, so such a package is reported as shown only once.
     */
    HashMap<String, Boolean> m_mapAdsShown;
    
    ListView  m_lvApps;
    TextView  m_tvHead;
    TextView  m_tvTitle;
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		m_processor = AdsProcessor.getInstance();
		ArrayList<AdsApp> apps = m_processor.getApps();
		// Null and empty lists are reported to the caller with different result codes and the
		// activity closes without drawing anything.
		if( apps==null ){
			setResult( AdsProcessor.RESULT_FAILED );
			finish();	
		}
		else if( apps.size()==0 ){
			// 무료OFW가 없다.
			setResult( AdsProcessor.RESULT_NOAPPS );
			finish();				
		}
		else{
			m_mapAdsShown = new HashMap<String, Boolean>();
			for( int i=0; i<apps.size(); i++ ){
				m_mapAdsShown.put( apps.get(i).m_packagename, false );
			}
			// An unset theme id of 0 is stored back as 1. Ids other than 1 or 2 reach the empty
			// branch: no layout is set and adsShown is not called, but the receiver is still
			// registered.
			if( m_processor.m_themeid==0 ) m_processor.m_themeid = 1;
			if( m_processor.m_themeid==1 ){
				setContentView(R.layout.ads_list);
				m_lvApps = (ListView)findViewById(R.id.lvApps);
				m_tvHead = (TextView)findViewById(R.id.textHead);
				m_tvTitle = (TextView)findViewById(R.id.textTitle);
				// "f_topicon" is parsed the same way in both theme branches.
				String sTopIcon = m_processor.m_themevalues.get("f_topicon");
				if(sTopIcon==null) sTopIcon="true";
				if(sTopIcon.equals("true"))m_bTopIcon=true; else m_bTopIcon=false;
				String sBackColor = m_processor.m_themevalues.get("f_backcolor");
				String sTextColor = m_processor.m_themevalues.get("f_textcolor");
				String sTemplateTitleColor = m_processor.m_themevalues.get("f_templatetitle");
				String sTemplateSubTitleColor = m_processor.m_themevalues.get("f_templatesubtitle");
				String sAppDescriptionColor = m_processor.m_themevalues.get("f_appdescriptiontextcolor");
				// Fallbacks chain: a missing description color takes the text color and a missing
				// subtitle color takes the title color, so a theme giving only f_textcolor
				// "#00FF00" also makes descriptions green.
				if(sBackColor==null) sBackColor="#000000";
				if(sTextColor==null) sTextColor="#FFFFFF";
				if(sTemplateTitleColor==null) sTemplateTitleColor = "#FF0000";
				if(sAppDescriptionColor==null) sAppDescriptionColor=sTextColor;
				if(sTemplateSubTitleColor==null) sTemplateSubTitleColor = sTemplateTitleColor;
				// Colors the activity's content root, so the background covers the whole inflated
				// layout.
				findViewById(android.R.id.content).setBackgroundColor(getColorFromHexString(sBackColor));
				m_tvTitle.setTextColor(getColorFromHexString(sTemplateSubTitleColor));
				m_tvHead.setTextColor(getColorFromHexString(sTemplateTitleColor));
				m_clrListItem = getColorFromHexString(sTextColor);
				m_clrAppDescription = getColorFromHexString(sAppDescriptionColor);				
				if( apps.size()>0 ){
					AppArrayAdapter arrayadapter = new AppArrayAdapter( this, R.layout.ads_list_item, apps );
					m_lvApps.setAdapter(arrayadapter);
				}
				else{
					m_lvApps.setVisibility(View.GONE);
					m_tvHead.setText("No offer today");
				}		
				// Called once per creation, after the adapter has been attached.
				m_processor.adsShown();
			}
			else if( m_processor.m_themeid==2 ){
				setContentView(R.layout.ads_list2);				
				m_lvApps = (ListView)findViewById(R.id.lvApps);
				m_tvHead = (TextView)findViewById(R.id.textHead);
				m_tvTitle = (TextView)findViewById(R.id.textTitle);
				String sTopIcon = m_processor.m_themevalues.get("f_topicon");
				if(sTopIcon==null) sTopIcon="true";
				if(sTopIcon.equals("true"))m_bTopIcon=true; else m_bTopIcon=false;
				String sBackColor = m_processor.m_themevalues.get("f_backcolor");
				String sTextColor = m_processor.m_themevalues.get("f_textcolor");
				String sTemplateTitleColor = m_processor.m_themevalues.get("f_templatetitle");
				String sTemplateSubTitleColor = m_processor.m_themevalues.get("f_templatesubtitle");
				String sAppDescriptionColor = m_processor.m_themevalues.get("f_appdescriptiontextcolor");
				String sAppTitleColor = m_processor.m_themevalues.get("f_apptitlecolor");
				if(sBackColor==null) sBackColor="#000000";
				if(sTextColor==null) sTextColor="#FFFFFF";
				if(sTemplateTitleColor==null) sTemplateTitleColor = "#FF0000";
				if(sAppDescriptionColor==null) sAppDescriptionColor=sTextColor;
				if(sTemplateSubTitleColor==null) sTemplateSubTitleColor = sTemplateTitleColor;
				// Unlike theme 1, theme 2 colors app names with this separate title color (default
				// "#F3F3F3") rather than the text color.
				if(sAppTitleColor==null) sAppTitleColor = "#F3F3F3";
				findViewById(android.R.id.content).setBackgroundColor(getColorFromHexString(sBackColor));
				m_tvTitle.setTextColor(getColorFromHexString(sTemplateSubTitleColor));
				m_tvHead.setTextColor(getColorFromHexString(sTemplateTitleColor));
				m_clrListItem = getColorFromHexString(sAppTitleColor);
				m_clrAppDescription = getColorFromHexString(sAppDescriptionColor);				
				if( apps.size()>0 ){
					AppArrayAdapter arrayadapter = new AppArrayAdapter( this, R.layout.ads_list_item2, apps );
					m_lvApps.setAdapter(arrayadapter);
				}
				else{
					m_lvApps.setVisibility(View.GONE);
					m_tvHead.setText("No offer today");
				}		
				m_processor.adsShown();
			}
			else{
			}
			registerInstallReceiver();			
		}
	}
	
	 /**
	  * Finishes with RESULT_OK only when the source view is btnBack; clicks from any other view
	  * are ignored.
	  */
	 public void onBackBtnClicked( View src ){
    	if( src.getId()==R.id.btnBack ){
    		setResult(RESULT_OK);
    		finish();
    	}	    	
    }
	 

    @Override
    public boolean onKeyDown(int nKeyCode, KeyEvent event){
        boolean fRet = false;
 
        switch(nKeyCode) {
            case KeyEvent.KEYCODE_BACK:
            {
                // Only the first back-key event closes the screen with RESULT_OK; repeat events
                // from a held key fall through to the default handling.
                if(event.getRepeatCount() == 0)
                {
                    setResult(RESULT_OK);
                	finish();
                    fRet = true;
                }
                else
                {
                    fRet = super.onKeyDown(nKeyCode, event);
                }
                break;
            }
            default:
                fRet = super.onKeyDown(nKeyCode, event);
        }
 
        return fRet;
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
		// the receiver is only registered when there were apps to show
		if( m_receiver!=null ){
			unregisterReceiver(m_receiver);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	 
    /**
     * Binds the processor's app list to whichever row layout onCreate passes in, using the colors
     * and icon flag stored on the activity.
     */
    private class AppArrayAdapter extends ArrayAdapter<AdsApp>{
    	
        Context context; 
        ArrayList<AdsApp> m_apps; 
        int m_resourceId;    
        
        public AppArrayAdapter(Activity context, int resourceId, ArrayList<AdsApp> apps) { 
	        super(context, resourceId, apps); 
	        this.context = context; 
	        m_apps = apps;
	        m_resourceId = resourceId;
        }
        
        @Override 
        public View getView(int position, View view, ViewGroup parent) { 
        	
            View applayout = view;
            
            // Recycled rows are reused without inflating again; every field and the click listener
            // are reset below, so stale data from the earlier row does not remain.
            if (applayout == null) {
            	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
            	applayout = inflater.inflate(m_resourceId, null);
            } 
            
            final AdsApp app = m_apps.get(position);
            
            TextView textAppName = (TextView)applayout.findViewById(R.id.textAppName);
            textAppName.setText( app.m_name );
            textAppName.setTextColor( m_clrListItem );
            
            TextView textDescription = (TextView)applayout.findViewById(R.id.textDescription);
            textDescription.setText( app.m_description );
            textDescription.setTextColor( m_clrAppDescription );
            
            ImageView imgView = (ImageView)applayout.findViewById(R.id.appIcon);
            // With the top icon on, row 0 gets a 120x120 icon and every other row 120x100; with it
            // off, every row gets 120x120. The sizes are in pixels.
            if( m_bTopIcon ){
	            if( position==0 ){
	            	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(120, 120); 
	            	imgView.setLayoutParams(params);
	            }
	            else{
	            	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(120, 100); 
	            	imgView.setLayoutParams(params);
	            }
            }
            else{
            	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(120, 120); 
            	imgView.setLayoutParams(params);
            }
            // The icon is fetched by the processor's image loader from the app's icon URL.
            m_processor.m_imageLoader.load(imgView, app.m_iconurl);
            
            applayout.setOnClickListener( new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// The click is reported and the package saved before the intent starts, so
					// both happen even if no activity can open the URL.
					m_processor.clickAds( app.m_packagename );
					m_clickedPackageName = app.m_packagename; // 설치성공검출용으로 저장하여둔다.
					try {
						Intent itt = new Intent(Intent.ACTION_VIEW, Uri.parse(app.m_url));
						itt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// The new-task flag is set so the target opens as its own task.
						startActivityForResult(itt, MARKET_APP_REQUEST_CODE);
					} 
					catch (Exception ex) {
						if( AdsProcessor.SHOWLOG ){
							Log.v("AdsActivity", "Can't find any activities to run the operation");
						}
					}
				}            	
            });
            
            // 한번만 보여주었는지 확인하여 한번만 보여주도록 한다.
            if( m_mapAdsShown.get(app.m_packagename)==false ){
            	m_mapAdsShown.put( app.m_packagename, true );
            	m_processor.onAppShownOnAds(app);
            }

            // Returned to the ListView for display.
            return (applayout); 
        } 
    } 
    
    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	if( AdsProcessor.SHOWLOG ){
    		Log.v( "onActivityResult", "requestCode = "+requestCode+" resultCode = "+resultCode );
    	}
    }
    
    /**
     * The filter also admits removed and changed broadcasts, but onReceive acts only on added
     * ones. The "package" data scheme is required because these broadcasts carry package: URIs.
     */
    void registerInstallReceiver(){
    	IntentFilter intent = new IntentFilter(Intent.ACTION_PACKAGE_ADDED); 
        intent.addAction(Intent.ACTION_PACKAGE_REMOVED); 
        intent.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intent.addDataScheme("package");
        m_receiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				String actionstr = intent.getAction();
				if( Intent.ACTION_PACKAGE_ADDED.equals(actionstr) ){
					Uri uri = intent.getData();
					// For a URI such as "package:com.example.app" this gives "com.example.app".
					String pkgname = uri.getEncodedSchemeSpecificPart();
					// An install is reported only after some row was tapped and the added package
					// equals that tapped package.
					if( m_clickedPackageName!=null ){
						if( m_clickedPackageName.equals(pkgname) ){
							m_processor.installMade( m_clickedPackageName );
						}
					}
				}
			}        	
        };
    	registerReceiver(m_receiver, intent);          
    }

    /**
     * Integer.decode accepts "#RRGGBB", "0x" hex or decimal text and throws NumberFormatException
     * on anything else, which would escape onCreate. The mask keeps the RGB bits and the OR forces
     * full alpha: "#FF0000" gives 0x00FF0000, then 0xFFFF0000, opaque red.
     */
    public int getColorFromHexString( String hexString ){
    	int clrVal = Integer.decode( hexString );
    	clrVal &= 0x00FFFFFF;
    	clrVal |= 0xFF000000;
    	return clrVal;
    }
}
