/*
 * Declares the purchase operations each flavor implements and the static native callbacks through
 * which subclasses report prices and purchase outcomes to native code.
 */
package com.brivoro.InstantWar.interfaces;

/**
 * In-app purchases of a flavor. The native callbacks report results to the game.
 */
public abstract class IAPManager {
    public abstract void onResume();

    public abstract void closeTransaction(String productId);

    public abstract void purchaseItem(String productId);

    public abstract void getPriceList(String[] productIds);

    public abstract void setAccountId(String accountId);

    public abstract String getPlatformToken();

    /**
     * Five entries per product (sku, price, micros, currency, title), or null when the query failed.
     */
    protected static native void onItemListReceived(String[] priceList);

    /**
     * Protected and static, so an implementation calls it directly on a successful purchase, with
     * the order id and token.
     */
    protected static native void onProductBuySuccess(String sku, String orderId, String token);

    /**
     * Reports the failure for one sku only.
     */
    protected static native void onProductBuyFailed(String sku);
}
