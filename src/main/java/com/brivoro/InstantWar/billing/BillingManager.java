/*
 * Wraps a Play BillingClient and forwards every outcome to one BillingUpdatesListener. The
 * constructor starts the connection right away; setup and disconnection arrive later through the
 * state listener and update _billingClientResponseCode. Purchases reach the listener through
 * onPurchasesUpdated: from the client after a purchase flow, or from queryPurchases for owned
 * items. Consumption looks up the owned purchase by product id and passes each result to
 * onConsumeFinished.
 */
package com.brivoro.InstantWar.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Collections;
import java.util.List;

/**
 * Connects a BillingClient and reports its results to a BillingUpdatesListener. Every list handed
 * to the listener is non-null.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, int result);

        void onPurchasesUpdated(int code, List<Purchase> purchases);

        void onPurchaseAttemptFailed(String productCode);

        void onBillingClientDisconnected();
    }

    private final Activity _activity;
    private final BillingUpdatesListener _listener;
    private final BillingClient _billingClient;
    /**
     * Reads as disconnected until setup reports back. It is reset to disconnected whenever the
     * service drops.
     */
    private int _billingClientResponseCode = BillingResponse.SERVICE_DISCONNECTED;

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        _activity = activity;
        _listener = listener;
        _billingClient = BillingClient.newBuilder(activity).setListener(this).build();
        // The connection is asynchronous, so calls made before onBillingSetupFinished meet a
        // client that is not ready yet.
        _billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                Log.d(TAG, "Setup finished, response code: " + responseCode);
                _billingClientResponseCode = responseCode;
                // Any non-OK setup code is stored but never reported to the listener, so callers
                // must read getBillingClientResponseCode to notice it.
                if (responseCode == BillingResponse.OK) {
                    _listener.onBillingClientSetupFinished();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                _billingClientResponseCode = BillingResponse.SERVICE_DISCONNECTED;
                _listener.onBillingClientDisconnected();
            }
        });
    }

    /**
     * Returns OK only after setup succeeded and before any disconnect.
     */
    public int getBillingClientResponseCode() {
        return _billingClientResponseCode;
    }

    public void initiatePurchaseFlow(String sku, String skuType) {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(sku).setType(skuType).build();
        // Only an immediate launch failure is reported here. Once the flow has started, its
        // outcome, cancellation included, arrives through onPurchasesUpdated.
        if (_billingClient.launchBillingFlow(_activity, params) != BillingResponse.OK) {
            _listener.onPurchaseAttemptFailed(sku);
        }
    }

    public void querySkuDetailsAsync(String skuType, List<String> skuList, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build();
        _billingClient.querySkuDetailsAsync(params, listener);
    }

    /**
     * Reports the owned in-app purchases through onPurchasesUpdated.
     */
    public void queryPurchases() {
        // A synchronous query of the INAPP type only. A non-OK result is dropped silently, so the
        // listener hears nothing.
        Purchase.PurchasesResult result = _billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getResponseCode() == BillingResponse.OK) {
            onPurchasesUpdated(BillingResponse.OK, result.getPurchasesList());
        }
    }

    /**
     * Consumes the owned purchase of the product, so that it can be bought again.
     */
    public void consumeAsync(String productId) {
        // The response code is not checked; a null purchase list is the only case that stops
        // early.
        Purchase.PurchasesResult result = _billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (result.getPurchasesList() == null) {
            return;
        }
        for (Purchase purchase : result.getPurchasesList()) {
            // Every owned purchase whose sku matches is consumed, and each gets its own
            // onConsumeFinished call.
            if (purchase.getSku().equals(productId)) {
                _billingClient.consumeAsync(purchase.getPurchaseToken(),
                        (responseCode, token) -> _listener.onConsumeFinished(token, responseCode));
            }
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // A null list becomes an empty list, which keeps the class's promise of non-null lists.
        _listener.onPurchasesUpdated(responseCode, purchases != null ? purchases : Collections.emptyList());
    }
}
