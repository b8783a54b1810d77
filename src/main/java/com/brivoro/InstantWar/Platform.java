/*
 * Static helpers that read locale, device and package details and open system screens. Most of
 * them go through the SDL activity instance SDLActivity.mSingleton, which must exist before they
 * are called. showSystemError is the only one that checks it for null.
 */
package com.brivoro.InstantWar;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.util.Locale;

import org.libsdl.app.SDLActivity;

public class Platform {
    /**
     * Set by InstantWar.onResume to the activity being resumed.
     */
    public static Context appContext;

    public static String getCurrentLanguageCode() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCurrentCountryCode() {
        return Locale.getDefault().getCountry();
    }

    public static String getCurrentLocaleIdentifier() {
        return Locale.getDefault().toString();
    }

    public static void openURL(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        SDLActivity.mSingleton.startActivity(i);
    }

    public static void showReviewPopup() {
        // The market: URI opens a store app. When no activity handles it, the https store page is
        // opened instead, and an ActivityNotFoundException from that second call is not caught.
        String marketURL = "market://details?id=".concat(SDLActivity.mSingleton.getPackageName());
        try {
            SDLActivity.mSingleton.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketURL)));
        } catch (ActivityNotFoundException e) {
            marketURL = "https://play.google.com/store/apps/details?id=".concat(SDLActivity.mSingleton.getPackageName());
            SDLActivity.mSingleton.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketURL)));
        }
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceBrand() {
        return Build.MANUFACTURER;
    }

    /**
     * Returns Build.DEVICE, the device design name, not a firmware version string.
     */
    public static String getDeviceFirmware() {
        return Build.DEVICE;
    }

    public static String getGameVersion() {
        try {
            PackageInfo pInfo = SDLActivity.mSingleton.getPackageManager().getPackageInfo(SDLActivity.mSingleton.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            return "Unknown";
        }
    }

    /**
     * Returns versionCode as a string, e.g. "42", or "Unknown" when the package lookup fails.
     */
    public static String getBuildVersion() {
        try {
            PackageInfo pInfo = SDLActivity.mSingleton.getPackageManager().getPackageInfo(SDLActivity.mSingleton.getPackageName(), 0);
            return String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException exception) {
            return "Unknown";
        }
    }

    public static String getBundleID() {
        return SDLActivity.mSingleton.getPackageName();
    }

    public static void showSystemError(final String message) {
        if (SDLActivity.mSingleton != null) {
            // Toasts must be shown from the UI thread, so the call is posted there.
            SDLActivity.mSingleton.runOnUiThread(() -> Toast.makeText(SDLActivity.mSingleton, message, Toast.LENGTH_LONG).show());
        }
    }
}
