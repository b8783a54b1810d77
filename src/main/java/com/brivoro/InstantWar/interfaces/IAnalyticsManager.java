/*
 * One method: send a named event with a Bundle of parameters.
 */
package com.brivoro.InstantWar.interfaces;

import android.os.Bundle;

/**
 * Analytics of a flavor: named events with their parameters.
 */
public interface IAnalyticsManager {
    void logEvent(String event, Bundle params);
}
