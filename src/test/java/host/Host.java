/*
 * Plays Android's and the device's part for tests: launching the app, finishing the downloads it
 * enqueues by fetching their URLs into their destinations, and building the activity the
 * downloader starts. Everything runs on the test thread, with waitFor draining the main looper
 * between polls so posted work and broadcasts run.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brivoro.InstantWar.DownloaderActivity;
import com.brivoro.InstantWar.InstantWar;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/** What Android and the device do around the app under Robolectric. */
public final class Host {
    /**
     * Relative, so it is resolved against the test run's working directory.
     */
    public static final File SERVER_FOLDER = new File("stubs/updateserver");

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 polls 20 ms apart, 10 s in all; a condition already true returns before any
        // sleep.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One last check catches a condition that turned true in the final drain.
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Launches the app as the launcher does. */
    public static DownloaderActivity launch() {
        device.AndroidKeyStore.install();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() runs create through resume, as a launch does.
        return Robolectric.buildActivity(DownloaderActivity.class, launcher).setup().get();
    }

    public static ShadowDownloadManager downloads() {
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Does the device's part of a download: fetches it into its destination and reports it done. */
    public static void completeDownload(long id, int status) throws Exception {
        DownloadManager.Request request = downloads().getRequest(id);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            // Only a successful download is fetched; its URI is opened as a URL, so the server
            // must be listening.
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                // REPLACE_EXISTING lets a file left from an earlier run be overwritten; the copied
                // size becomes the bytes so far.
                long size = Files.copy(in, new File(shadowOf(request).getDestination().getPath()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                shadowOf(request).setBytesSoFar(size);
            }
        }
        shadowOf(request).setStatus(status);
        // Broadcast with the id, as DownloadManager does, so the app's completion receiver can
        // look the request up.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /** Does the device's part of every download that the downloader enqueues, until it finishes. */
    public static void completeDownloads(DownloaderActivity downloader) throws Exception {
        // Also stops waiting when the downloader finishes having enqueued nothing; the loop then
        // does nothing.
        waitFor(() -> downloads().getRequestCount() > 0 || downloader.isFinishing());
        // Ids run from 0 to count-1, as ShadowDownloadManager assigns them; the count is reread
        // each pass, so a request enqueued before the loop ends is completed too.
        for (long id = 0; id < downloads().getRequestCount(); id++) {
            completeDownload(id, DownloadManager.STATUS_SUCCESSFUL);
        }
        waitFor(downloader::isFinishing);
    }

    /** The activity that the given one started, created as Android does; null when none. */
    public static Activity started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Whatever component the intent names, an InstantWar is built from it.
        return intent == null ? null : Robolectric.buildActivity(InstantWar.class, intent).setup().get();
    }
}
