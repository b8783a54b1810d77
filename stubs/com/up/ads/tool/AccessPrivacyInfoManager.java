package com.up.ads.tool;

/** Stand-in for the UPAds SDK (rewarded video ads, an ad service, not rebuilt): see UPRewardVideoAd. */
public final class AccessPrivacyInfoManager {
    public enum UPAccessPrivacyInfoStatusEnum { UPAccessPrivacyInfoStatusAccepted }
}
