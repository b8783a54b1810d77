/*
 * Lifecycle hooks for ads, forwarded from the game activity.
 */
package com.brivoro.InstantWar.interfaces;

import android.os.Bundle;

/**
 * Ad manager of a flavor. InstantWar passes its own onCreate and onDestroy on to it.
 */
public interface IAdManager {
    void onCreate(Bundle savedInstanceState);

    void onDestroy();
}
