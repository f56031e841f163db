/*
 * Fetches an app-promotion list from an ad server, filters out apps already installed on the
 * device, preloads their icons and opens AdsActivity to show them, while reporting install,
 * impression and click events through AdsUtils. A single shared instance is obtained via
 * getInstance, and initProcessor must run first: it stores the Activity that later network,
 * preference, package-manager and UI-thread calls depend on. The download runs on a DownloadThread
 * whose callback fills the shared m_apps, m_themevalues, m_themeid and m_adsinfo fields, and a
 * launch requested while downloading is remembered in m_bToLaunchAdsActivity and replayed when the
 * callback completes. getCurrentAdsKey rotates through the named ad entries in m_adsinfo using a
 * persisted index that thirdPartyAdsShown advances, and releaseAll stops pending work by clearing
 * m_bRunning.
 */
package com.lorrabex.android.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AdsProcessor
{
    public static final String LOGTAG = "AdsProcessor";
    
    /**
     * Gates every verbose Log.v call in this class; errors from loadAds are logged regardless.
     */
    public static boolean SHOWLOG = false;
    
    /**
     * Request code passed to startActivityForResult when AdsActivity is opened.
     */
    public final static int ADSACTIVITY_REQUEST_CODE = 0x2000;
    public final static int RESULT_FAILED = 0x10000;
    public final static int RESULT_NOAPPS = 0x10001;
    public final static int RESULT_FINISHED = 0x10002;
    /**
     * Number of one-second polls the delayed launch makes while the image loader is busy, so it
     * gives up after about 35 seconds.
     */
    public final static int RETRY_COUNTER = 35;

    /**
     * Created lazily by getInstance on first use.
     */
    public static AdsProcessor m_instance = null;
    /**
     * Set by initProcessor and cleared by releaseAll; download callbacks and the delayed-launch
     * poller check it and stop acting once it is false.
     */
    public boolean m_bRunning = false;
    public String m_id = "YOUR-APP-ID";
    public String m_serverURL = "http://ads.example/adserve/";
    public String m_packageName = "";
    public Activity m_context = null;
    /**
     * Null until a download succeeds, and null again after a failed download or releaseAll; the
     * list is also used as the lock for pruning, preloading and clearing.
     */
    public ArrayList<AdsApp> m_apps;
    public HashMap<String, String> m_themevalues;
    public ArrayList<AdsInfo> m_adsinfo;
    public int m_themeid;
    /**
     * Non-null while a download is in flight; loadAds will not start a second one and
     * launchAdsActivity defers while it is set.
     */
    public DownloadThread m_downloadThread;
    /**
     * A launch request waiting for the download or image loading to finish; cleared only when
     * AdsActivity is actually started.
     */
    public boolean m_bToLaunchAdsActivity = false;
    public static final String PREFERENCE = "ADS_PREFERENCE";
    public ImageLoader	m_imageLoader = ImageLoader.getInstance();
    
    /**
     * Returns the shared instance, creating it on the first call.
     */
    static public AdsProcessor getInstance()
    {
        if(m_instance == null)
        {
            m_instance = new AdsProcessor();
        }
        return m_instance;
    }
    
    public AdsProcessor()
    {
        m_apps = null;
        m_themevalues = null;
        m_adsinfo = null;
    }
    
    /**
     * Setup must precede the other calls because they read the context, id and package name stored
     * here.
     */
    public void initProcessor(String packageName, String id, Activity ctx)
    {
        this.setPackageName(packageName);
        this.setID(id);
        this.setContext(ctx);
        m_bRunning = true;

        // Without a network the method returns before recording the install or loading cached
        // info, although m_bRunning has already been set.
        if(!isServerReachable())
            return;
        
        SharedPreferences settings = ctx.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        String strDate = settings.getString("InstalledDate", "");
        // An empty stored date means the install has not been reported yet; the date is saved only
        // after the report, so this happens once per fresh preference store.
        if(strDate.equals(""))
        {
            AdsUtils.appInstalled(m_id, m_serverURL, ctx.getPackageName());
            SharedPreferences.Editor edit = settings.edit();
            DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Date curdate = new Date();
            edit.putString("InstalledDate", df.format(curdate));
            edit.commit();
        }

        // Cached ad info lets getCurrentAdsKey work before the new download finishes.
        m_adsinfo = AdsInfo.loadAdsInfoFromCache(ctx);
        
        loadAds();
    }
    
    public boolean isServerReachable()
    {
        // Depends on m_context, so setContext or initProcessor must have been called.
        ConnectivityManager connMgr = (ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }
    
    public void setPackageName(String newPkgName)
    {
        m_packageName = newPkgName;
    }
    
    public void setID(String newId)
    {
        m_id = newId;
    }
    
    public void setServer(String server)
    {
        m_serverURL = server;
    }
    
    public void setContext(Activity ctx)
    {
        m_context = ctx;
    }
    
    public interface OnAppListDownloadListener
    {
        public void onAppDownloaded(ResultFromServer result);
        public void onAppDownloadFailed();
    };
    
    /**
     * Each of context, server URL and id must be non-null and non-empty, otherwise it logs and
     * returns without downloading.
     */
    public void loadAds()
    {
        if(m_context == null)
        {
            Log.e(LOGTAG, "Context is null");
            return;
        }
        
        if(m_serverURL==null || m_serverURL.equals(""))
        {
            Log.e(LOGTAG, "Server URL is null");
            return;
        }
        
        if(m_id==null || m_id.equals(""))
        {
            Log.e(LOGTAG, "URL is null");
            return;
        }
        
        // Downloads only when no list is held and none is in progress, so repeat calls during a
        // download or after a success do nothing.
        if(m_apps == null && m_downloadThread == null)
        {
            m_downloadThread = new DownloadThread(m_serverURL, m_id, m_context.getPackageName(),
                new OnAppListDownloadListener()
                {
                    public void onAppDownloaded(ResultFromServer result)
                    {
                        // Callbacks run on the download thread; results arriving after releaseAll
                        // are ignored, and only the thread field is cleared for the next start.
                        if(m_bRunning)
                        {
                            if(SHOWLOG)
                                Log.v(LOGTAG, "Download Completed, OKAY");
                            m_apps = result.m_apps;
                            m_themevalues = result.m_themevalues;
                            m_themeid = result.m_themeid;
                            m_adsinfo = result.m_adsinfo;
                            // If the cached info came from defaults, the rotation index is reset
                            // to 0 so the new list starts from its first entry.
                            if(AdsInfo.USED_DEFAULT)
                                AdsInfo.SetAdsIndex(m_context, 0);
                            AdsInfo.USED_DEFAULT = false;
                            AdsInfo.cacheAdsInfo(m_context, m_adsinfo);
                            // Installed apps are pruned before preloading so icons are queued only
                            // for apps still offered.
                            removeInstalledApps();
                            preloadAllImages();
                            // The thread field must be cleared before the pending launch runs,
                            // because launchAdsActivity would otherwise just defer again.
                            m_downloadThread = null;
                            if(m_bToLaunchAdsActivity)
                            {
                                m_context.runOnUiThread(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        launchAdsActivity();
                                    }
                                    
                                });
                            }
                        }
                        else
                            m_downloadThread = null;
                    }
                    
                    @Override
                    public void onAppDownloadFailed()
                    {
                        if(m_bRunning)
                        {
                            if(SHOWLOG)
                                Log.v(LOGTAG, "Download Failed");
                            // On failure the list becomes null, so loadAds may start a fresh
                            // download next time.
                            m_apps = null;
                            m_downloadThread = null;
                            // The pending launch is still replayed; with m_apps null and the image
                            // loader idle, launchAdsActivity starts nothing and leaves the flag
                            // set.
                            if(m_bToLaunchAdsActivity)
                            {
                                m_context.runOnUiThread(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        launchAdsActivity();
                                    }
                                    
                                });
                            }
                        }                       
                        else
                            m_downloadThread = null;
                    }
                });
            
            m_downloadThread.start();
        }
    }
    
    /**
     * Fetches one result from the server and reports it to the listener on this background thread.
     */
    public class DownloadThread extends Thread
    {
        String m_server;
        String m_user;
        String m_package;
        OnAppListDownloadListener m_listener;
        
        public DownloadThread(String serverURL, String userId, String packageName, OnAppListDownloadListener listener)
        {
            m_server= serverURL;
            m_user = userId;
            m_package = packageName;
            m_listener = listener;
        }
        
        public void run() 
        {
            ResultFromServer result = AdsUtils.getDataFromServer(m_server, m_user, m_package);
            // A null result from getDataFromServer is the only failure signal.
            if(result != null)
            {
                if(m_listener != null)
                {
                    m_listener.onAppDownloaded(result);
                }
            }
            else
            {
                if(m_listener != null)
                {
                    m_listener.onAppDownloadFailed();
                }
            }
        }
    }

    /**
     * Linear scan of all installed applications comparing package names; each call queries the
     * package manager anew.
     */
    private boolean checkAppIsInstalled(String packagename)
    {
        boolean bFound = false;
        PackageManager pm = m_context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);

        for (int i = 0; i < packages.size(); i++)
        {
            ApplicationInfo ai = packages.get(i);
            if (packagename.equals(ai.packageName))
            {
                bFound = true;
                break;
            }
        }
        return bFound;
    }
    
    private void removeInstalledApps()
    {
        // Works on the list held at entry, which releaseAll may clear but not take away meanwhile.
        ArrayList<AdsApp> apps = m_apps;
        if(apps != null)
        {
            synchronized(apps)
            {
                // Iterating from the end keeps indices of unvisited items valid after a removal:
                // removing index 3 of 5 leaves 0 to 2 unchanged.
                for(int i=apps.size()-1;i>=0;i--)
                {
                    AdsApp newapp = apps.get(i);
                    if(newapp != null)
                    {
                        if(checkAppIsInstalled(newapp.m_packagename))
                            apps.remove(i);
                    }
                }
            }
        }
    }
    
    private void preloadAllImages()
    {
        // Posted to the UI thread, so it reads m_apps when it runs, which may be after releaseAll
        // has nulled it.
        m_context.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(m_apps != null)
                {
                    synchronized(m_apps)
                    {
                        for(int i=0;i<m_apps.size();i++)
                        {
                            AdsApp newapp = m_apps.get(i);
                            if(newapp != null)
                            {
                                // A null target view queues the icon for loading only; the true
                                // flag is passed through to the loader unchanged.
                                m_imageLoader.queue(null, newapp.m_iconurl, true);
                            }
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Prunes apps installed since the last check before returning, so the list can shrink between
     * calls; returns null when no list is held.
     */
    public ArrayList<AdsApp> getApps()
    {
        if(m_apps != null)
        {
            removeInstalledApps();
        }
        return m_apps;
    }
    
    public void onAppShownOnAds(AdsApp app)
    {
        AdsUtils.appShown(m_id, m_serverURL, app.m_packagename);
    }
    
    /**
     * Reports an impression for every app left after pruning.
     */
    public void onAppListShown()
    {
        ArrayList<AdsApp> showns = getApps();
        for(int i=0;i<showns.size();i++)
            AdsUtils.appShown(m_id, m_serverURL, showns.get(i).m_packagename);
    }
    
    public boolean isAdsLoaded()
    {
        // Ready only when no download is running, a list exists and the image loader is idle.
        return m_downloadThread==null && m_apps!=null && !m_imageLoader.isBusy();
    }
    
    /**
     * Opens AdsActivity now, after the download, or after image loading finishes, depending on the
     * current state.
     */
    public void launchAdsActivity()
    {
        if(m_downloadThread != null)
        {
            if(SHOWLOG)
                Log.v(LOGTAG, "Downloading in progress, Launch later!");
            m_bToLaunchAdsActivity = true;
        }
        else
        {
            if(!m_imageLoader.isBusy())
            {
                if(SHOWLOG)
                    Log.v(LOGTAG, "Launching Ads Activity");
                // With no list nothing is started and the request flag stays set.
                if(m_apps!=null)
                {
                    Intent newIntent = new Intent(m_context, AdsActivity.class);
                    m_context.startActivityForResult(newIntent, ADSACTIVITY_REQUEST_CODE);
                    m_bToLaunchAdsActivity = false;
                }
            }
            else
            {
                // Wait for the image loader to finish, then launch
                Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                       // Polls once a second, stopping on release, on timeout, or after the first
                       // idle check when it starts the activity.
                       for(int i=0;i<RETRY_COUNTER;i++)
                       {
                           if(!m_bRunning)
                               break;
                           if(m_imageLoader.isBusy())
                           {
                               try
                               {
                                   Thread.sleep(1000);
                               }
                               catch(Exception _e)
                               {}
                           }
                           else
                           {
                               if(SHOWLOG)
                                   Log.v(LOGTAG, "Launching Ads Activity");
                               Intent newIntent = new Intent(m_context, AdsActivity.class);
                               m_context.startActivityForResult(newIntent, ADSACTIVITY_REQUEST_CODE);
                               m_bToLaunchAdsActivity = false;
                               break;
                           }
                       }
                    }
                });
                t.start();
            }
        }
    }
    
    public void adsShown()
    {
        AdsUtils.appAdsShown(m_id, m_serverURL, m_packageName);
    }
    
    /**
     * Maps the persisted index to an entry name: frequency-0 entries take the first positions,
     * then the remaining positions cycle through weighted slots.
     */
    public String getCurrentAdsKey()
    {
        if(m_adsinfo==null || m_adsinfo.size()<=0)
            return null;
        
        // Persisted counter, advanced by thirdPartyAdsShown, so the choice survives restarts.
        int idx = AdsInfo.GetAdsIndex(m_context);
        
        // How many are once a day ads
        int nOnceADayAds = 0;
        
        // Least common multiple of the non-zero frequencies
        int nLCD = 1;
        
        for(int i=0;i<m_adsinfo.size();i++)
        {
            int frequency = m_adsinfo.get(i).m_Frequency;
            if(frequency == 0)
            {
                nOnceADayAds ++;
            }
            else
            {
                // Accumulates the LCM of all non-zero frequencies, for example 2 and 3 give 6.
                nLCD = lcm(nLCD, frequency); 
            }
        } 
        
        // Once a day ads come first
        if(idx<nOnceADayAds)
        {
            // Returns the entry at that position of the whole list, so the frequency-0 entries are
            // expected to sit first in m_adsinfo.
            return m_adsinfo.get(idx).m_strName;
        }
        
        // Normal Ads section
        idx -= nOnceADayAds;
        int nCounter = 0;
        for(int i=0;i<m_adsinfo.size();i++)
        {
            int frequency = m_adsinfo.get(i).m_Frequency;
            if(frequency != 0)
            {
                // Each entry gets nLCD/frequency slots, so a smaller frequency value gets more
                // turns; for frequencies 2 and 3 with LCM 6 they get 3 and 2 slots, 5 in all.
                nCounter += (nLCD/frequency);
            }
        }
        
        // No entry has a non-zero frequency, so past the frequency-0 positions there is nothing to
        // show.
        if(nCounter == 0)
            return null;
        
        // Wraps the index into one cycle. With frequencies 0, 2 and 3, index 7 becomes 6 after
        // skipping the one frequency-0 entry, then 6 % 5 = 1, which falls in the first weighted
        // entry's slots 0 to 2.
        idx = idx % nCounter;
        nCounter = 0;
        for(int i=0;i<m_adsinfo.size();i++)
        {
            int frequency = m_adsinfo.get(i).m_Frequency;
            if(frequency != 0)
            {
                int nCounterNew = nCounter + (nLCD/frequency);
                // Slot ranges are consecutive in list order, so the first range containing idx
                // wins.
                if(idx >= nCounter && idx < nCounterNew)
                {
                    return m_adsinfo.get(i).m_strName;
                }
                nCounter = nCounterNew;
            }
        } 
        
        return null;
    }
    
    private int gcd(int p, int q)
    {
        // Euclid's algorithm; gcd(4, 6) recurses to gcd(6, 4), gcd(4, 2), gcd(2, 0) and returns 2.
        if (q == 0) return p;
        return gcd(q, p % q);
    }

    private int lcm(int p, int q)
    {
        int divisor = gcd(p, q);
        // Dividing before multiplying keeps the intermediate smaller; lcm(4, 6) = 4 / 2 * 6 = 12,
        // and gcd is 0 only when both inputs are 0, which yields 0.
        return divisor != 0 ? (p / divisor * q) : 0;
    }
    
    /**
     * True only when the named entry is the one currently selected by the rotation.
     */
    public boolean checkAdsCanShow(String adsName)
    {
        if(m_adsinfo==null || m_adsinfo.size()<=0)
            return false;
        
        String currentAds = getCurrentAdsKey();
        if(currentAds!=null && currentAds.equals(adsName))
            return true;
        return false;
    }
    
    /**
     * Moves the rotation on, so the next getCurrentAdsKey call selects the next slot.
     */
    public void thirdPartyAdsShown()
    {
        AdsInfo.AddAdsIndex(m_context);
    }
    
    public void clickAds(String toPackageName)
    {
        AdsUtils.appClicked(m_id, m_serverURL, m_packageName, toPackageName);
    }
    
    public void installMade(String toPackageName)
    {
        AdsUtils.appInstalled(m_id, m_serverURL, m_packageName, toPackageName);
    }
    
    /**
     * Clears the list under its lock before dropping the reference, so code that holds the list
     * sees it empty rather than half-pruned.
     */
    public void releaseAll()
    {
        if(m_apps != null)
        {
            synchronized(m_apps)
            {
                m_apps.clear();
                m_apps = null;
            }
        }
        // Clearing the flag makes later download callbacks drop their results and stops the
        // delayed-launch poller.
        m_bRunning = false;
    }

}
