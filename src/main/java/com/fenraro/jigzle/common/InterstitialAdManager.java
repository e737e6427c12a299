/*
 * Loads and shows MoPub interstitial ads for one activity and ad unit. setAutoShow picks the mode.
 * With true it loads once and shows the ad as soon as onInterstitialLoaded fires. With false it
 * starts a timer that reloads every minute on the UI thread until show, stopTimer or destroyAd
 * cancels it. markStale records a time after which loadAd replaces the interstitial object.
 */
package com.fenraro.jigzle.common;

import android.app.Activity;
import android.os.SystemClock;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class InterstitialAdManager implements MoPubInterstitial.InterstitialAdListener {
    private MoPubInterstitial interstitial;
    private Activity activity;
    private String adUnitId;
    private Timer timer = null;
    /**
     * Elapsed-realtime milliseconds set by markStale and compared in loadAd.
     */
    private long lastShownTime = 0;
    private boolean stale = false;
    private boolean autoShow = false;

    public InterstitialAdManager(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void setAutoShow(boolean autoshow) {
        autoShow = autoshow;
        if (autoShow) {
            loadAd();
        } else {
            timer = new Timer();
            // The first run is immediate (delay 0), then one follows every 60 000 ms. The timer
            // thread only posts to the UI thread, so loadAd and the interstitial are touched
            // there.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadAd();
                        }
                    });
                }
            }, 0L, 60L * 1000L);
        }
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void loadAd() {
        if (interstitial == null) {
            interstitial = new MoPubInterstitial(activity, adUnitId);
            interstitial.setTesting(false);
            interstitial.setInterstitialAdListener(this);
            stale = false;
        } else if (stale && SystemClock.elapsedRealtime() - lastShownTime > 25L * 60L * 1000L) {
            interstitial.destroy();
            interstitial = new MoPubInterstitial(activity, adUnitId);
            interstitial.setTesting(false);
            interstitial.setInterstitialAdListener(this);
            stale = false;
        }
        Map<String, Object> localExtras = new TreeMap<String, Object>();
        localExtras.put("testing", false);
        // Fresh extras go on each load. The manager is passed by weak reference, so the ad object
        // doesn't hold it strongly.
        localExtras.put("caller", new WeakReference<InterstitialAdManager>(this));
        interstitial.setLocalExtras(localExtras);
        interstitial.load();
    }

    public void markStale() {
        stale = true;
        lastShownTime = SystemClock.elapsedRealtime();
    }

    public boolean isLoaded() {
        return interstitial != null && interstitial.isReady();
    }

    public boolean show() {
        boolean ret = false;
        // Showing ends the periodic reload and clears the stale flag.
        if (timer != null) {
            timer.cancel();
        }
        stale = false;
        if (interstitial != null) {
            ret = interstitial.show();
        }
        return ret;
    }

    public void destroyAd() {
        if (timer != null) {
            timer.cancel();
        }
        if (interstitial != null) {
            interstitial.destroy();
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        // Shows only in auto-show mode; otherwise the caller checks isLoaded and calls show.
        if (autoShow) {
            show();
        }
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {

    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {

    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {

    }
}
