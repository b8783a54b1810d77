package com.brivoro.InstantWar;

/**
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
public final class Manifest {
    // Application permissions requested by the app.
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.brivoro.InstantWar.permission.C2D_MESSAGE";
    }
}
