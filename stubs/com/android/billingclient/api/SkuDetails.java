package com.android.billingclient.api;

/** Stand-in for Google Play Billing 1.x (not served here; a billing service, not rebuilt): see BillingClient. */
public class SkuDetails {
    private final String sku, price, currency, title;
    private final long priceAmountMicros;

    /**
     * Built from fields here; the library parses the store's JSON.
     */
    SkuDetails(String sku, String price, long priceAmountMicros, String currency, String title) {
        this.sku = sku;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.currency = currency;
        this.title = title;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return currency;
    }

    public String getTitle() {
        return title;
    }
}
