/*
 * Picks which download maintenance job a DownloadTask runs.
 */
package com.tornedex.lucidpod.cache;

enum DownloadAction {
  ACTION_SYNC_EPISODE_DOWNLOAD,
  ACTION_CLEANUP_PODCAST,
  ACTION_DELETE_ALL_PODCAST_DOWNLOADS
}
