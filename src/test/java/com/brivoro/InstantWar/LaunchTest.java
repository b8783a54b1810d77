/*
 * Runs one full launch against the update server folder that Host provides. The downloader fetches
 * the update and starts InstantWar, which must hold the Play managers. The first file listed in
 * update.json must arrive with its listed size, and the listed hash must be stored little-endian
 * in bytes 8 to 11. The server is stopped in finally, so a failed assertion does not leave it
 * running.
 */
package com.brivoro.InstantWar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import host.Host;
import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchDownloadsTheUpdateAndStartsTheGameWithThePlayManagers() throws Exception {
        HttpServer server = UpdateServer.start(Host.SERVER_FOLDER);
        try {
            DownloaderActivity downloader = Host.launch();
            Host.completeDownloads(downloader);

            InstantWar game = (InstantWar) Host.started(downloader);
            assertTrue(game.getIAPManager() instanceof PlayIAPManager);
            assertTrue(game.getAdManager() instanceof PlayAdManager);
            // The push manager has no getter, so it is read through its field.
            assertTrue(ReflectionHelpers.getField(game, "_pushNotificationsManager") instanceof PlayPushNotificationsManager);

            JSONObject listed = new JSONObject(new String(Files.readAllBytes(
                    new File(Host.SERVER_FOLDER, "bundle-1.0/update.json").toPath()))).getJSONArray("files").getJSONObject(0);
            byte[] pak = Files.readAllBytes(new File(InstantWar.getResourcePath(game, "bundle"), listed.getString("name")).toPath());
            assertEquals(listed.getInt("size"), pak.length);
            long hash = listed.getLong("hash");
            // The hash's four low bytes, lowest first, as the pak helper in the downloader tests
            // writes them.
            assertArrayEquals(new byte[] {(byte) hash, (byte) (hash >> 8), (byte) (hash >> 16), (byte) (hash >> 24)},
                    Arrays.copyOfRange(pak, 8, 12));
        } finally {
            server.stop(0);
        }
    }
}
