/*
 * Builds on ShadowDownloadManager by overriding enqueue and query; both keep the base shadow's
 * request list and only adjust statuses and what a query returns.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's DownloadManager: Robolectric's, but a download runs once enqueued and a query
 * honours its status filter and its cursor reads every number column with getInt, as on a device.
 */
@Implements(DownloadManager.class)
public class DeviceDownloadManager extends ShadowDownloadManager {
    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        // Marked running so that a status-filtered query finds the request before anything
        // completes it.
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        return id;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        Cursor cursor = super.query(query);
        // The framework Query keeps its filter in this Integer, null when none was set; then every
        // request stays.
        Integer statuses = ReflectionHelpers.getField(query, "mStatusFlags");
        if (statuses != null) {
            List<DownloadManager.Request> requests = ReflectionHelpers.getField(cursor, "requests");
            // Statuses are bit flags: with RUNNING|PAUSED (6) a SUCCESSFUL (8) request is removed,
            // since 8 & 6 is 0.
            requests.removeIf(request -> (shadowOf(request).getStatus() & statuses) == 0);
        }
        return new CursorWrapper(cursor) {
            @Override
            public int getInt(int column) {
                // Values above Integer.MAX_VALUE wrap in the cast.
                return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
            }
        };
    }
}
