/*
 * Drives the reward-video ad manager of a fully set-up InstantWar activity and checks, through the
 * Natives.Ads shadow, which native video callbacks it makes and with which handle. Each test
 * starts from an empty Natives.calls list and drains the main looper wherever the manager's work
 * is posted there.
 */
package com.brivoro.InstantWar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.up.ads.UPRewardVideoAd;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import host.Natives;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Natives.Ads.class)
public class PlayAdManagerTest {
    private ActivityController<InstantWar> game;
    private PlayAdManager ads;

    @Before
    public void createGame() {
        Natives.calls.clear();
        game = Robolectric.buildActivity(InstantWar.class).setup();
        ads = (PlayAdManager) game.get().getAdManager();
    }

    @Test
    public void aLoadedAdPlaysThroughToTheShowersHandleAndReloadsAfterClose() throws Exception {
        ads.loadRewardVideoAd();
        ShadowLooper.idleMainLooper();
        assertTrue(ads.isRewardVideoReady());
        ads.showRewardVideo(7);
        ShadowLooper.idleMainLooper();
        UPRewardVideoAd.getInstance(game.get()).click();
        // Every entry ends in 7, the number given to showRewardVideo, so that handle reaches each
        // callback; the click is what yields the final onVideoUserAction.
        assertEquals(Arrays.asList("onVideoStarted 7", "onVideoReward 7", "onVideoEnded 7", "onVideoUserAction 7"), Natives.calls);
        assertFalse(ads.isRewardVideoReady());
        // Real time has to pass before a new ad is ready; the drain after the sleep runs whatever
        // became due meanwhile.
        Thread.sleep(5500);
        ShadowLooper.idleMainLooper();
        assertTrue(ads.isRewardVideoReady());
    }

    @Test
    public void callbacksAfterClearCarryZero() {
        ads.loadRewardVideoAd();
        ads.showRewardVideo(7);
        ads.clearAdManagerInstance();
        UPRewardVideoAd.getInstance(game.get()).click();
        // Index 3 is the fourth call, onVideoUserAction in the first test's order; 0 there shows
        // that clearing drops the handle passed to the native side.
        assertEquals("onVideoUserAction 0", Natives.calls.get(3));
    }

    @Test
    public void showingWithNoAdCallsNothingButKeepsTheHandle() {
        ads.showRewardVideo(9);
        ShadowLooper.idleMainLooper();
        // Nothing is recorded while no ad is loaded, yet handle 9 is kept and reaches the later
        // user-action callback.
        assertEquals(0, Natives.calls.size());
        UPRewardVideoAd.getInstance(game.get()).click();
        assertEquals(Arrays.asList("onVideoUserAction 9"), Natives.calls);
    }

    @Test
    public void afterDestroyNothingLoadsOrShows() {
        game.destroy();
        ads.loadRewardVideoAd();
        ads.showRewardVideo(3);
        ShadowLooper.idleMainLooper();
        assertFalse(ads.isRewardVideoReady());
        assertEquals(0, Natives.calls.size());
    }
}
