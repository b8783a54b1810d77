/*
 * Maps each DownloadManager broadcast to one of DownloaderActivity's action codes and sends it
 * back as a broadcast. A notification click maps straight to the click code. Any other broadcast
 * has its download looked up by id, and its status decides between finished and cancelled.
 */
package com.brivoro.InstantWar;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

/**
 * Turns the DownloadManager's broadcasts into DownloaderActivity's actions: a download that
 * finished successfully, one that failed or was removed, and a click on its notification.
 */
public class DownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int action;
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
            action = DownloaderActivity.ACTION_DOWNLOAD_CLICKED;
        } else {
            // Cancelled is the default, so any result other than a found row with a successful
            // status ends up here: a failed download, a removed one, or a null or empty cursor.
            action = DownloaderActivity.ACTION_DOWNLOAD_CANCELLED;
            // The -1 default only applies when the broadcast carries no download id; it is then
            // used as the query filter.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // try-with-resources closes the cursor on every path, including when no row is found.
            try (Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(id))) {
                if (c != null && c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
                        == DownloadManager.STATUS_SUCCESSFUL) {
                    action = DownloaderActivity.ACTION_DOWNLOAD_FINISHED;
                }
            }
        }
        // The intent's action string is DownloaderActivity's canonical class name, and the code
        // goes in the "action" extra.
        context.sendBroadcast(new Intent(DownloaderActivity.class.getCanonicalName()).putExtra("action", action));
    }
}
