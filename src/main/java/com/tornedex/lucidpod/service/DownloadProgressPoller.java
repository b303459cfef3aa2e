package com.tornedex.lucidpod.service;

import android.app.DownloadManager;
import android.database.Cursor;

import com.tornedex.lucidpod.cache.DownloadState;
import com.tornedex.lucidpod.cache.EpisodeItem;

/**
 * Polls the download manager every 2 seconds while the query returns rows. Each pass copies byte
 * counts into the tracked episode and notifies listeners.
 */
class DownloadProgressPoller implements Runnable {
    final BackgroundService service;

    DownloadProgressPoller(BackgroundService service) {
        this.service = service;
    }

    @Override
    public void run() {
        int count = 0;
        Cursor cursor = service.queryDownloadsByStatus();
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            count++;

            long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            long totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            long downloadedBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            String localFilename = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

            // Rows with an unknown total or no bytes yet are skipped, so no zero or negative size
            // is stored.
            if ((totalBytes > 0) && (downloadedBytes > 0)) {
                EpisodeItem item = service.downloadEpisodes.get(id);

                if (item != null) {
                    // Reload before writing so fields changed since this item was loaded are not
                    // overwritten with stale values.
                    item.reloadFromDb();
                    item.getInfo().size = totalBytes;
                    item.setDownloadedSize(downloadedBytes);
                    item.saveToDb();

                    service.dispatchDownloadStatus(item, DownloadState.PROGRESS_UPDATE);
                }
            }

            cursor.moveToNext();
        }

        cursor.close();

        // An empty query ends polling. The tracked map is cleared and the poller stops instead of
        // re-posting itself.
        if (count > 0) {
            service.periodicUpdateHandler.postDelayed(this, service.periodicUpdateIntervalMs);
        } else {
            service.downloadEpisodes.clear();
            service.stopPeriodicDownloadUpdate();
        }
    }
}
