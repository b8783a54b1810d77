/*
 * Builds the Play implementations of the game's platform interfaces: analytics, push, in-app
 * billing, ads and social sign-in. Each getter returns a new manager on every call, so a caller
 * that needs one shared instance must keep the first result. initialize takes an activity, but its
 * body is empty.
 */
package com.brivoro.InstantWar;

import android.app.Activity;
import android.content.Context;

import com.brivoro.InstantWar.interfaces.IAPManager;
import com.brivoro.InstantWar.interfaces.IAdManager;
import com.brivoro.InstantWar.interfaces.IAnalyticsManager;
import com.brivoro.InstantWar.interfaces.IPushNotificationsManager;
import com.brivoro.InstantWar.interfaces.SNSManager;

/**
 * The Google Play flavor: hands out its managers for billing, ads, analytics, push and sign-in.
 */
class Flavor {
    /**
     * Set-up shared by the flavor's managers. The Play managers set themselves up, so there is none.
     */
    static void initialize(Activity activity) {
    }

    static IAnalyticsManager getAnalytics(Context context) {
        return new PlayAnalyticsManager(context);
    }

    static IPushNotificationsManager getPushNotifications(Activity activity) {
        // The activity argument is not used, because the push manager has no constructor
        // arguments.
        return new PlayPushNotificationsManager();
    }

    static IAPManager getIAPManager(Activity activity) {
        return new PlayIAPManager(activity);
    }

    static IAdManager getAdManager(Activity activity) {
        return new PlayAdManager(activity);
    }

    static SNSManager getPlatformSocialNetwork(Activity activity) {
        return new SNSPlayManager(activity);
    }
}
