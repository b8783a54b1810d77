/*
 * Robolectric tests of the InstantWar activity: bundled pak copying, the image picker, local
 * notifications, analytics events, push registration, immersive mode and ad cleanup. Natives.Game
 * shadows the native callbacks, and Natives.calls records them. createGame clears that record
 * before building a fresh activity, so each test starts from an empty call list.
 */
package com.brivoro.InstantWar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import host.Host;
import host.Natives;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Natives.Game.class)
public class InstantWarTest {
    private ActivityController<InstantWar> game;
    private InstantWar g;

    @Before
    public void createGame() {
        Natives.calls.clear();
        game = Robolectric.buildActivity(InstantWar.class).setup();
        g = game.get();
    }

    /**
     * Matches whole log messages only, never substrings.
     */
    private static boolean logged(String msg) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals(msg));
    }

    @Test
    public void bundledPaksAreCopiedOnCreate() throws Exception {
        byte[] asset = g.getAssets().open("base.pak").readAllBytes();
        assertEquals(g.getFilesDir().getPath(), g.getResourcePath());
        assertTrue(InstantWar.getResourcePath(g, "x").isDirectory());
        var pak = new File(g.getResourcePath(), "IWbundle/base.pak");
        var other = new File(pak.getParent(), "old.pak");
        assertTrue(Arrays.equals(asset, Files.readAllBytes(pak.toPath())));
        pak.setLastModified(1000);
        other.createNewFile();
        Robolectric.buildActivity(InstantWar.class).setup();
        assertEquals(1000, pak.lastModified());
        assertFalse(other.exists());
    }

    /**
     * Two picks are opened before either returns, and both results are reported with context 2.
     */
    @Test
    public void imagePickerReportsToTheNewestPick() throws Exception {
        var picker = shadowOf(g);
        InstantWar.showImagePicker(1);
        var first = picker.getNextStartedActivityForResult().intent;
        assertEquals("Select image image/*", first.getStringExtra(Intent.EXTRA_TITLE) + " "
                + ((Intent) first.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        InstantWar.showImagePicker(2);
        var second = picker.getNextStartedActivityForResult().intent;
        var image = Uri.parse("content://photos/1");
        shadowOf(g.getContentResolver()).registerInputStream(image, new SequenceInputStream(
                new ByteArrayInputStream("pn".getBytes()), new ByteArrayInputStream("g!".getBytes())));
        // -1 is RESULT_OK with an image URI; the second result, 0, is a cancellation with no data.
        picker.receiveResult(first, -1, new Intent().setData(image));
        picker.receiveResult(second, 0, null);
        // The cancelled pick reports zeros and null through onImagePicked.
        assertEquals("[onImagePicked2 2 png! 4, onImagePicked 2 0 0 null]", Natives.calls.toString());
    }

    @Test
    public void localNotifications() throws Exception {
        var alarms = shadowOf(g.getSystemService(AlarmManager.class));
        g.scheduleLocalNotification("Bonus", 5);
        g.scheduleLocalNotification("Back", 60);
        g.scheduleLocalNotification("Back", 120);
        var alarm = alarms.getScheduledAlarms().get(1);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(SystemClock.elapsedRealtime() + 120000, alarm.triggerAtTime);
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        // The notification id is the message's hashCode, which is also why the same message
        // replaces its earlier alarm.
        var n = shadowOf(g.getSystemService(NotificationManager.class)).getNotification("Back".hashCode());
        assertEquals("Instant War: Back " + R.drawable.status_icon + " instant-war", n.extras.get("android.title")
                + ": " + n.extras.get("android.text") + " " + n.getSmallIcon().getResId() + " " + n.getChannelId());
        g.removeAllScheduledLocalNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Tapping the notification restarts InstantWar, and its extras reach the push manager's
        // payload log.
        n.contentIntent.send(g, 0, new Intent().putExtra("k", "v"));
        var tap = shadowOf(g.getApplication()).getNextStartedActivity();
        assertEquals(g.getComponentName(), tap.getComponent());
        game.newIntent(tap);
        assertEquals(tap, g.getIntent());
        assertTrue(logged("Notification payload: k = v"));
    }

    @Test
    public void eventsReachTrackers() throws Exception {
        var af = g.getSharedPreferences("appsflyer-data", 0);
        Runnable[] calls = {() -> { }, g::sendTutorialCompleteEvent, () -> g.sendInAppEvent("g", 1.99, "USD", 3),
            () -> g.sendEvent("x"), g::sendAdViewEvent, g::sendAdClickEvent, g::sendAppOpenedEvent,
            () -> game.pause().resume(), () -> g.sendAppClosedEvent(42)};
        String seen = "";
        for (Runnable call : calls) {
            // Expects one more event than the steps so far. The first, empty step expects 1, the
            // app-open event logged while the activity was created.
            int events = seen.split(";", -1).length;
            ShadowLog.clear();
            call.run();
            Host.waitFor(() -> af.getInt("appsFlyerInAppEventCount", 0) == events);
            seen += af.getString("prev_event_name", "") + af.getString("prev_event_value", "") + ShadowLog
                    .getLogsForTag("KochavaTracker").stream().map(l -> " " + l.msg.split(" app=")[0]).findFirst().orElse("") + ";";
        }
        assertEquals("ai_app_opened{};af_tutorial_completion{};af_purchase{\"af_currency\":\"USD\",\"af_content_id\":"
                + "\"g\",\"af_revenue\":1.99,\"af_quantity\":3} event 6 g price=1.99 currency=USD;x{} event x ;"
                + "af_ad_view{} event ad_view ;af_ad_click{} event ad_click ;ai_app_opened{};ai_app_opened{};"
                + "ai_app_closed{\"af_session_time\":42};", seen);
    }

    @Test
    public void pushRegistration() {
        g.registerPushNotifications();
        ShadowLooper.idleMainLooper();
        assertTrue(logged("Registration token: " + FirebaseMessaging.getInstance().getToken().getResult()));
    }

    @Test
    public void immersiveModeAndDestroy() {
        var decor = g.getWindow().getDecorView();
        Runnable[] ways = {() -> game.pause().resume(), () -> g.onWindowFocusChanged(true),
            () -> decor.dispatchSystemUiVisibilityChanged(0)};
        for (Runnable way : ways) {
            // sticky immersive full screen
            assertEquals(0x1706, decor.getSystemUiVisibility());
            decor.setSystemUiVisibility(0);
            way.run();
        }
        assertEquals(0x1706, decor.getSystemUiVisibility());
        var ads = (PlayAdManager) g.getAdManager();
        ads.loadRewardVideoAd();
        assertTrue(ads.isRewardVideoReady());
        game.destroy();
        assertFalse(ads.isRewardVideoReady());
    }
}
