/*
 * Robolectric tests of DownloaderActivity against a local update server that UpdateServer starts
 * from the app's cache directory. serve writes pak files and an update.json manifest listing each
 * file's name, size and unsigned 32-bit hash. The tests then place good, bad or missing copies in
 * the bundle folder and check which downloads Host.downloads records. Each test checks whether the
 * downloader starts InstantWar, and what it shows or shows as a toast when it does not.
 */
package com.brivoro.InstantWar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerLib;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
    /**
     * The base.pak asset file, read to compare against the copy written into the bundle folder.
     */
    static final File BASE = new File("src/main/assets/base.pak");
    /**
     * Set only by manifest, and stopped after each test, so a test that never serves leaves the
     * server offline.
     */
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Builds the test content "IWPAK001hash" plus the name, then overwrites the four "hash" bytes
     * at offsets 8 to 11 with name.hashCode() in little-endian order. For "a.pak" that gives 12 +
     * 5 = 17 bytes.
     */
    static byte[] pak(String name) {
        byte[] pak = ("IWPAK001hash" + name).getBytes();
        for (int i = 0; i < 4; i++) {
            pak[8 + i] = (byte) (name.hashCode() >> 8 * i);
        }
        return pak;
    }

    /**
     * Files the server hands out live under the cache directory in bundle-1.0, next to
     * update.json.
     */
    static File served(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "bundle-1.0/" + name);
    }

    /**
     * The resource path with a null subfolder; bundle() adds the "bundle" folder below it.
     */
    static File res(String name) {
        return new File(InstantWar.getResourcePath(RuntimeEnvironment.getApplication(), null), name);
    }

    static File bundle(String name) {
        return res("bundle/" + name);
    }

    static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    void serve(String... names) throws Exception {
        String files = "";
        for (String name : names) {
            write(served(name), pak(name));
            // The hash is masked to an unsigned 32-bit value, the same number pak stores in bytes
            // 8 to 11. The size is the pak length, 17 for "a.pak".
            files += String.format(",{\"name\":\"%s\",\"size\":%d,\"hash\":%d}", name, pak(name).length, name.hashCode() & 0xffffffffL);
        }
        // substring(1) drops the comma in front of the first entry, so names must not be empty.
        manifest("{\"files\":[" + files.substring(1) + "]}");
    }

    void manifest(String json) throws Exception {
        write(served("update.json"), json.getBytes());
        // The server root is the parent of bundle-1.0, so URLs carry the "bundle-1.0/" prefix.
        server = UpdateServer.start(served("").getParentFile());
    }

    static String screen(DownloaderActivity d) {
        TextView text = d.findViewById(R.id.statusText);
        // Returns an empty string before the status view exists; otherwise the status text, a
        // space and the progress value.
        return text == null ? "" : text.getText() + " " + d.<ProgressBar>findViewById(R.id.progressBar).getProgress();
    }

    /**
     * Waits until the activity is finishing, then checks that the activity it started is
     * InstantWar.
     */
    static boolean gameStarted(DownloaderActivity d) throws Exception {
        Host.waitFor(d::isFinishing);
        return Host.started(d) instanceof InstantWar;
    }

    static void waitForDownloads(int count) throws Exception {
        Host.waitFor(() -> Host.downloads().getRequestCount() == count);
    }

    @Test
    public void verifiedFilesStartTheGame() throws Exception {
        serve("a.pak");
        write(bundle("a.pak"), pak("a.pak"));
        write(bundle("stray.pak"), pak("stray.pak"));
        write(res("old.pak"), new byte[1]);
        write(res("old.obb"), new byte[1]);
        byte[] base = read(BASE);
        // Flips one byte so the later assertion can tell the existing copy from the asset.
        base[20]++;
        write(bundle("base.pak"), base);
        DownloaderActivity d = Host.launch();
        assertTrue(gameStarted(d));
        assertEquals(0, Host.downloads().getRequestCount());
        assertFalse(res("old.pak").exists() || res("old.obb").exists() || bundle("stray.pak").exists());
        assertArrayEquals(base, read(bundle("base.pak")));
    }

    @Test
    public void badFilesAreDownloaded() throws Exception {
        AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.INFO);
        serve("a.pak", "b.pak", "c.pak");
        // Same length as b.pak (17 bytes) but a different hash.
        write(bundle("b.pak"), pak("x.pak"));
        // The name is one byte longer, so the size differs from the manifest's.
        write(bundle("c.pak"), pak("c.pakx"));
        DownloaderActivity d = Host.launch();
        waitForDownloads(3);
        var request = shadowOf(Host.downloads().getRequest(2));
        // Request index 2 is the third file in the manifest, so the requests follow manifest
        // order.
        assertEquals("http://localhost:8765/bundle-1.0/c.pak " + bundle("c.pak"), request.getUri() + " " + request.getDestination().getPath());
        assertFalse(bundle("b.pak").exists() || bundle("c.pak").exists());
        Host.waitFor(() -> screen(d).startsWith(d.getString(R.string.download_updating))
                && ShadowLog.getLogs().stream().filter(log -> log.msg.endsWith(": DLC_download_start")).count() == 3);
        assertArrayEquals(read(BASE), read(bundle("base.pak")));
        Host.completeDownloads(d);
        assertTrue(gameStarted(d));
    }

    @Test
    public void modifiedDownloadQuits() throws Exception {
        serve("a.pak");
        // The served file no longer matches the manifest's hash, but its size still does.
        write(served("a.pak"), pak("x.pak"));
        DownloaderActivity d = Host.launch();
        Host.completeDownloads(d);
        ShadowLooper.idleMainLooper();
        assertEquals("Files were modified during download. Please restart.", ShadowToast.getTextOfLatestToast());
        assertNull(Host.started(d));
    }

    @Test
    public void clickStartsTheGameAndFailureQuits() throws Exception {
        serve("a.pak");
        DownloaderActivity d = Host.launch();
        waitForDownloads(1);
        write(bundle("a.pak"), pak("a.pak"));
        // The notification click goes through DownloaderReceiver, which finds the successful
        // status and reports finished.
        shadowOf(Host.downloads().getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        d.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        assertTrue(gameStarted(d));

        bundle("a.pak").delete();
        DownloaderActivity failing = Host.launch();
        waitForDownloads(2);
        write(bundle("a.pak"), pak("a.pak"));
        // The file on disk is correct, but a failed status maps to cancelled, so the game must not
        // start.
        Host.completeDownload(1, DownloadManager.STATUS_FAILED);
        assertFalse(gameStarted(failing));
    }

    @Test
    public void noServerShowsOfflineOrStartsTheBundledGame() throws Exception {
        DownloaderActivity offline = Host.launch();
        Host.waitFor(() -> screen(offline).startsWith(offline.getString(R.string.download_update_server_offline)));
        assertNull(Host.started(offline));

        // The server is up but its manifest does not parse, and the already bundled game still
        // starts.
        manifest("not json");
        write(bundle("a.pak"), pak("a.pak"));
        DownloaderActivity d = Host.launch();
        assertTrue(gameStarted(d));
        assertArrayEquals(read(BASE), read(bundle("base.pak")));
    }

    @Test
    public void downloadsOutliveTheDownloader() throws Exception {
        serve("a.pak", "b.pak");
        var first = Robolectric.buildActivity(DownloaderActivity.class).setup();
        waitForDownloads(2);
        // a.pak is complete and b.pak has nothing: 17 of 34 bytes gives the expected 50.
        shadowOf(Host.downloads().getRequest(0)).setBytesSoFar(pak("a.pak").length);
        Host.waitFor(() -> screen(first.get()).endsWith(" 50"));
        first.pause().stop().destroy();

        // A new activity must pick up the downloads still running and show the same 50.
        var second = Robolectric.buildActivity(DownloaderActivity.class).setup();
        Host.waitFor(() -> screen(second.get()).endsWith(" 50"));
        second.pause().stop();
        // The downloads complete while the activity is stopped, and the assertion below shows it
        // does not finish then.
        for (long id = 0; id < 2; id++) {
            Host.completeDownload(id, DownloadManager.STATUS_SUCCESSFUL);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(second.get().isFinishing());
        // Resuming after both downloads finished starts the game.
        second.restart().resume();
        assertTrue(gameStarted(second.get()));
    }
}
