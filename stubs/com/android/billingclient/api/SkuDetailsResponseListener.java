package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing 1.x (not served here; a billing service, not rebuilt): see BillingClient. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
