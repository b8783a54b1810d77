/*
 * Two hooks: ask for registration, and receive the intent that reopens the activity.
 */
package com.brivoro.InstantWar.interfaces;

import android.content.Intent;

/**
 * Push notifications of a flavor.
 */
public interface IPushNotificationsManager {
    void requestRegistration();

    /**
     * Receives the intent that brings the activity to the front, e.g. from a tapped notification.
     */
    void onNewIntent(Intent intent);
}
