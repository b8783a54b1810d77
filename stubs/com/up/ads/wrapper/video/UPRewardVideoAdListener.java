package com.up.ads.wrapper.video;

/** Stand-in for the UPAds SDK (rewarded video ads, an ad service, not rebuilt): see UPRewardVideoAd. */
public interface UPRewardVideoAdListener {
    void onVideoAdClicked();

    void onVideoAdClosed();

    void onVideoAdDisplayed();

    void onVideoAdReward();

    void onVideoAdDontReward(String errorMessage);
}
