/*
 * Fetches icon bitmaps by URL on three worker threads and keeps each decoded one in memory for
 * later loads. load and queue run on the UI thread. load shows a kept bitmap or the tempicon
 * placeholder. queue records which URL the view waits for and starts at most one fetch per URL.
 * The worker keeps its result under this object's lock, then posts show to the main looper, which
 * fills every view still waiting for that URL.
 */
package com.lorrabex.android.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the apps' icons from their URLs off the UI thread and keeps each decoded bitmap by URL.
 * A view shows R.drawable.tempicon until the icon of the URL it was last bound to is there.
 */
public class ImageLoader
{
    public static final String LOGTAG = "ImageLoader";

    private static ImageLoader m_instance = null;
    private final HashMap<String, Bitmap> m_bitmaps = new HashMap<String, Bitmap>();
    private final HashSet<String> m_pending = new HashSet<String>();
    // The URL each view waits for; touched on the UI thread only.
    private final WeakHashMap<ImageView, String> m_views = new WeakHashMap<ImageView, String>();
    private final ExecutorService m_executor = Executors.newFixedThreadPool(3);

    static public synchronized ImageLoader getInstance()
    {
        if(m_instance == null)
        {
            m_instance = new ImageLoader();
        }
        return m_instance;
    }

    /**
     * Called on the UI thread: shows a fetched icon at once, otherwise the placeholder until the
     * fetch ends.
     */
    public void load(ImageView view, String url)
    {
        Bitmap bitmap;
        synchronized(this)
        {
            bitmap = m_bitmaps.get(url);
        }
        if(bitmap != null)
        {
            // Drops any older wait of a reused view; otherwise a fetch still running for its
            // previous URL would overwrite this bitmap when it ends.
            m_views.remove(view);
            view.setImageBitmap(bitmap);
        }
        else
        {
            view.setImageResource(R.drawable.tempicon);
            queue(view, url, false);
        }
    }

    /**
     * Called on the UI thread: fetches url unless it is kept or on its way. With bPreload the icon
     * is only kept, for a later load; otherwise view shows it when it comes.
     */
    public void queue(ImageView view, final String url, boolean bPreload)
    {
        // put replaces the view's earlier URL, so only its latest binding is filled, and it is
        // recorded even when the fetch is already under way.
        if(!bPreload)
            m_views.put(view, url);
        synchronized(this)
        {
            // Checked and marked in one locked step: add is false when the URL is already pending,
            // so three rows sharing a URL start one fetch.
            if(m_bitmaps.containsKey(url) || !m_pending.add(url))
                return;
        }
        m_executor.execute(new Runnable()
        {
            public void run()
            {
                final Bitmap bitmap = fetch(url);
                synchronized(ImageLoader.this)
                {
                    // Kept before the URL leaves m_pending in the same locked block, so isBusy
                    // never turns false while the bitmap is missing. Removal on failure lets the
                    // URL be tried again.
                    if(bitmap != null)
                        m_bitmaps.put(url, bitmap);
                    m_pending.remove(url);
                }
                if(bitmap != null)
                {
                    // show touches views, so it runs on the main looper, and isBusy can read false
                    // before it has run.
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        public void run()
                        {
                            show(url, bitmap);
                        }
                    });
                }
            }
        });
    }

    /**
     * True while any fetch is queued or running.
     */
    public synchronized boolean isBusy()
    {
        return !m_pending.isEmpty();
    }

    /**
     * Removing through the iterator lets the walk change m_views; a view rebound meanwhile holds
     * another URL and keeps its newer image.
     */
    private void show(String url, Bitmap bitmap)
    {
        Iterator<Map.Entry<ImageView, String>> it = m_views.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry<ImageView, String> entry = it.next();
            if(url.equals(entry.getValue()))
            {
                entry.getKey().setImageBitmap(bitmap);
                it.remove();
            }
        }
    }

    /**
     * Any failure, such as a bad URL, a connection error or an HTTP error status, gives null, as
     * does data decodeStream cannot decode; the stream closes even if decoding throws.
     */
    private Bitmap fetch(String url)
    {
        try
        {
            InputStream in = new URL(url).openStream();
            try
            {
                return BitmapFactory.decodeStream(in);
            }
            finally
            {
                in.close();
            }
        }
        catch(Exception e)
        {
            if(AdsProcessor.SHOWLOG)
                Log.v(LOGTAG, "Can't load " + url + ": " + e);
            return null;
        }
    }
}
