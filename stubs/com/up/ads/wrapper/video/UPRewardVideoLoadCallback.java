package com.up.ads.wrapper.video;

/** Stand-in for the UPAds SDK (rewarded video ads, an ad service, not rebuilt): see UPRewardVideoAd. */
public interface UPRewardVideoLoadCallback {
    void onLoadSuccessed();

    void onLoadFailed();
}
