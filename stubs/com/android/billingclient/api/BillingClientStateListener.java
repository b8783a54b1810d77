package com.android.billingclient.api;

/** Stand-in for Google Play Billing 1.x (not served here; a billing service, not rebuilt): see BillingClient. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    /**
     * Never called by this stub's BillingClient; the library calls it when the connection drops.
     */
    void onBillingServiceDisconnected();
}
