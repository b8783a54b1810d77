package com.up.ads;

import android.content.Context;

import com.up.ads.wrapper.video.UPRewardVideoAdListener;
import com.up.ads.wrapper.video.UPRewardVideoLoadCallback;

/**
 * Stand-in for the UPAds SDK (rewarded video ads, an ad service, not rebuilt). A load once the SDK
 * is initialised makes an ad ready; showing a ready ad plays it through (displayed, reward,
 * closed) and uses it up; showing none does nothing. click is the user tapping the ad.
 */
public final class UPRewardVideoAd {
    private static UPRewardVideoAd instance;

    private UPRewardVideoAdListener listener;
    private boolean ready;

    public static synchronized UPRewardVideoAd getInstance(Context context) {
        if (instance == null) instance = new UPRewardVideoAd();
        return instance;
    }

    public void setUpVideoAdListener(UPRewardVideoAdListener listener) {
        this.listener = listener;
    }

    public void load(UPRewardVideoLoadCallback callback) {
        ready = UPAdsSdk.initialized;
        if (ready) callback.onLoadSuccessed();
        else callback.onLoadFailed();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The placement is ignored, and the callbacks run at once on the caller's thread, whereas the
     * real SDK plays the ad and calls back later.
     */
    public void show(String placement) {
        if (!ready || listener == null) return;
        ready = false;
        listener.onVideoAdDisplayed();
        listener.onVideoAdReward();
        listener.onVideoAdClosed();
    }

    /** The user's tap on the ad, called by a test. */
    public void click() {
        if (listener != null) listener.onVideoAdClicked();
    }

    public void destroy() {
        ready = false;
        listener = null;
        synchronized (UPRewardVideoAd.class) {
            if (instance == this) instance = null;
        }
    }
}
