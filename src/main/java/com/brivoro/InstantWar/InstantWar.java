/*
 * Hosts the SDL game activity and connects it to Android services. On creation it obtains
 * analytics, push, purchase and ad managers from Flavor, keeps the window in sticky immersive
 * mode, copies bundled .pak assets to storage and starts the AppsFlyer and Kochava trackers.
 * Lifecycle calls are forwarded to the managers and to each SNS manager registered through
 * initSNS. The image picker and the local notifications keep state between calls. showImagePicker
 * stores the native instance that onActivityResult later hands back through the native callbacks.
 * Each scheduled alarm's PendingIntent is kept so removeAllScheduledLocalNotifications can cancel
 * it.
 */
package com.brivoro.InstantWar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.brivoro.InstantWar.interfaces.IAPManager;
import com.brivoro.InstantWar.interfaces.IAdManager;
import com.brivoro.InstantWar.interfaces.IAnalyticsManager;
import com.brivoro.InstantWar.interfaces.IPushNotificationsManager;
import com.brivoro.InstantWar.interfaces.SNSManager;
import com.kochava.base.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.libsdl.app.SDLActivity;

public class InstantWar extends SDLActivity {
    /**
     * Event names and value keys sent to AppsFlyer; AI_APP_OPENED is sent on each resume and by
     * sendAppOpenedEvent.
     */
    static private final String AI_APP_OPENED = "ai_app_opened";
    static private final String AI_APP_CLOSED = "ai_app_closed";
    static final private String AF_SESSION_TIME = "af_session_time";
    static private final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    static private final String AF_TUTORIAL_COMPLETE = "af_tutorial_completion";

    /**
     * Request code that onActivityResult uses to tell an image pick apart from results passed on
     * to the SNS managers.
     */
    private static final int IMAGE_PICKER_ACTION = 3000001;
    /**
     * Created at most once per process by buildNotification on Android O and later; CHANNEL_ID is
     * also set on every notification built.
     */
    private static NotificationChannel _notificationChannel;
    private static final String CHANNEL_ID = "instant-war";

    private static final String TAG = InstantWar.class.getName();

    private IAPManager _iapManager;
    private IAdManager _adManager;
    private IAnalyticsManager _analyticsManager;

    /**
     * Native instance given to the last showImagePicker call and handed back to the onImagePicked
     * callbacks; a later call replaces it, so only one pick can be pending.
     */
    private static long _imagePickerInstance;
    /**
     * SNS managers keyed by the name passed to initSNS; each one gets onResume and every activity
     * result that is not an image pick.
     */
    private Map<String, SNSManager> _snsManagers = new Hashtable<String, SNSManager>();
    private IPushNotificationsManager _pushNotificationsManager;

    /**
     * PendingIntents of alarms set through scheduleLocalNotification by this activity instance,
     * kept so they can be cancelled later.
     */
    private ArrayList<PendingIntent> _pendingAlarms;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Flavor is initialized and the managers are obtained before super.onCreate, so they are
        // already set when the SDL superclass runs its own setup.
        Flavor.initialize(this);

        _analyticsManager = Flavor.getAnalytics(this);
        _pushNotificationsManager = Flavor.getPushNotifications(this);
        _iapManager = Flavor.getIAPManager(this);
        _adManager = Flavor.getAdManager(this);

        super.onCreate(savedInstanceState);

        enableImmersiveMode(this);

