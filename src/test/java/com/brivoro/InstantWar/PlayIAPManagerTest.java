/*
 * Checks the InstantWar billing manager against the BillingClient stub, which plays the store, by
 * reading the native callbacks that Natives.Billing records. Tests stock products, build an
 * activity and drive purchases, draining the main looper where the stub posts every answer. The
 * stub keeps its catalogue and owned purchases in static maps, so a purchase made through one
 * activity is seen by the next.
 */
package com.brivoro.InstantWar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.brivoro.InstantWar.interfaces.IAPManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import host.Natives;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Natives.Billing.class)
public class PlayIAPManagerTest {
    /**
     * Matches, for example, a call of the form onProductBuySuccess gold GPA.1 followed by a token:
     * the stub's order id is GPA. plus a counter, and its token a 36-character UUID.
     */
    private static final String PAID = "onProductBuySuccess %s GPA\\.\\d+ [-0-9a-f]{36}";

    @Before
    public void clearCalls() {
        Natives.calls.clear();
    }

    private static IAPManager iap(ActivityController<InstantWar> game) {
        return game.get().getIAPManager();
    }

    private static void buy(IAPManager iap, String sku) {
        iap.purchaseItem(sku);
        // The drain delivers the stub's posted purchase result, so its callback is recorded before
        // buy returns.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void priceListHasFiveEntriesPerProductThenOwnedPurchasesOrNullBeforeSetup() {
        BillingClient.stock(true, "gems", "$1.99", 1990000, "USD", "Gems");
        BillingClient.stock(true, "gold", "$4.99", 4990000, "EUR", "Gold");
        // Queried straight after create(), before any drain, the client cannot have answered
        // setup, so the query fails and the manager reports null.
        iap(Robolectric.buildActivity(InstantWar.class).create()).getPriceList(new String[] {"gems"});
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("onItemListReceived null"), Natives.calls);

        IAPManager iap = iap(Robolectric.buildActivity(InstantWar.class).setup());
        buy(iap, "gold");
        Natives.calls.clear();
        iap.getPriceList(new String[] {"gems", "gold"});
        ShadowLooper.idleMainLooper();
        // Five entries per product in the order asked: sku, price text, price in micros, currency,
        // title; 1990000 micros is 1.99.
        assertEquals("onItemListReceived [gems, $1.99, 1990000, USD, Gems, gold, $4.99, 4990000, EUR, Gold]",
                Natives.calls.get(0));
        assertTrue(Natives.calls.stream().anyMatch(c -> c.matches(String.format(PAID, "gold"))));
    }

    @Test
    public void unpaidOrUnknownPurchaseFailsForTheAskedSku() {
        BillingClient.stock(false, "crown", "$0.99", 990000, "USD", "Crown");
        IAPManager iap = iap(Robolectric.buildActivity(InstantWar.class).setup());
        buy(iap, "crown");
        buy(iap, "unknown");
        // crown is stocked but unpaid, so the stub answers USER_CANCELED; unknown is not stocked
        // and gets ITEM_UNAVAILABLE; both end as a failure for the asked sku.
        assertEquals(Arrays.asList("onProductBuyFailed crown", "onProductBuyFailed unknown"), Natives.calls);
    }

    @Test
    public void paidPurchaseSucceedsAndCanBeBoughtAgainOnlyAfterClosing() {
        BillingClient.stock(true, "chest", "$2.99", 2990000, "USD", "Chest");
        IAPManager iap = iap(Robolectric.buildActivity(InstantWar.class).setup());
        buy(iap, "chest");
        // The chest is still owned, so the stub answers ITEM_ALREADY_OWNED and the manager reports
        // a failure.
        buy(iap, "chest");
        // Closing consumes the purchase and records no call, which is why three calls are expected
        // in all.
        iap.closeTransaction("chest");
        ShadowLooper.idleMainLooper();
        buy(iap, "chest");
        assertEquals(3, Natives.calls.size());
        assertTrue(Natives.calls.get(0).matches(String.format(PAID, "chest")));
        assertEquals("onProductBuyFailed chest", Natives.calls.get(1));
        assertTrue(Natives.calls.get(2).matches(String.format(PAID, "chest")));
    }

    @Test
    public void resumeReportsOwnedPurchasesOnlyOnceSetupAnswered() {
        BillingClient.stock(true, "shield", "$3.99", 3990000, "USD", "Shield");
        buy(iap(Robolectric.buildActivity(InstantWar.class).setup()), "shield");
        Natives.calls.clear();
        ActivityController<InstantWar> game = Robolectric.buildActivity(InstantWar.class).create();
        game.start().resume();
        ShadowLooper.idleMainLooper();
        // Finishing setup reports nothing by itself, and the first resume came before setup was
        // answered.
        assertEquals(Collections.emptyList(), Natives.calls);
        game.pause().resume();
        assertTrue(Natives.calls.stream().anyMatch(c -> c.matches(String.format(PAID, "shield"))));
    }
}
