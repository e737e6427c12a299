/*
 * A MoPub banner view configured from XML. It reads its declared layout height in unscaled units
 * and looks up its ad unit id from app metadata using a styleable key. It then passes the height
 * and a testing flag to the ad as local extras. With setId false, loading waits for loadAdOnce.
 * Autorefresh pauses while the banner is expanded.
 */
package com.fenraro.jigzle.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.Map;

public class Banner extends MoPubView implements MoPubView.BannerAdListener {
    private String adUnitName;
    private boolean autoSetUnitId;

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTesting(false);

        // This height is used when layout_height is missing: peekValue then gives null, and the
        // catch below keeps 50.
        int height = 50;
        TypedArray am = null;
        try {
            am = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.layout_height });
            TypedValue hv = am.peekValue(0);
            DisplayMetrics unscaledMetrics = new DisplayMetrics();
            // With density 1, getDimension returns dp values unscaled. For example, 50dp stays 50
            // rather than becoming 100 at density 2.
            unscaledMetrics.density = 1;
            height = (int) hv.getDimension(unscaledMetrics);
        } catch (Exception e) {
            // keep the default height
        } finally {
            if (am != null) am.recycle();
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Banner, 0, 0);
        String key = a.getString(R.styleable.Banner_unitName);
        // setId defaults to true, so the unit id is applied right away unless the layout turns it
        // off.
        autoSetUnitId = a.getBoolean(R.styleable.Banner_setId, true);
        a.recycle();
        adUnitName = DeviceUtils.getMetaData(context, key);
        if (autoSetUnitId) setAdUnitId(adUnitName);

        Map<String, Object> localExtras = getLocalExtras();
        localExtras.put("height", height);
        localExtras.put("testing", getTesting());
        setLocalExtras(localExtras);
        setBannerAdListener(this);
    }

    public void loadAdOnce() {
        // autoSetUnitId doubles as a done flag. Only the first call loads, and banners that set
        // their id at construction never load here.
        if (!autoSetUnitId) {
            setAdUnitId(adUnitName);
            loadAd();
            autoSetUnitId = true;
        }
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
        // Refresh stays off while expanded so the ad is not replaced, and onBannerCollapsed turns
        // it back on.
        setAutorefreshEnabled(false);
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
        setAutorefreshEnabled(true);
    }
}
