package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for SDL's SDLActivity (the engine; the native game is not here): an Activity that
 * makes itself mSingleton when created.
 */
public class SDLActivity extends Activity {
    public static SDLActivity mSingleton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
    }
}