        // Re-enable immersive mode whenever the system UI visibility changes.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                visibility -> enableImmersiveMode(InstantWar.this)
        );

        // Bundled .pak assets are copied before the trackers start; the returned success flag is
        // not checked here.
        extractBundledPakFiles();

        initAppsFlyer();

        // Kochava tracker initialization
        Tracker.configure(new Tracker.Configuration(getApplicationContext())
                .setAppGuid(getResources().getString(R.string.kochawa_app_id))
                .setLogLevel(3));

        AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.INFO);

        // The ad manager from Flavor may be null, so it is checked here and again in onDestroy.
        if (_adManager != null) {
            _adManager.onCreate(savedInstanceState);
        }

        // Created only here, so scheduleLocalNotification and removeAllScheduledLocalNotifications
        // need onCreate to have run first.
        _pendingAlarms = new ArrayList<>();

        SecureStorage.init(this);
    }

    /**
     * Sticky immersive full screen: hides the navigation and status bars and lays the content out
     * behind them.
     */
    public static void enableImmersiveMode(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied each time the window regains focus, in addition to the visibility listener set
        // in onCreate.
        if (hasFocus) enableImmersiveMode(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (_adManager != null) {
            _adManager.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Platform.appContext is set to this activity on each resume.
        Platform.appContext = this;

        AppsFlyerLib.getInstance().trackEvent(this, AI_APP_OPENED, null);

        enableImmersiveMode(this);

        for(SNSManager snsMgr : _snsManagers.values()) {
            snsMgr.onResume();
        }

        _iapManager.onResume();
    }

    /**
     * Native picker callbacks: onImagePicked takes width, height and pixels, and gets 0, 0 and
     * null for a failed or cancelled pick; onImagePicked2 takes the raw file bytes and their
     * count.
     */
    private static native void onImagePicked(long instance, int width, int height, int[] pixels);
    private static native void onImagePicked2(long instance, byte[] data, int sz);
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case IMAGE_PICKER_ACTION:
                // Result codes other than OK and CANCELED send no callback to native code.
                if (resultCode == Activity.RESULT_OK) {
                    InputStream instream = null;
                    try {
                        // data.getData() is the content URI chosen in the ACTION_GET_CONTENT
                        // chooser.
                        instream = getContentResolver().openInputStream(data.getData());
                        // The one-byte buffer only survives if reading throws. sz is then 0,
                        // so native code receives an empty result.
                        byte[] buf = new byte[1];
                        int sz = 0;
                        try {
                            // The whole stream is read: available() may report less than it holds.
                            ByteArrayOutputStream image = new ByteArrayOutputStream();
                            byte[] chunk = new byte[8192];
                            int read;
                            // A 20000-byte image is read as chunks of 8192, 8192 and 3616 bytes,
                            // after which read returns -1.
                            while ((read = instream.read(chunk)) != -1)
                                image.write(chunk, 0, read);
                            buf = image.toByteArray();
                            sz = buf.length;
                        } catch (IOException e) {
                            e.printStackTrace();
                            sz = 0;
                        } finally {
                            // Closing here covers both a full read and a failed one, before the
                            // callback below runs.
                            try { instream.close(); } catch (IOException e) { e.printStackTrace(); }
                        }
                        // Called outside the inner try, so the callback also runs after a read
                        // error, with sz 0.
                        onImagePicked2(_imagePickerInstance, buf, sz);
                    } catch (FileNotFoundException ex) {
                        Log.e(TAG, "Image not found", ex);
                        // Reported like a cancelled pick, so native code still gets its callback.
                        onImagePicked(_imagePickerInstance, 0, 0, null);
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    onImagePicked(_imagePickerInstance, 0, 0, null);
                }
                break;
            // Any other request code goes to the superclass and then to every registered SNS
            // manager, so each manager sees results for codes it did not start.
            default:
                super.onActivityResult(requestCode, resultCode, data);

                for(SNSManager snsMgr : _snsManagers.values()) {
                    snsMgr.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The push manager sees the new intent before setIntent, so a later getIntent call returns
        // it.
        _pushNotificationsManager.onNewIntent(intent);

        // update the current intent.
        setIntent(intent);
    }

    /**
     * Registration itself is carried out by the push notifications manager from Flavor.
     */
    void registerPushNotifications() {
        _pushNotificationsManager.requestRegistration();
    }

    public String getResourcePath() {
        // Uses the SDL activity instance rather than this object, with no subdirectory.
        return getResourcePath(mSingleton, null).getAbsolutePath();
    }

    /**
     * Picks the app's external files folder when external storage is mounted, else a path built
     * under the external storage root, else internal storage, then appends subdir. An empty subdir
     * counts as none, so getResourcePath(ctx, "") gives the same folder as getResourcePath(ctx,
     * null).
     */
    public static File getResourcePath(Context context, String subdir) {
        if (subdir != null && subdir.isEmpty())
            subdir = null;
        File filesFolder = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            filesFolder = context.getExternalFilesDir(null);
            if(filesFolder == null) {
                filesFolder = new File(String.format("%s/Android/data/%s/files", Environment.getExternalStorageDirectory(), context.getPackageName()));
                // When mkdirs reports false, the built path is dropped and internal storage is
                // used instead.
                if(!filesFolder.mkdirs()) {
                    filesFolder = null;
                }
            }
        }
        if(filesFolder == null) {
            filesFolder = context.getFilesDir();
        }
        if(subdir != null) {
            filesFolder = new File(filesFolder, subdir);
        }
        // The chosen folder, including subdir, is created if it does not exist yet.
        if(!filesFolder.exists()) {
            filesFolder.mkdirs();
        }
        return filesFolder;
    }

    /**
     * Only the name "PlatformGameService" yields a manager; any other name returns null and
     * registers nothing. The null check is needed because Hashtable rejects null values, and a
     * repeated name replaces the earlier manager.
     */
    public SNSManager initSNS(String snsName) {
        SNSManager snsManager = null;

        if (snsName.equals("PlatformGameService")) {
            snsManager = Flavor.getPlatformSocialNetwork(this);
        }

        if(snsManager != null) {
            _snsManagers.put(snsName, snsManager);
        }

        return snsManager;
    }

    public IAPManager getIAPManager() {
        return _iapManager;
    }

    public IAdManager getAdManager() {
        return _adManager;
    }

    Object getConnectivityManager() {
        return getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    void sendTutorialCompleteEvent() {
        Log.d(TAG, "Sending tutorial complete event to trackers");
        AppsFlyerLib.getInstance().trackEvent(this, AF_TUTORIAL_COMPLETE, null);
    }

    /**
     * Reports one purchase to both trackers. AppsFlyer gets an af_purchase event carrying sku,
     * price, currency and quantity, while the Tracker event uses sku as its name with price and
     * currency, and quantity is not passed to it.
     */
    void sendInAppEvent(String sku, double price, String currency, int quantity) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("af_content_id", sku);
        eventValue.put("af_revenue", price);
        eventValue.put("af_currency", currency);
        eventValue.put("af_quantity", quantity);

        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_purchase", eventValue);
        Tracker.Event revenue = new Tracker.Event(6).setName(sku).setPrice(price).setCurrency(currency);
        Tracker.sendEvent(revenue);
    }

    /**
     * The same event name goes to both trackers, with an empty data string for Tracker.
     */
    void sendEvent(String event) {
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), event, null);
        Tracker.sendEvent(event, "");
    }

    /**
     * The two trackers receive different names for one ad view: af_ad_view and ad_view; the click
     * event below follows the same pattern.
     */
    void sendAdViewEvent() {
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_ad_view", null);
        Tracker.sendEvent("ad_view", "");
    }

    void sendAdClickEvent() {
        AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "af_ad_click", null);
        Tracker.sendEvent("ad_click", "");
    }

    void sendAppOpenedEvent() {
        AppsFlyerLib.getInstance().trackEvent(this, AI_APP_OPENED, null);
    }

    /**
     * Session length is sent in seconds under af_session_time, e.g. 125 for a session of two
     * minutes and five seconds.
     */
    void sendAppClosedEvent(long sessionTimeInSeconds) {
        Log.d(TAG, "Session time in seconds: " + sessionTimeInSeconds);
        Map<String, Object> closedEventValues = new HashMap<>();
        closedEventValues.put(AF_SESSION_TIME, sessionTimeInSeconds);
        AppsFlyerLib.getInstance().trackEvent(this, AI_APP_CLOSED, closedEventValues);
    }

    /**
     * Synchronized on the class together with scheduleNotification, so the channel is created at
     * most once even across threads. On Android O and later the channel is registered before the
     * first notification is built; earlier versions ignore the channel id.
     */
    static synchronized Notification buildNotification(Context context, String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            if(_notificationChannel == null) {
                _notificationChannel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(_notificationChannel);
            }
        }

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.status_icon)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true)
                        .setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .setChannelId(CHANNEL_ID);

        Log.v(TAG, "Nowtification: " + message);

        // Tapping the notification brings a running InstantWar to the front instead of stacking a
        // new one; request code 0 with no flags makes every notification share one content
        // PendingIntent.
        Intent resultIntent = new Intent(context, InstantWar.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
        mBuilder.setContentIntent(resultPendingIntent);

        return mBuilder.build();
    }

    /**
     * Builds the notification now and has AlarmManager broadcast it to LocalNotificationsPublisher
     * later. The message's hashCode is both the notification id and the request code, so
     * scheduling the same text again cancels the earlier PendingIntent through FLAG_CANCEL_CURRENT
     * and replaces its alarm.
     */
    static synchronized PendingIntent scheduleNotification(Context context, String message, long secondsFromNow) {
        Notification notification = buildNotification(context, message);
        Intent notificationIntent = new Intent(context, LocalNotificationsPublisher.class);
        notificationIntent.putExtra(LocalNotificationsPublisher.NOTIFICATION_ID, message.hashCode());
        notificationIntent.putExtra(LocalNotificationsPublisher.NOTIFICATION, notification);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, message.hashCode(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Elapsed realtime counts from boot, including sleep; for secondsFromNow 3600 the alarm
        // fires 3600000 ms from now and wakes the device.
        long futureInMillis = SystemClock.elapsedRealtime() + secondsFromNow * 1000;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);
        return pendingIntent;
    }

    void scheduleLocalNotification(String message, long seconds) {
        _pendingAlarms.add(scheduleNotification(this, message, seconds));
    }

    /**
     * Cancels only the alarms recorded in _pendingAlarms by this activity instance, then forgets
     * them.
     */
    void removeAllScheduledLocalNotifications() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        for (PendingIntent pendingIntent: _pendingAlarms) {
            alarmManager.cancel(pendingIntent);
        }

        _pendingAlarms.clear();
    }

    /**
     * The chooser is started from the SDL activity instance, and its result reaches
     * onActivityResult with IMAGE_PICKER_ACTION.
     */
    public static void showImagePicker(long instance) {
        _imagePickerInstance = instance;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        mSingleton.startActivityForResult(Intent.createChooser(intent, mSingleton.getString(R.string.select_image)), IMAGE_PICKER_ACTION);
    }

    /**
     * The listener only logs attribution data; init registers it with the dev key before
     * startTracking begins tracking for the application.
     */
    void initAppsFlyer()
    {
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet())
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet()) {
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + attributionData.get(attrName));
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
            }
        };

        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this.getApplication());
    }

    /**
     * Copies each .pak file at the root of the APK assets into the IWbundle resource folder, then
     * deletes any file there whose name is not one of those assets. Returns false on the first
     * IOException, leaving the remaining assets and the clean-up undone.
     */
    boolean extractBundledPakFiles() {
        // extract bundled files
        File bundleFolder = getResourcePath(this, "IWbundle");

        try {
            // 10MB copy buffer
            byte[] buffer = new byte[10 * 1024 * 1024];

            List<String> assetList = new ArrayList<>();
            String[] fileList = getAssets().list("");

            for (String assetFile : fileList) {
                if (assetFile.endsWith(".pak")) {
                    assetList.add(assetFile);
                }
            }

            for (String assetFile : assetList) {
                byte[] assetHeader = new byte[4];
                byte[] fileHeader = new byte[4];

                InputStream source = getAssets().open(assetFile);

                // Reads the four bytes at offset 8 of the asset; reset() follows because the copy
                // below reads from this same stream.
                source.skip(8);
                source.read(assetHeader);
                source.reset();

                File destinationFile = new File(bundleFolder, assetFile);

                // The existing file's bytes are read only when its length equals the asset's
                // available() count; otherwise fileHeader stays as created.
                if(destinationFile.exists() && destinationFile.length() == source.available()) {
                    InputStream readDestination = new FileInputStream(destinationFile);
                    readDestination.skip(8);
                    readDestination.read(fileHeader);
                    readDestination.close();
                }

                // A differing four-byte header leads to a full rewrite of the destination file.
                if (!Arrays.equals(assetHeader, fileHeader)) {
                    // delete destination file if exists
                    destinationFile.delete();

                    FileOutputStream destination = new FileOutputStream(destinationFile);

                    //Finally write the output to a local directory.
                    int bytesRead = 0;
                    try {
                        while ((bytesRead = source.read(buffer)) > 0) {
                            //Write out the bytes read from the input stream to the output stream.
                            destination.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        destination.close();
                    }

                    Log.d(TAG, "Extracted " + assetFile);
                }
                source.close();
            }

            // clean unused files
            File[] bundleFiles = bundleFolder.listFiles();

            // Clean-up compares bare file names, so a file is kept in IWbundle only if its name
            // exactly matches a .pak asset.
            for(File resourceFile : bundleFiles) {
                if(!assetList.contains(resourceFile.getName())) {
                    resourceFile.delete();
                }
            }

            return true;
        } catch (IOException ioException) {
            Log.e(TAG, "Failed extracting bundled assets.", ioException);
            return false;
        }
    }
}
