package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing 1.x (not served here; a billing service, not rebuilt): see BillingClient. */
public class Purchase {
    private final String sku, orderId, purchaseToken;

    /**
     * Built from fields here; the library builds a Purchase from the store's JSON and signature.
     */
    Purchase(String sku, String orderId, String purchaseToken) {
        this.sku = sku;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
