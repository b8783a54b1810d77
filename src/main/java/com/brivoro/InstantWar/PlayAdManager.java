/*
 * Runs rewarded video ads through the UP ads SDK for native code. onCreate must run first: it
 * initializes the SDK with privacy consent marked accepted, gets the shared reward video object,
 * creates the reload timer and attaches the listener. Native code calls showRewardVideo with an
 * instance value that is stored and passed back through the native callbacks when the ad is
 * displayed, clicked, rewarded or closed. After each close a reload is scheduled five seconds
 * later, and onDestroy releases the ad and stops the timer.
 */
package com.brivoro.InstantWar;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.brivoro.InstantWar.interfaces.IAdManager;
import com.up.ads.UPAdsSdk;
import com.up.ads.UPRewardVideoAd;
import com.up.ads.tool.AccessPrivacyInfoManager;
import com.up.ads.wrapper.video.UPRewardVideoAdListener;
import com.up.ads.wrapper.video.UPRewardVideoLoadCallback;

import java.util.Timer;
import java.util.TimerTask;

public class PlayAdManager implements IAdManager {
    static String TAG = "PlayAdManager";
    /**
     * Timer thread that runs reloads five seconds after an ad closes; null before onCreate and
     * after onDestroy.
     */
    private Timer reloadAdTimer;

    private Activity _activity;
    /**
     * Value from the last showRewardVideo call, read by the listener callbacks; 0 after
     * clearAdManagerInstance.
     */
    private long _adManagerInstance;

    private UPRewardVideoAd upRewardedVideoAd;
    private UPRewardVideoAdListener upRewardedVideoAdListener;

    public PlayAdManager(Activity context) {
        _activity = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        UPAdsSdk.updateAccessPrivacyInfoStatus(_activity, AccessPrivacyInfoManager.UPAccessPrivacyInfoStatusEnum.UPAccessPrivacyInfoStatusAccepted);
        UPAdsSdk.setCustomerId("");
        UPAdsSdk.init(_activity, UPAdsSdk.UPAdsGlobalZone.UPAdsGlobalZoneForeign);

        upRewardedVideoAd = UPRewardVideoAd.getInstance(_activity);
        reloadAdTimer = new Timer("ReloadAdTimer");

        setAdListeners();
    }

    @Override
    public void onDestroy() {
        if (upRewardedVideoAd != null) {
            upRewardedVideoAd.destroy();
            upRewardedVideoAd = null;
        }
        // Pending reloads are dropped and the timer's thread ends.
        if (reloadAdTimer != null) {
            reloadAdTimer.cancel();
            reloadAdTimer = null;
        }
    }
    
    /**
     * Listener callbacks that arrive after this still fire, but they pass 0 to native code.
     */
    public void clearAdManagerInstance() {
        Log.d(TAG, "AdManager instance cleared");
        _adManagerInstance = 0;
    }

    public boolean isRewardVideoReady() {
        // False before onCreate, after onDestroy, or while no ad has loaded.
        return upRewardedVideoAd != null && upRewardedVideoAd.isReady();
    }

    public void loadRewardVideoAd() {
        if (upRewardedVideoAd != null) {
            Log.i(TAG, "Trying to load RewardVideoAd");
            // Posted to the UI thread because this method is also called from the reload timer's
            // thread.
            _activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    upRewardedVideoAd.load(new UPRewardVideoLoadCallback() {
                        @Override
                        public void onLoadSuccessed() {
                            Log.d(TAG, "RewardVideoAd loaded");
                        }

                        @Override
                        public void onLoadFailed() {
                            Log.d(TAG, "RewardVideoAd failed to load");
                        }
                    });
                }
            });
        }
    }

    public void showRewardVideo(long instance) {
        _adManagerInstance = instance;
        Log.i(TAG, "showRewardVideo called from native, managerInstance: " + instance);

        // If onCreate has not run or onDestroy has, the instance is still stored, but nothing is
        // shown and no callback follows.
        if (upRewardedVideoAd != null) {
            Log.i(TAG, "Showing RewardVideoAd");

            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    upRewardedVideoAd.show("IW_Android_RW");
                }
            });
        }
    }

    private static native void onVideoUserAction(long managerInstance);
    private static native void onVideoEnded(long managerInstance);
    private static native void onVideoReward(long managerInstance);
    private static native void onVideoStarted(long managerInstance);

    private void setAdListeners() {
        if (upRewardedVideoAd != null) {
            upRewardedVideoAdListener = new UPRewardVideoAdListener() {
                @Override
                public void onVideoAdClicked() {
                    Log.d(TAG, "RewardVideoAd clicked");
                    onVideoUserAction(_adManagerInstance);
                }

                @Override
                public void onVideoAdClosed() {
                    Log.d(TAG, "RewardVideoAd closed");
                    onVideoEnded(_adManagerInstance);
                    // The check avoids scheduling on a timer that onDestroy has cancelled and
                    // cleared; the reload then loads the next ad after 5000 ms.
                    if(reloadAdTimer != null)
                    {
                        reloadAdTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                loadRewardVideoAd();
                            }
                        }, 5000);
                    }
                }

                @Override
                public void onVideoAdDisplayed() {
                    Log.d(TAG, "RewardVideoAd opened");
                    onVideoStarted(_adManagerInstance);
                }

                @Override
                public void onVideoAdReward() {
                    Log.d(TAG, "RewardVideoAd reward");
                    onVideoReward(_adManagerInstance);
                }

                @Override
                public void onVideoAdDontReward(String errorMessage) {
                    Log.d(TAG, "RewardVideoAd don't reward");
                }
            };

            upRewardedVideoAd.setUpVideoAdListener(upRewardedVideoAdListener);
        }
    }
}
