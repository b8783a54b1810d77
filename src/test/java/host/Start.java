/*
 * Runs the whole start-up once: serves the server folder over HTTP, launches the downloader,
 * completes its downloads, then prints the status text, the bundle files and the activity the
 * downloader started. It asserts nothing itself; only the timeouts in Host.completeDownloads can
 * fail it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.brivoro.InstantWar.DownloaderActivity;
import com.brivoro.InstantWar.InstantWar;
import com.brivoro.InstantWar.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import updateserver.UpdateServer;

/** The start: the app launched in Robolectric against the update-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        HttpServer server = UpdateServer.start(Host.SERVER_FOLDER);
        try {
            DownloaderActivity downloader = Host.launch();
            Host.completeDownloads(downloader);
            TextView status = downloader.findViewById(R.id.statusText);
            // A missing status view prints an empty status.
            System.out.println("Downloader status: " + (status == null ? "" : status.getText()));
            for (File file : InstantWar.getResourcePath(downloader, "bundle").listFiles()) {
                System.out.println("Bundle file: " + file.getName() + " " + file.length() + " bytes");
            }
            Activity reached = Host.started(downloader);
            System.out.println("Activity reached: " + (reached == null ? "none" : reached.getClass().getName()));
        } finally {
            // Stopped with no delay even when a step throws, so the port is freed.
            server.stop(0);
        }
    }
}
