/*
 * Connects the game's in-app purchase interface to Google Play Billing through a BillingManager
 * that it creates and listens to. purchaseItem remembers the requested product and starts the
 * billing flow. Results come back through onPurchasesUpdated, which reports success or failure on
 * the UI thread, and the game later calls closeTransaction to consume the product. getPriceList
 * flattens the store's product details into one string array and only then queries existing
 * purchases. onResume queries them again once the billing client reports OK.
 */
package com.brivoro.InstantWar;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.brivoro.InstantWar.billing.BillingManager;
import com.brivoro.InstantWar.interfaces.IAPManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class PlayIAPManager extends IAPManager implements BillingManager.BillingUpdatesListener {

    private static final String TAG = "PlayIAPManager";

    /**
     * Product of the most recent purchaseItem call, used to name the failure when a failed update
     * carries no purchases.
     */
    private String _lastPurchaseSku;

    private BillingManager _billingManager;
    private Activity _activity;

    PlayIAPManager(Activity activity) {
        super();
        _activity = activity;
        _billingManager = new BillingManager(_activity, this);
    }

    @Override
    public void onResume() {
        queryPurchases();
    }

    @Override
    public void closeTransaction(String productId) {
        if (_billingManager != null) {
            _billingManager.consumeAsync(productId);
        }
    }

    /**
     * Skipped unless the billing client last reported OK, so calls made before setup completes do
     * nothing.
     */
    private void queryPurchases(){
        if(_billingManager != null && _billingManager.getBillingClientResponseCode() ==
                BillingResponse.OK) {
            _billingManager.queryPurchases();
        }
    }

    @Override
    public void purchaseItem(String productId) {
        Log.d(TAG, String.format("IAP: purchaseItem(\"%s\")", productId));
        // Stored before the flow starts so a failure callback arriving without a purchase list can
        // still report this product.
        _lastPurchaseSku = productId;
        _billingManager.initiatePurchaseFlow(productId, BillingClient.SkuType.INAPP);
    }

    @Override
    public void getPriceList(String[] productIds) {
        List<String> skuList = new ArrayList<>();
        Collections.addAll(skuList, productIds);

        _billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList,
                (responseCode, skuDetailsList)->{
                    Log.d(TAG, String.format("IAP: getPriceList() == %d, skuDetailsList[%d]", responseCode, skuDetailsList!=null ? skuDetailsList.size() : -1));
                    if (responseCode == BillingResponse.OK
                            && skuDetailsList != null) {
                        // Five entries per product: sku, price, micros, currency, title
                        String[] priceList = new String[skuDetailsList.size() * 5];
                        // Example: for two products the array has ten entries, and the second
                        // product's currency code lands at index 8.
                        int index=0;
                        for (SkuDetails skuDetails : skuDetailsList) {
                            priceList[index++] = skuDetails.getSku();
                            priceList[index++] = skuDetails.getPrice();
                            priceList[index++] = String.valueOf(skuDetails.getPriceAmountMicros());
                            priceList[index++] = skuDetails.getPriceCurrencyCode();
                            priceList[index++] = skuDetails.getTitle();
                        }
                        onItemListReceived(priceList);
                        // Existing purchases are queried only after the item list has been
                        // delivered to the caller.
                        queryPurchases();
                    }else{
                        // A null list signals failure for any non-OK code or a missing detail
                        // list.
                        onItemListReceived(null);
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(int code, final List<Purchase> purchases) {
        Log.d(TAG, String.format("IAP: onPurchasesUpdated() code = %d", code));

        // Results are handed to the game on the UI thread.
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ITEM_ALREADY_OWNED counts as success, so an owned product is reported as bought
                // again, each purchase with its order id and token.
                if (code == BillingResponse.OK
                        || code == BillingResponse.ITEM_ALREADY_OWNED) {
                    for (Purchase purchase : purchases) {
                        onProductBuySuccess(purchase.getSku(), purchase.getOrderId(), purchase.getPurchaseToken());
                    }
                }
                else {
                    boolean failureProcessed = false;
                    for (Purchase purchase : purchases) {
                        failureProcessed = true;
                        onProductBuyFailed(purchase.getSku());
                    }
                    // Example: a non-OK code with an empty purchase list reports one failure for
                    // _lastPurchaseSku instead.
                    if (!failureProcessed) {
                        onProductBuyFailed(_lastPurchaseSku);
                    }
                }
            }
        });
    }

    @Override
    public void onBillingClientSetupFinished() {
    }

    @Override
    public void onConsumeFinished(String token, int result) {

    }

    @Override
    public void onPurchaseAttemptFailed(String productCode) {
        Log.d(TAG, "onPurchaseAttemptFailed");
        // Forwards directly, without the UI-thread hop used by onPurchasesUpdated.
        onProductBuyFailed(productCode);
    }

    @Override
    public void onBillingClientDisconnected() {
    }

    @Override
    public void setAccountId(String accountId) {

    }

    @Override
    public String getPlatformToken() {
        return "";
    }
}
