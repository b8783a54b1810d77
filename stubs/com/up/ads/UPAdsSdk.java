package com.up.ads;

import android.app.Activity;
import android.content.Context;

import com.up.ads.tool.AccessPrivacyInfoManager;

/** Stand-in for the UPAds SDK (rewarded video ads, an ad service, not rebuilt): see UPRewardVideoAd. */
public final class UPAdsSdk {
    public enum UPAdsGlobalZone { UPAdsGlobalZoneForeign }

    static boolean initialized;

    /**
     * The privacy status and customer id are ignored here, and init only marks the SDK as ready
     * for loads.
     */
    public static void updateAccessPrivacyInfoStatus(Context context,
            AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum status) {
    }

    public static void setCustomerId(String customerId) {
    }

    public static void init(Activity activity, UPAdsGlobalZone zone) {
        initialized = true;
    }
}
