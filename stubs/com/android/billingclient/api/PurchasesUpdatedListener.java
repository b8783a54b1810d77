package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing 1.x (not served here; a billing service, not rebuilt): see BillingClient. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
