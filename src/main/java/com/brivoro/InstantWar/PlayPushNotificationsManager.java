/*
 * Implements IPushNotificationsManager with Firebase Cloud Messaging. Registration fetches the
 * token asynchronously and logs the outcome. onNewIntent logs each extra of the incoming intent as
 * one "key = value" line under the same tag.
 */
package com.brivoro.InstantWar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.brivoro.InstantWar.interfaces.IPushNotificationsManager;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Firebase Cloud Messaging: registers the device and logs the payload of a tapped notification.
 */
class PlayPushNotificationsManager implements IPushNotificationsManager {
    private static final String TAG = "PlayPushNotifications";

    /**
     * Stays null until a getToken task succeeds. A later success overwrites it.
     */
    private String _registrationToken;

    @Override
    public void requestRegistration() {
        // The listener runs when the task completes, not inside this call. On failure the token
        // keeps its previous value.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                _registrationToken = task.getResult();
                Log.d(TAG, "Registration token: " + _registrationToken);
            } else {
                Log.e(TAG, "Registration failed", task.getException());
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        // An intent without extras yields null here, and then nothing is logged.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Log.d(TAG, "Notification payload: " + key + " = " + extras.get(key));
            }
        }
    }
}
