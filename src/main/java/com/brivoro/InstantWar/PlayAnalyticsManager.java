/*
 * Implements IAnalyticsManager by copying the event's Bundle into a map and passing it to
 * AppsFlyer's trackEvent, along with the stored context.
 */
package com.brivoro.InstantWar;

import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.brivoro.InstantWar.interfaces.IAnalyticsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands analytics events with the bundle's values to AppsFlyer.
 */
class PlayAnalyticsManager implements IAnalyticsManager {
    private Context _context;

    PlayAnalyticsManager(Context context) {
        _context = context;
    }

    @Override
    public void logEvent(String event, Bundle params) {
        // A new map is built for each call, so events never share parameters.
        Map<String, Object> eventValues = new HashMap<>();
        // With null params the event is still sent, with an empty map.
        if (params != null) {
            for (String key : params.keySet()) {
                eventValues.put(key, params.get(key));
            }
        }
        AppsFlyerLib.getInstance().trackEvent(_context, event, eventValues);
    }
}
