/*
 * Runs download maintenance jobs for one podcast or one episode on the app executor, off the main
 * thread. A static entry point builds a task with an action and starts it; doInBackground goes
 * through runTask to the matching Impl method, which walks episode rows read from the database.
 * During a bulk delete, each episode is passed through publishProgress, so onProgressUpdate and
 * reportDeleted tell the listener about it on the main thread. An episode that is loaded in the
 * player is stopped before its data or download is removed.
 */
package com.tornedex.lucidpod.cache;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.tornedex.lucidpod.AppConfig;
import com.tornedex.lucidpod.service.BackgroundService;
import com.tornedex.lucidpod.service.Player;
import com.tornedex.lucidpod.service.PlayerService;

import java.io.File;

public class DownloadTask extends AsyncTask<Void, EpisodeItem, Void> {
  private DownloadAction action;
  private DownloadManager downloadManager = null;
  private int podcastId = -1;
  /**
   * Stays -1 except for sync tasks, and only the sync action reads it.
   */
  private int episodeId = -1;
  /**
   * Null for cleanup tasks, so reportDeleted checks it before calling.
   */
  private DownloadListener callback = null;

  private DownloadTask(DownloadManager manager, DownloadAction action, int podcastId) {
    this.downloadManager = manager;
    this.action = action;
    this.podcastId = podcastId;
  }

  private DownloadTask(DownloadManager manager, DownloadAction action, int podcastId, int episodeId) {
    this.downloadManager = manager;
    this.action = action;
    this.podcastId = podcastId;
    this.episodeId = episodeId;
  }

  /**
   * Filter 0 means every episode row of the podcast is removed, not just those in the download
   * tab; the podcast row and its cached image go only after the episode loop.
   */
  private void cleanupPodcastImpl(int podcastId) {
    Log.d("DownloadTask", "cleanupPodacastImpl podcastId=" + podcastId);
    Cursor cursor = EpisodeItem.queryByPodcast(podcastId, 0);
    if (cursor != null) {
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        EpisodeItem episode = new EpisodeItem(cursor);
        stopPlayerIfPlaying(episode);
        // A negative id means no DownloadManager request was recorded for this episode.
        if (episode.getDownloadId() >= 0) {
          downloadManager.remove(episode.getDownloadId());
        }
        episode.removeFromDb();
        DbHub.getInstance().postEpisodeUpdate(episode, ChangeType.REMOVED, UpdateFlag.DEFAULT);
        cursor.moveToNext();
      }
      cursor.close();

      // Reached only when the episode query returned a cursor; a podcast that can't be found
      // leaves nothing more to delete.
      PodcastItem podcast = PodcastItem.findById(podcastId);
      if (podcast != null) {
        UrlCacheItem.deleteCached(podcast.details.imageUrl);
        podcast.removeFromDb();
      }
    }
  }

  private void syncEpisodeDownloadImpl(int podcastId, int episodeId) {
    EpisodeItem episode = EpisodeItem.findEpisode(podcastId, episodeId);
    if (episode != null) {
      checkEpisodeDownload(episode);
    }
  }

  public static void cleanupPodcast(DownloadManager manager, int podcastId) {
    DownloadTask task = new DownloadTask(manager, DownloadAction.ACTION_CLEANUP_PODCAST, podcastId);
    task.executeOnExecutor(AppConfig.getExecutor());
  }

  public static void syncEpisodeDownload(DownloadManager manager, int podcastId, int episodeId, DownloadListener listener) {
    DownloadTask task = new DownloadTask(manager, DownloadAction.ACTION_SYNC_EPISODE_DOWNLOAD, podcastId, episodeId);
    task.setCallback(listener);
    task.executeOnExecutor(AppConfig.getExecutor());
  }

  public static void deleteAllPodcastDownloads(DownloadManager manager, int podcastId, DownloadListener listener) {
    DownloadTask task = new DownloadTask(manager, DownloadAction.ACTION_DELETE_ALL_PODCAST_DOWNLOADS, podcastId);
    task.setCallback(listener);
    task.executeOnExecutor(AppConfig.getExecutor());
  }

  private void setCallback(DownloadListener listener) {
    callback = listener;
  }

  /**
   * Acts only when a file path is recorded but no file exists at that path; an existing file, or
   * no recorded path, leaves the episode untouched.
   */
  private void checkEpisodeDownload(EpisodeItem episode) {
    Log.d("DownloadTask", "checkEpisodeDownload: " + episode.getInfo().title);
    if (episode.hasDownloadFile()) {
      if (!new File(episode.getDownloadFile()).exists()) { // File was deleted outside the app
        BackgroundService.deleteDownload(episode);
      }
    }
  }

  private void deleteAllPodcastDownloadsImpl(int podcastId) {
    Log.d("DownloadTask", "deleteAllPodcastDownloadsImpl podcastId=" + podcastId);
    // Filter 1 limits the walk to the podcast's download-tab episodes, highest id first.
    Cursor cursor = EpisodeItem.queryByPodcast(podcastId, 1);
    if (cursor != null) {
      cursor.moveToFirst();
      while (!cursor.isAfterLast()) {
        EpisodeItem episode = new EpisodeItem(cursor);
        stopPlayerIfPlaying(episode);
        BackgroundService.deleteDownload(episode);
        // Hands the episode to onProgressUpdate, which runs on the main thread and reports the
        // deletion.
        publishProgress(episode);
        cursor.moveToNext();
      }
      cursor.close();
    }
  }

  private void stopPlayerIfPlaying(EpisodeItem episode) {
    // isSameEpisode returns false for a null argument, so nothing is stopped when the player has
    // no current episode.
    if (episode.isSameEpisode(Player.getCurrentEpisode())) {
      PlayerService.stop();
    }
  }

  /**
   * Each task carries one action, so one branch runs; listeners learn results only through
   * progress updates, as the return value is null.
   */
  protected Void runTask(Void... params) {
    Log.d("DownloadTask", "Started: action=" + action + " podcastId=" + podcastId);

    switch (action) {
      case ACTION_CLEANUP_PODCAST:
        cleanupPodcastImpl(podcastId);
        break;

      case ACTION_SYNC_EPISODE_DOWNLOAD:
        syncEpisodeDownloadImpl(podcastId, episodeId);
        break;

      case ACTION_DELETE_ALL_PODCAST_DOWNLOADS:
        deleteAllPodcastDownloadsImpl(podcastId);
        break;
    }

    return null;
  }

  protected void reportDeleted(EpisodeItem... episodes) {
    for (EpisodeItem episode : episodes) {
      Log.d("DownloadTask", "Deleted download: " + episode.getEpisodeId());
      // A report goes out only if the episode has no download file when the update is delivered,
      // and only if a listener was set.
      if (!episode.hasDownloadFile() && callback != null) {
        callback.onStateChanged(episode, DownloadState.DELETED);
      }
    }
  }

  @Override
  protected Void doInBackground(Void... params) {
    return runTask(params);
  }

  @Override
  protected void onProgressUpdate(EpisodeItem... episodes) {
    reportDeleted(episodes);
  }

}
