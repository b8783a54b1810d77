/*
 * Events sent before configure, or with a log level below 3, are dropped without any output, and
 * the Context given to Configuration is ignored here, unlike the Kochava tracker, which needs that
 * Context to run.
 */
package com.kochava.base;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Kochava tracker 3.x (not served here): once configured, it logs each event it
 * is given at log level info (3) and above, instead of sending it.
 */
public final class Tracker {
    private static final String TAG = "KochavaTracker";

    private static Configuration configuration;

    public static void configure(Configuration config) {
        configuration = config;
    }

    public static void sendEvent(Event event) {
        log(event.type + " " + event.name + " price=" + event.price + " currency=" + event.currency);
    }

    public static void sendEvent(String name, String data) {
        log(name + " " + data);
    }

    private static void log(String event) {
        if (configuration != null && configuration.logLevel >= 3) {
            Log.i(TAG, "event " + event + " app=" + configuration.appGuid);
        }
    }

    public static final class Configuration {
        private String appGuid;
        private int logLevel;

        public Configuration(Context context) {
        }

        public Configuration setAppGuid(String appGuid) {
            this.appGuid = appGuid;
            return this;
        }

        public Configuration setLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }
    }

    public static final class Event {
        private final int type;
        private String name, currency;
        private double price;

        public Event(int type) {
            this.type = type;
        }

        public Event setName(String name) {
            this.name = name;
            return this;
        }

        public Event setPrice(double price) {
            this.price = price;
            return this;
        }

        public Event setCurrency(String currency) {
            this.currency = currency;
            return this;
        }
    }
}
