/*
 * Robolectric tests of Platform's static helpers, SecureStorage and SoftKeyboardObserver, each
 * against an InstantWar activity built before every test. device.AndroidKeyStore.install runs
 * first so that SecureStorage finds an AndroidKeyStore provider. opened checks only that the next
 * started activity is a VIEW intent for the given URL.
 */
package com.brivoro.InstantWar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.Display;
import android.widget.Toast;

import java.security.KeyStore;
import java.security.Security;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private InstantWar game;

    @Before
    public void createGame() {
        device.AndroidKeyStore.install();
        game = Robolectric.buildActivity(InstantWar.class).setup().get();
    }

    private void opened(String url) {
        assertTrue(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).filterEquals(shadowOf(game).getNextStartedActivity()));
    }

    @Test
    public void platform() throws Exception {
        Locale.setDefault(Locale.CANADA_FRENCH);
        ShadowBuild.setModel("M");
        ShadowBuild.setManufacturer("B");
        ShadowBuild.setDevice("F");
        String id = "com.brivoro.InstantWar";
        // Canada French gives the language "fr", the country "CA" and the identifier "fr_CA".
        // Model, brand and firmware come from the Build fields set above.
        assertEquals(Arrays.asList("fr", "CA", "fr_CA", "M", "B", "F", "1.0", "1", id), Arrays.asList(
                Platform.getCurrentLanguageCode(), Platform.getCurrentCountryCode(), Platform.getCurrentLocaleIdentifier(),
                Platform.getDeviceModel(), Platform.getDeviceBrand(), Platform.getDeviceFirmware(),
                Platform.getGameVersion(), Platform.getBuildVersion(), Platform.getBundleID()));
        Platform.openURL("http://a.b/c");
        opened("http://a.b/c");
        // With activity checking off, the market URL is opened.
        Platform.showReviewPopup();
        opened("market://details?id=" + id);
        String web = "https://play.google.com/store/apps/details?id=" + id;
        // With activity checking on, only the web store URL resolves, so the review popup opens
        // it.
        shadowOf(game.getApplication()).checkActivities(true);
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        Platform.showReviewPopup();
        opened(web);
        // Called from a background thread, the toast shows only after the main looper runs.
        Thread t = new Thread(() -> Platform.showSystemError("E"));
        t.start();
        t.join();
        ShadowLooper.idleMainLooper();
        assertEquals("E", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // With no game instance, no toast is shown, so the count stays at 1.
        InstantWar.mSingleton = null;
        Platform.showSystemError("F");
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void secureStorage() throws Exception {
        assertNull(SecureStorage.getItem("k"));
        SecureStorage.setItem("k", "pw");
        assertEquals("pw", SecureStorage.getItem("k"));
        assertTrue(SecureStorage.hasItem("k"));
        SharedPreferences prefs = game.getSharedPreferences("instant-war", 0);
        assertEquals("[k]", prefs.getAll().keySet().toString());
        assertEquals(256, Base64.decode(prefs.getString("k", null), 0).length);
        SecureStorage.setItem("k", null);
        assertFalse(SecureStorage.hasItem("k"));
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        assertTrue(store.containsAlias("k"));
        // Without the provider, re-initialising makes every operation fail: setItem returns false,
        // and no item is found.
        Security.removeProvider("AndroidKeyStore");
        SecureStorage.init(game);
        assertFalse(SecureStorage.setItem("k", "v"));
        assertFalse(SecureStorage.hasItem("k"));
        assertNull(SecureStorage.getItem("k"));
    }

    @Test
    public void softKeyboardObserver() {
        StringBuilder seen = new StringBuilder();
        new SoftKeyboardObserver(game, (s, k) -> seen.append(s + " " + k + ";"));
        Display display = game.getWindowManager().getDefaultDisplay();
        int screen = display.getHeight();
        for (int shown : new int[] {99, 100, 100, 99, 50}) {
            shadowOf(display).setHeight(screen - shown);
            game.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        }
        assertEquals(screen + " 100;" + screen + " 0;", seen.toString());
    }
}
