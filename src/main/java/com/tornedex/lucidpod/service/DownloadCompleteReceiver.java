package com.tornedex.lucidpod.service;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.tornedex.lucidpod.cache.DownloadState;
import com.tornedex.lucidpod.cache.EpisodeItem;
import com.tornedex.lucidpod.cache.PodcastItem;

/**
 * Completes downloads tracked in service.downloadEpisodes when the download manager broadcasts
 * that one has ended. The status column decides the outcome.
 */
class DownloadCompleteReceiver extends BroadcastReceiver {
    private static final String TAG = "BackgroundService";

    final BackgroundService service;

    DownloadCompleteReceiver(BackgroundService service) {
        super();
        this.service = service;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

            Log.d(TAG, "Download finished: ID=" + id);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            Cursor cursor = service.downloadManager.query(query);

            if (cursor.moveToFirst()) {
                EpisodeItem item = service.downloadEpisodes.get(id);

                if (item != null) {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);
                    // Starts as FAILED, so any status other than STATUS_SUCCESSFUL clears the
                    // download for this episode.
                    DownloadState newState = DownloadState.FAILED;

                    // Reload first so the save below keeps changes made since the item was loaded.
                    item.reloadFromDb();

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        String localFilename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

                        item.setDownloadFile(localFilename);
                        item.setDownloadedSize(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
                        newState = DownloadState.COMPLETED;

                        // Increment downloaded count in PodcastItem
                        PodcastItem.incDownloadedCount(item.getPodcastId(), 1);
                    } else {
                        item.clearDownload();
                        Log.d(TAG, "Download failed or cancelled.");
                    }

                    item.saveToDb();
                    // The id is removed before dispatching, so listeners already see the map
                    // without this download.
                    service.downloadEpisodes.delete(id);

                    service.dispatchDownloadStatus(item, newState);
                } else {
                    Log.d(TAG, "NULL EpisodeItem!");
                }
            }

            cursor.close();

            // Check if it is the last download
            if (service.downloadEpisodes.size() == 0) {
                // This check also runs when the id had no row or no tracked item. Polling stops
                // once nothing is tracked.
                service.stopPeriodicDownloadUpdate();
            }
        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            // Nothing to do here...
        }
    }
}
