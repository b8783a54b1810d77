package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play Billing 1.x (not served here; a billing service, not rebuilt). It is
 * the store itself: it knows only the products that a test's own call to stock adds, and a
 * purchase ends unpaid (USER_CANCELED) unless that call set it to pay. Owned purchases are kept
 * until they are consumed. Callbacks arrive on the main thread, as the library's do.
 */
public class BillingClient {
    public @interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final Map<String, SkuDetails> catalogue = new HashMap<>();
    private static final Map<String, Purchase> owned = new HashMap<>();
    private static boolean pays;
    private static int orders;

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The store's side, called by a test: adds a product to the catalogue and sets whether
     * purchases get paid.
     */
    public static synchronized void stock(boolean paying, String sku, String price, long priceAmountMicros,
                                          String currency, String title) {
        pays = paying;
        catalogue.put(sku, new SkuDetails(sku, price, priceAmountMicros, currency, title));
    }

    /**
     * The context is ignored here; the library uses it to bind to the Play Store's billing
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A null listener is accepted here, unlike the library, whose build throws
         * IllegalArgumentException without one.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Setup always succeeds here and onBillingServiceDisconnected is never called, unlike the
     * library, which reports real connection results.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        mainThread.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(BillingResponse.OK);
        });
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return BillingResponse.SERVICE_DISCONNECTED;
        String sku = params.getSku();
        synchronized (BillingClient.class) {
            if (!catalogue.containsKey(sku)) return BillingResponse.ITEM_UNAVAILABLE;
            if (owned.containsKey(sku)) return BillingResponse.ITEM_ALREADY_OWNED;
        }
        mainThread.post(() -> {
            Purchase purchase = null;
            synchronized (BillingClient.class) {
                if (pays) {
                    purchase = new Purchase(sku, "GPA." + (++orders), UUID.randomUUID().toString());
                    owned.put(sku, purchase);
                }
            }
            if (purchase != null) {
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                listener.onPurchasesUpdated(BillingResponse.OK, purchases);
            } else {
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            }
        });
        return BillingResponse.OK;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (!ready) {
            mainThread.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.SERVICE_DISCONNECTED, null));
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : params.getSkusList()) {
                if (catalogue.containsKey(sku)) details.add(catalogue.get(sku));
            }
        }
        mainThread.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        synchronized (BillingClient.class) {
            return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(owned.values()));
        }
    }

    /**
     * Works even before setup here, unlike the library, which answers SERVICE_DISCONNECTED when
     * the client is not ready.
     */
    public void consumeAsync(String purchaseToken, ConsumeResponseListener consumeListener) {
        int code = BillingResponse.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned.values()) {
                if (purchase.getPurchaseToken().equals(purchaseToken)) {
                    owned.remove(purchase.getSku());
                    code = BillingResponse.OK;
                    break;
                }
            }
        }
        int responseCode = code;
        mainThread.post(() -> consumeListener.onConsumeResponse(responseCode, purchaseToken));
    }
}
