/*
 * Brings the game's .pak resource files up to date before launching the InstantWar activity. On a
 * fresh start, a background thread first deletes old .pak and .obb files from the resource root
 * and fetches a JSON manifest from the update server. It then copies bundled .pak assets that the
 * manifest does not list into the "bundle" directory, and checks each manifest entry's size and
 * the 4-byte value at offset 8 against the local copy, enqueuing any mismatch with
 * DownloadManager. A polling thread reports download progress, while two broadcast receivers route
 * finish, click and cancel actions to onAction, which verifies again and starts the game. Download
 * ids and total size are saved to preferences in onStop so a recreated activity can resume the
 * progress display.
 */
package com.brivoro.InstantWar;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.brivoro.InstantWar.interfaces.IAnalyticsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloaderActivity extends Activity {
    private static final String LOG_TAG = "InstantWarUpdater";
    private static final String UpdateManifestFile = "update.json";

    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * Action codes read from the "action" int extra in onAction: FINISHED counts one completed
     * download, CLICKED verifies again and enqueues what is missing, CANCELLED closes the
     * activity.
     */
    public static final int ACTION_DOWNLOAD_FINISHED = -1144657632;
    public static final int ACTION_DOWNLOAD_CLICKED = -1144657630;
    public static final int ACTION_DOWNLOAD_CANCELLED = -1144657631;
    /**
     * Progress polling thread; onStop saves download state only while it is alive, and onDestroy
     * interrupts it.
     */
    Thread mProgressBarUpdater;
    /**
     * Ids of the enqueued downloads; allDownloadsCompleted compares its length with
     * mDownloadsCompleted, and it is restored from the Arrays.toString form kept in preferences.
     */
    long[] mDownloadIds;
    /**
     * Incremented once per ACTION_DOWNLOAD_FINISHED and never persisted, so a recreated activity
     * counts from zero.
     */
    int mDownloadsCompleted;
    ConnectivityManager mConnectionManager;
    DownloadManager mDownloadManager;
    DownloaderReceiver mDownloaderReceiver;
    BroadcastReceiver mBroadcastReceiver;
    /**
     * Sum of the manifest sizes of every file that failed verification; it is the denominator of
     * the progress percentage.
     */
    long mTotalDownloadSize;
    /**
     * Set in onPause and cleared at the end of onResume, so onResume can tell a return from the
     * background apart from the first resume.
     */
    boolean mPaused = false;
    /**
     * Cached by getManifest after the first successful parse; failed fetches leave it null so that
     * later calls try the server again.
     */
    JSONObject mManifest;
    IAnalyticsManager mAnalytics;
    /**
     * True between onStart and onStop; onAction uses it to choose between verifying and launching,
     * or just finishing.
     */
    public static boolean IsActive;

    private ProgressBar mPB;
    private TextView mStatusText;
    VideoView mVideoView;

    public DownloaderActivity()
    {
        super();
        // Starts with an empty id array so that allDownloadsCompleted and DownloadManager queries
        // work before any download is enqueued.
        mDownloadIds = new long[0];
        mDownloadsCompleted = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "DownloaderActivity onCreate");

        InstantWar.enableImmersiveMode(this);
        View decorView = getWindow().getDecorView();
        // Reapplies immersive mode whenever the system bars change visibility, so they hide again
        // after the user reveals them.
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> InstantWar.enableImmersiveMode(DownloaderActivity.this));

        mConnectionManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mAnalytics = Flavor.getAnalytics(this);

        // Attribution callbacks from the AppsFlyer SDK; they only log what they receive.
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
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet())
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
            }
        };

        AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, getApplicationContext());
        AppsFlyerLib.getInstance().startTracking(this.getApplication());

        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            Log.i(LOG_TAG,
                    "Version: " + version);
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(LOG_TAG,
                    "Version: unknown");
        }

        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // Receives broadcasts whose action is this class's canonical name and hands their extras
        // to onAction.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onAction(intent.getExtras());
            }
        };
        registerReceiver(mBroadcastReceiver, new IntentFilter(DownloaderActivity.class.getCanonicalName()));

        // Registered for DownloadManager completion and notification-click broadcasts; both
        // receivers are unregistered in onDestroy.
        mDownloaderReceiver = new DownloaderReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(mDownloaderReceiver, filter);

        // If downloads from an earlier instance are still running or paused, the stored ids and
        // size are restored and only the progress display is resumed. Otherwise the stale stored
        // state is cleared and a full update check starts.
        if (hasAnyActiveDownloads()) {
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            mDownloadIds = longArrayFromString(prefs.getString("mDownloadIds", "[]"));
            mTotalDownloadSize = prefs.getLong("mTotalDownloadSize", 0);
            initializeDownloadUI();
            runProgressbarThread();

            // Applies any action carried by the launching intent; onAction returns at once on a
            // null bundle.
            onAction(getIntent().getExtras());
        } else {
            // Clean up stored download ids
            SharedPreferences.Editor sp = getPreferences(Context.MODE_PRIVATE).edit();
            sp.remove("mDownloadIds");
            sp.remove("mTotalDownloadSize");
            sp.apply();

            startUpdate();
        }
    }

    void startUpdate()
    {
        // Runs on its own thread because fetching the manifest is network I/O and extraction
        // copies large files, neither of which may run on the UI thread.
        new Thread(() -> {
            // Only the resource root is swept here (null subpath); the "bundle" directory is
            // cleaned later by verifyFiles.
            for (File file : InstantWar.getResourcePath(this, null).listFiles()) {
                if (file.isFile() && (file.getName().endsWith(".pak") || file.getName().endsWith(".obb"))) {
                    file.delete();
                    Log.d(LOG_TAG, "Deleted " + file.getName());
                }
            }

            JSONObject manifest = getManifest();
            // With no manifest, the game can only start from files already in "bundle". An empty
            // or missing directory shows the offline message. Otherwise every bundled .pak is
            // refreshed and the game starts without verification.
            if (manifest == null) {
                File bundlePath = InstantWar.getResourcePath(this, "bundle");
                if (!bundlePath.exists() || bundlePath.listFiles().length == 0) {
                    showMessage(R.string.download_update_server_offline);
                    return;
                }

                Log.e(LOG_TAG, "Patch server is inaccessible.");
                if (extractBundledPakFiles(null)) {
                    startGameActivity();
                }
                return;
            }

            // The game starts here only if every manifest file already matches; otherwise
            // downloads were enqueued and onAction launches the game once they finish.
            if (extractBundledPakFiles(manifest) && verifyFiles(true)) {
                startGameActivity();
            }
        }).start();
    }

    JSONObject getManifest() {
        if (mManifest != null)
            return mManifest;

        String jsonContent = "";

        // Up to three attempts, stopping at the first non-empty response. The one-second sleep
        // follows the second and third attempts (i > 0), so three failures cost about two seconds.
        // An interrupt gives up with null.
        for (int i = 0; i < 3 && jsonContent.isEmpty(); ++i) {
            // Builds "<download_update_url>/bundle-<versionName>/update.json"; for version "1.2"
            // that is ".../bundle-1.2/update.json".
            jsonContent = readUrl(String.format("%s/bundle-%s/%s",
                    getString(R.string.download_update_url),
                    getPackageVersionName(), UpdateManifestFile));

            if (i > 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "Downloading update manifest failed", e);
                    return null;
                }
            }
        }

        try {
            // After three failed reads jsonContent is empty, which fails to parse and returns null
            // without caching.
            mManifest = new JSONObject(jsonContent);
        } catch (JSONException e) {
            return null;
        }

        return mManifest;
    }

    /**
     * Used by startProgressbarThread; for an ArrayList argument Java picks this overload over the
     * static Collection one.
     */
    long[] toLongArray(ArrayList<Long> list) {
        long[] ret = new long[list.size()];
        for (int i = 0; i < list.size(); i++)
            ret[i] = list.get(i);
        return ret;
    }

    /**
     * Re-enables immersive mode whenever the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            InstantWar.enableImmersiveMode(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(LOG_TAG, "DownloaderActivity onDestroy");
        // The interrupt makes the polling thread leave at its sleep through InterruptedException.
        if (mProgressBarUpdater != null)
            mProgressBarUpdater.interrupt();
        unregisterReceiver(mBroadcastReceiver);
        unregisterReceiver(mDownloaderReceiver);
    }

    public void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "DownloaderActivity onStart");
        IsActive = true;
    }

    public void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "DownloaderActivity onStop");
        IsActive = false;

        // State is persisted only while the poller is alive, that is while downloads are being
        // tracked. Arrays.toString writes the "[12, 34]" form that longArrayFromString reads back.
        if (mProgressBarUpdater != null && mProgressBarUpdater.isAlive()) {
            SharedPreferences.Editor sp = getPreferences(Context.MODE_PRIVATE).edit();
            sp.putString("mDownloadIds", Arrays.toString(mDownloadIds));
            sp.putLong("mTotalDownloadSize", mTotalDownloadSize);
            sp.apply();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d(LOG_TAG, "DownloaderActivity onPause");
        mPaused = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d(LOG_TAG, "DownloaderActivity onResume");
        InstantWar.enableImmersiveMode(this);

        // For example, with three ids and mDownloadsCompleted at 3 the game starts; with the
        // counter at 0 or 2 the activity is recreated, which runs onCreate and a fresh update
        // check.
        if (mPaused && !hasAnyActiveDownloads()) {
            // The activity was paused and no download is running anymore.
            if (!allDownloadsCompleted() || mDownloadsCompleted == 0) {
                // Restart the activity so the update check runs again.
                recreate();
            } else {
                // All downloads have completed, so the game can be started.
                startGameActivity();
            }
        }
        // Restarts the looping background video, which stops while the activity is paused.
        if (mVideoView != null) {
            mVideoView.start();
        }
        mPaused = false;
    }

    protected void onAction(Bundle bundle) {
        if (bundle == null)
            return;

        // getInt returns 0 when the key is absent, which matches no case, so such bundles are
        // ignored.
        int eventType = bundle.getInt("action");

        switch (eventType) {
            case ACTION_DOWNLOAD_FINISHED:
                Log.d(LOG_TAG, "onAction DOWNLOAD_FINISHED");

                mDownloadsCompleted++;

                // Acts only once the last running or paused download is gone, since each
                // completion arrives separately.
                if (!hasAnyActiveDownloads()) {
                    if (IsActive) {
                        // Verification reads files and may fetch the manifest, so it runs off the
                        // UI thread. startDownloads is false, so nothing is enqueued again.
                        new Thread(() -> {
                                if (verifyFiles(false))
                                    startGameActivity();
                                else
                                {
                                    // The Toast must be shown from the UI thread, hence
                                    // runOnUiThread inside the worker.
                                    runOnUiThread(() -> Toast.makeText(this, "Files were modified during download. Please restart.", Toast.LENGTH_LONG).show());

                                    Log.e(LOG_TAG, "Files were modified during download. Quitting.");

                                    finish();
                                }
                            })
                            .start();
                    } else {
                        // Not active anymore: quit if some downloads did not complete.
                        if (!allDownloadsCompleted())
                            finish();
                    }
                }
                break;
            case ACTION_DOWNLOAD_CANCELLED:
                Log.d(LOG_TAG, "onAction DOWNLOAD_CANCELLED");
                finish();
                break;
            case ACTION_DOWNLOAD_CLICKED:
                Log.d(LOG_TAG, "onAction DOWNLOAD_CLICKED");

                // With nothing active, verifies with startDownloads true, so missing files are
                // enqueued again and the game launches only if all files already match.
                if (!hasAnyActiveDownloads()) {
                    new Thread(() -> {
                            if (verifyFiles(true))
                                startGameActivity();
                        })
                        .start();
                }

                break;
        }
    }

    boolean hasAnyActiveDownloads() {
        try {
            DownloadManager.Query q = new DownloadManager.Query();
            // Combining the two status flags with OR makes the query match downloads in either
            // state.
            q.setFilterByStatus(DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);

            // Up to ten attempts 60 ms apart, about 600 ms in the worst case, all on the calling
            // thread. If every attempt throws, or an SQLiteException occurs, the result is false.
            for (int retry = 0; retry < 10; ++retry) {
                try (Cursor c = mDownloadManager.query(q)) {
                    return c.getCount() > 0;
                } catch (NullPointerException e) {
                    // The query may throw an NPE; retry shortly
                    //noinspection BusyWait
                    try {
                        Thread.sleep(60);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }

            }
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "Unexpected error", e);
        }

        return false;
    }

    void showMessage(int resourceId)
    {
        showMessage(getString(resourceId));
    }

    void showMessage(final String message)
    {
        // Posts to the UI thread because background threads call this. The first message builds
        // the download layout if it is not there yet.
        runOnUiThread(() -> {
            if (mStatusText == null)
                initializeDownloadUI();
            mStatusText.setText(message);
        });
    }

    /**
     * Reads the whole response in 1024-char chunks. Any IOException, including a failed
     * connection, returns "", which getManifest treats as a failed attempt.
     */
    String readUrl(String url) {
        StringBuilder buf = new StringBuilder();
        final int bufSize = 1024;
        char[] buffer = new char[bufSize];
        InputStreamReader in = null;
        BufferedReader reader = null;
        try {
            URL u = new URL(url);

            in = new InputStreamReader(u.openStream());
            reader = new BufferedReader(in);

            while (true) {
                int count = reader.read(buffer);
                if (count > 0)
                    buf.append(String.valueOf(buffer, 0, count));
                else break;
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, e.toString());
            return "";
        } finally {
            // NullPointerException is caught because reader and in stay null when opening the URL
            // throws.
            try {
                reader.close();
            } catch (IOException | NullPointerException e) {
            }
            try {
                in.close();
            } catch (IOException | NullPointerException e) {
            }
        }
        return buf.toString();
    }

    String getPackageVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, e.toString());
            // An empty version gives URLs of the form ".../bundle-/...".
            return "";
        }
    }

    /**
     * Copies each .pak from the asset root into "bundle" unless the manifest lists it, since
     * listed files are checked and downloaded by verifyFiles. A null manifest makes every bundled
     * .pak a candidate. A copy is skipped when the existing file's 4 bytes at offset 8 equal the
     * asset's.
     */
    boolean extractBundledPakFiles(JSONObject manifest)
    {
        File bundlePath = InstantWar.getResourcePath(this, "bundle");

        try {
            // One 10*1024*1024 = 10,485,760-byte buffer is reused for every copy.
            byte[] buffer = new byte[10*1024*1024];
            String[] pakFiles = getAssets().list("");
            for (String file : pakFiles) {
                if (file.endsWith(".pak")) {
                    boolean found = false;

                    if (manifest != null)
                    {
                        try {
                            JSONArray files = manifest.getJSONArray("files");
                            if (files != null)
                            {
                                for (int i = 0; i < files.length(); ++i) {
                                    JSONObject fileInfo = files.getJSONObject(i);
                                    if (fileInfo != null && file.equals(fileInfo.getString("name"))) {
                                        found = true;
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (!found) {
                        byte[] assetFileHash = new byte[4];
                        byte[] fileHash = new byte[4];

                        InputStream stream = getAssets().open(file);
                        stream.skip(8);
                        stream.read(assetFileHash);
                        // Rewinds the asset stream to its start so that available() reports the
                        // full length and the copy begins at byte 0.
                        stream.reset();

                        File extractedFile = new File(bundlePath, file);
                        // The extracted header is read only when the file exists and its length
                        // equals the asset's available() count; otherwise fileHash keeps its
                        // initial content.
                        if (extractedFile.exists() && extractedFile.length() == stream.available()) {
                            InputStream extractedStream = new FileInputStream(extractedFile);
                            extractedStream.skip(8);
                            extractedStream.read(fileHash);
                            extractedStream.close();
                        }

                        if (!Arrays.equals(assetFileHash, fileHash)) {
                            // The old copy is deleted before being rewritten with the full asset.
                            extractedFile.delete();

                            OutputStream outputStream = new FileOutputStream(extractedFile);

                            int read;
                            try {
                                //noinspection NestedAssignment
                                while ((read = stream.read(buffer)) > 0)
                                    outputStream.write(buffer, 0, read);
                            } finally {
                                outputStream.close();
                            }

                            Log.d(LOG_TAG, "Extracted " + file);
                        }
                        stream.close();
                    }
                }
            }

            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed extracting bundled assets.", e);

            showMessage(R.string.download_unexpected_error);

            return false;
        }
    }

    /**
     * Returns true only when every manifest entry exists in "bundle" with matching size and hash.
     * With startDownloads false it only checks. With true it enqueues each mismatched file, starts
     * the progress thread and returns false.
     */
    boolean verifyFiles(boolean startDownloads) {
        JSONObject manifest = getManifest();
        if (manifest == null)
            return false;

        boolean verified = true;

        String bundlePath = InstantWar.getResourcePath(this, "bundle").getAbsolutePath();

        // Starts with the bundled .pak names and gains every manifest name; any other .pak in
        // "bundle" is deleted below.
        ArrayList<String> allowedFiles = new ArrayList<>();

        try {
            for (String file : getAssets().list("")) {
                if (file.endsWith(".pak"))
                    allowedFiles.add(file);
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed enumerating bundled assets.", e);

            showMessage(R.string.download_unexpected_error);

            return false;
        }

        // Sum of the sizes of failing files; zero at the end means everything verified.
        long totalSize = 0;
        ArrayList<Long> downloadIds = new ArrayList<>();

        try {
            JSONArray files = manifest.getJSONArray("files");
            for (int i = 0; i < files.length(); ++i) {
                JSONObject fileInfo = files.getJSONObject(i);
                String filename = fileInfo.getString("name");
                int size = fileInfo.getInt("size");
                long hash = fileInfo.getLong("hash");

                allowedFiles.add(filename);

                File localFile = new File(bundlePath, filename);

                if (!localFile.exists() || (localFile.length() != size)) {
                    verified = false;
                } else {
                    byte[] localHash = new byte[4];
                    InputStream stream = null;
                    try {
                        stream = new FileInputStream(localFile);
                    } catch (IOException e) {
                        verified = false;
                    }
                    if (stream != null) {
                        try {
                            stream.skip(8);
                            stream.read(localHash);
                            stream.close();

                            // The hash is stored little-endian at offset 8
                            long hashVal = 0;
                            for (int b = localHash.length - 1; b >= 0; --b)
                                hashVal = (hashVal << 8) | (localHash[b] & 0xff);

                            verified = hashVal == hash;
                        } catch (IOException e) {
                            verified = false;
                        }
                    }
                }

                // Every branch above assigns verified, so it describes only the current file.
                if (!verified) {
                    totalSize += size;
                    if (startDownloads) {
                        // Removes the mismatched copy so the download writes a fresh file at the
                        // same path.
                        localFile.delete();

                        showMessage(R.string.download_updating);

                        DownloadManager.Request request = new DownloadManager.Request(
                                Uri.parse(String.format("%s/bundle-%s/%s",
                                        getString(R.string.download_update_url),
                                        getPackageVersionName(), filename)));
                        request.setDestinationUri(new Uri.Builder().scheme("file").path(bundlePath).appendPath(filename).build())
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                                .setTitle(String.format("%s (%s)", getString(R.string.app_name), filename))
                                .setDescription(filename);

                        long downloadId = mDownloadManager.enqueue(request);
                        downloadIds.add(downloadId);

                        // One analytics event per enqueued file, carrying its name.
                        Bundle params = new Bundle();
                        params.putString("file", filename);
                        mAnalytics.logEvent("DLC_download_start", params);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "JSON error", e);

            showMessage(R.string.download_unexpected_error);

            return false;
        }

        // Runs even when every file verified, so stray .pak files are always removed.
        for (File file : (new File(bundlePath)).listFiles()) {
            if (file.getName().endsWith(".pak") && !allowedFiles.contains(file.getName())) {
                file.delete();
                Log.d(LOG_TAG, "Deleted " + file.getName());
            }
        }

        if (totalSize == 0)
            return true;

        // When startDownloads is false and files are missing, nothing is started and false is
        // returned.
        if (startDownloads)
            startProgressbarThread(totalSize, downloadIds);

        return false;
    }

    private void startProgressbarThread(long totalSize, ArrayList<Long> ids) {
        // Waits up to 500 ms for the previous poller to end, then interrupts it, so that two
        // threads don't poll different id sets at once.
        if (mProgressBarUpdater != null && mProgressBarUpdater.isAlive()) {
            try {
                mProgressBarUpdater.join(500);
                if (mProgressBarUpdater.isAlive())
                    mProgressBarUpdater.interrupt();
            } catch (InterruptedException e) {
            }
        }

        mDownloadIds = toLongArray(ids);
        mTotalDownloadSize = totalSize;
        runProgressbarThread();
    }

    /**
     * Every second, sums the bytes downloaded over all ids and sets the bar. It stops when the sum
     * equals mTotalDownloadSize exactly, on interrupt, or on an SQLiteException. While mPB is
     * null, polls are skipped until the layout exists.
     */
    void runProgressbarThread() {
        mProgressBarUpdater = new Thread(() -> {
            while (true) {
                try {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(mDownloadIds);

                    final Cursor c = mDownloadManager.query(q);
                    if (c != null && mPB != null) {
                        try {
                            long numBytesDownloaded = 0;
                            if (c.moveToFirst()) {
                                do {
                                    int index = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                                    numBytesDownloaded += c.getLong(index);
                                } while (c.moveToNext());
                            }

                            // For example, 30 MB downloaded of 120 MB gives 25.0, shown as 25.
                            final double value = ((double) numBytesDownloaded / mTotalDownloadSize * 100);

                            runOnUiThread(() -> {
                                // The animated setProgress overload exists only from API 24.
                                if (Build.VERSION.SDK_INT >= 24)
                                    mPB.setProgress((int) value, true);
                                else
                                    mPB.setProgress((int) value);
                            });

                            NetworkInfo mobileConnection = mConnectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                            NetworkInfo wifiConnection = mConnectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                            // The status text depends on whether a mobile or Wi-Fi connection is
                            // up; downloads wait while neither is connected.
                            if ((mobileConnection != null && mobileConnection.isConnected()) || (wifiConnection != null && wifiConnection.isConnected())) {
                                showMessage(R.string.download_updating);
                            } else {
                                showMessage(R.string.waiting_for_network);
                            }

                            // Exact equality, so the manifest sizes must match the bytes
                            // DownloadManager reports for the thread to end by itself.
                            if (numBytesDownloaded == mTotalDownloadSize)
                                return;
                        } finally {
                            c.close();
                        }
                    } else if (c != null)
                        c.close();

                    Thread.sleep(1000);

                } catch (InterruptedException e) {
                    // Looks like we were terminated
                    return;
                } catch (SQLiteException e) {
                    Log.e(LOG_TAG, "Unexpected error", e);
                    return;
                }
            }
        });

        mProgressBarUpdater.start();
    }

    void startGameActivity() {
        Log.d(LOG_TAG, "startGameActivity");

        Intent intent = new Intent(this, InstantWar.class);
        // CLEAR_TOP with SINGLE_TOP reuses an InstantWar instance already in the task instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        startActivity(intent);
        // Finishing removes the downloader so Back from the game doesn't return to it.
        finish();
    }

    /**
     * Must run on the UI thread; onCreate calls it directly and showMessage posts it there. The
     * completion listener restarts the video, so it loops.
     */
    private void initializeDownloadUI() {
        setContentView(R.layout.obb_downloader);
        mPB = findViewById(R.id.progressBar);
        mPB.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar));
        mStatusText = findViewById(R.id.statusText);
        final View mDashboard = findViewById(R.id.downloaderView);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        mVideoView = findViewById(R.id.videoView);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mVideoView.start();
            }
        });

        Uri file = Uri.parse("android.resource://");
        mVideoView.setVideoURI(file);
        mVideoView.requestFocus();
        mVideoView.start();

        mDashboard.setVisibility(View.VISIBLE);
    }

    /**
     * Parses the Arrays.toString form stored in onStop. A string without surrounding brackets
     * gives an empty array, and a token that is not a number becomes -1 after being logged.
     */
    private static long[] longArrayFromString(String bracketedString) {
        if (!bracketedString.startsWith("[") || !bracketedString.endsWith("]"))
            return new long[0];
        String innerString = bracketedString.substring(1, bracketedString.length() - 1);
        String[] splitStrings = innerString.split(",");
        long[] array = new long[splitStrings.length];
        for(int i = 0; i < splitStrings.length; i++) {
            try {
                array[i] = Long.parseLong(splitStrings[i].trim());
            } catch(NumberFormatException e) {
                Log.e(LOG_TAG, String.format("Invalid number \"%s\" in \"%s\".", splitStrings[i], innerString));
                array[i] = -1L;
            }
        }
        return array;
    }

    boolean allDownloadsCompleted() {
        // True when one finish action has arrived per enqueued id; both values are zero before any
        // download.
        return mDownloadsCompleted == mDownloadIds.length;
    }

    /**
     * Null or empty input gives an empty array; otherwise values are unboxed in iteration order.
     */
    public static long[] toLongArray(Collection<Long> data) {
        if (data == null || data.size() == 0)
            return new long[0];

        long[] ret = new long[data.size()];
        int i = 0;
        for (Long val : data)
            ret[i++] = val;
        return ret;
    }
}
