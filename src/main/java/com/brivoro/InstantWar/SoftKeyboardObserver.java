/*
 * Watches the activity's window layout and reports the soft keyboard height, taken as the part of
 * the display height not covered by the visible window frame. The listener is called only when
 * that height changes, and it also receives the display height used in the calculation.
 */
package com.brivoro.InstantWar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class SoftKeyboardObserver {
    private static String TAG = "SoftKeyboardObserver";

    private OnKeyboardChangeListener _listener;
    private View _contentView;
    private int _previousKeyboardHeight;
    private int _screenHeight;

    public interface OnKeyboardChangeListener {
        void onSoftKeyboardStateChanged(int screenHeight, int keyboardHeight);
    }

    public SoftKeyboardObserver(Activity parentActivity, OnKeyboardChangeListener listener) {
        _listener = listener;
        _contentView = parentActivity.getWindow().getDecorView();
        // The root view height is only logged; the display size below replaces it.
        _screenHeight = _contentView.getRootView().getHeight();
        Log.d(TAG,"contentView.getRootView().getHeight() = " + _screenHeight);
        WindowManager windowManager = (WindowManager) parentActivity.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        Display display = windowManager.getDefaultDisplay();
        display.getSize(size);

        _screenHeight = size.y;
        Log.d(TAG,"WindowManager method _screenHeight = " + _screenHeight);

        // Runs after every layout pass of the decor view, including ones unrelated to the
        // keyboard.
        _contentView.getViewTreeObserver().addOnGlobalLayoutListener(() -> onLayoutChanged());
    }

    private void onLayoutChanged() {
        Rect contentAreaOfWindowBounds = new Rect();
        _contentView.getWindowVisibleDisplayFrame(contentAreaOfWindowBounds);
        // Example: a display height of 2000 with a visible frame of 1200 gives 800; a frame of
        // 1950 gives 50, which counts as no keyboard.
        int keyboardHeight = _screenHeight - contentAreaOfWindowBounds.height();

        // Heights below 100 (including negative ones) are treated as no keyboard.
        if (keyboardHeight < 100) {
            keyboardHeight = 0;
        }

        // The previous height starts at 0, so layouts without a keyboard report nothing until a
        // keyboard first appears.
        if (keyboardHeight != _previousKeyboardHeight) {
            _previousKeyboardHeight = keyboardHeight;
            Log.d(TAG, "Keyboard size changed: " + keyboardHeight);
            _listener.onSoftKeyboardStateChanged(_screenHeight, keyboardHeight);
        } else {
            Log.d(TAG, "Keyboard size did not change: " + keyboardHeight);
        }
    }
}
