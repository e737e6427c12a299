// Stand-in for the MoPub ads SDK's banner view: a plain, empty frame in which no ad ever fills;
// each load tells the listener so. Nothing leaves the machine.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores settings but never fetches ads, unlike MoPub's SDK: loadAd reports NO_FILL to any
 * listener at once, and ad unit ID and autorefresh go unused.
 */
public class MoPubView extends FrameLayout {

    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        void onBannerClicked(MoPubView banner);
        void onBannerExpanded(MoPubView banner);
        void onBannerCollapsed(MoPubView banner);
    }

    private boolean testing;
    private String adUnitId;
    private Map<String, Object> localExtras = new HashMap<String, Object>();
    private BannerAdListener listener;
    private boolean autorefreshEnabled = true;

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTesting(boolean testing) {
        this.testing = testing;
    }

    public boolean getTesting() {
        return testing;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public Map<String, Object> getLocalExtras() {
        return new HashMap<String, Object>(localExtras);
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        this.localExtras = new HashMap<String, Object>(localExtras);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void setAutorefreshEnabled(boolean enabled) {
        autorefreshEnabled = enabled;
    }

    public void loadAd() {
        if (listener != null) {
            listener.onBannerFailed(this, MoPubErrorCode.NO_FILL);
        }
    }
}
