/*
 * Runs episode downloads, podcast subscription and cleanup tasks, and RSS feed syncs in an Android
 * service that clients both start and bind to. Static helpers pack an action string and its extras
 * into an Intent and call startService. onStartCommand passes each Intent to handleAction on the
 * main thread, which hands the work to DownloadTask, PodcastSubscriptionTask, the system
 * DownloadManager or an EpisodeRssFeed. Download and task results come back through the two
 * adapter listeners into dispatchDownloadStatus and dispatchDbTaskResult, which notify the
 * listeners that bound clients registered. Feed results come back through an EpisodeListDispatcher
 * per feed. After each action, the downloadEpisodes map of active download IDs decides whether the
 * 2-second progress poll keeps running, and onDestroy cancels every unfinished download.
 */
package com.tornedex.lucidpod.service;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.SparseArray;

import com.tornedex.lucidpod.AppConfig;
import com.tornedex.lucidpod.cache.DownloadListener;
import com.tornedex.lucidpod.cache.DownloadState;
import com.tornedex.lucidpod.cache.DownloadTask;
import com.tornedex.lucidpod.cache.EpisodeItem;
import com.tornedex.lucidpod.cache.PodcastItem;
import com.tornedex.lucidpod.cache.PodcastSubscriptionTask;
import com.tornedex.lucidpod.cache.SubscriptionCallback;
import com.tornedex.lucidpod.cache.SubscriptionStatus;
import com.tornedex.lucidpod.feed.EpisodeRssFeed;
import com.tornedex.lucidpod.feed.FeedListener;

import java.util.Vector;

public class BackgroundService extends Service {
  /**
   * The same binder instance is returned from onBind to every client that binds.
   */
  private final IBinder binder = new LocalBinder(this);

  // Updated in UI thread.
  private Vector<DownloadListener> downloadListeners = new Vector<>();
  /**
   * Notified in registration order by dispatchDbTaskResult; addDbTaskListener refuses duplicates.
   */
  private Vector<SubscriptionCallback> dbTaskListeners = new Vector<>(); // results of db tasks
  /**
   * When a listener is added while feeds are running, addRssFeedListener first replays those
   * feeds' episodes to it.
   */
  Vector<FeedListener> rssFeedListeners = new Vector<>();

  // Non-UI threads listeners.
  private DownloadListener downloadListener = new DownloadListenerAdapter(this);
  /**
   * These adapters are handed to DownloadTask and PodcastSubscriptionTask in place of the UI
   * listeners. They route each callback back through the service's dispatch methods, so task code
   * never holds the changing listener vectors.
   */
  private SubscriptionCallback dbTaskListener = new DbTaskListenerAdapter(this);

  /**
   * Set in onCreate, which Android runs before onStartCommand delivers any action; every download
   * path and the removal loop in onDestroy use it.
   */
  DownloadManager downloadManager;
  /**
   * A non-empty map means downloads are in flight, which keeps the progress poll running;
   * enqueueDownload adds entries and handleDownloadDeleted removes them.
   */
  LongSparseArray<EpisodeItem> downloadEpisodes = new LongSparseArray<>(); // download ID: episode.
  /**
   * Created in registerDownloadReceiver and nulled on unregister, so a second unregister call does
   * nothing.
   */
  private BroadcastReceiver downloadCompleteReceiver;

  /**
   * Holds at most one feed task per podcast ID, because startRssFeed reuses an existing entry
   * instead of starting a second sync.
   */
  SparseArray<EpisodeRssFeed> rssFeedTasks = new SparseArray<>(); // podcast ID: RSS feed task.
  /**
   * Delay between download progress polls; each call to startPeriodicDownloadUpdate restarts this
   * 2000 ms countdown.
   */
  final int periodicUpdateIntervalMs = 2000;

  /**
   * Both handlers are created lazily by the no-argument Handler constructor from code running in
   * handleAction, so their runnables run on the main looper; null means never started.
   */
  Handler periodicUpdateHandler, rssSyncHandler;
  private Runnable periodicUpdateRunnable, rssSyncRunnable;

  @Override
  public IBinder onBind(Intent intent) {
    Log.d("BackgroundService", ">>> onBind");
    return binder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.d("BackgroundService", ">>> onUnbind");
    return super.onUnbind(intent);
  }

  @Override
  public void onCreate() {
    Log.d("BackgroundService", ">>> onCreate");

    downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    // Registered once per service instance and unregistered in onDestroy.
    registerDownloadReceiver();
  }

  @Override
  public void onDestroy() {
    Log.d("BackgroundService", ">>> onDestroy");

    // The completion receiver and both pending Handler callbacks are removed first, so no
    // broadcast or scheduled run reaches the service while it is torn down.
    unregisterDownloadReceiver();
    stopPeriodicDownloadUpdate();
    if (rssSyncHandler != null) {
      rssSyncHandler.removeCallbacks(rssSyncRunnable);
    }

    // Removes every pending, running or paused download from DownloadManager; completed ones stay.
    // On an empty cursor, moveToFirst leaves it after the last row, so the loop body never runs.
    Cursor cursor = queryDownloadsByStatus();
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      long downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
      downloadManager.remove(downloadId);
      Log.d("BackgroundService", "Remove download ID=" + downloadId);

      cursor.moveToNext();
    }
    cursor.close();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d("BackgroundService", ">>> onStartCommand");

    // A null intent is what the system passes when it recreates a START_STICKY service after
    // killing it. Such a start does no work: the service stops itself and returns START_NOT_STICKY
    // so it is not recreated again.
    if (intent != null && intent.getAction() != null) {
      handleAction(intent);

      return START_STICKY;
    } else {
      Log.d("BackgroundService", "No action - must be service restart.");

      stopSelf();
      return START_NOT_STICKY;
    }
  }


  public void addRssFeedListener(FeedListener listener) {
    Log.d("BackgroundService", "addRssFeedListener: " + listener);

    // Adding is idempotent; the replay below runs only for a newly added listener, so a duplicate
    // call does not deliver the episodes twice.
    if (!rssFeedListeners.contains(listener)) {
      rssFeedListeners.add(listener);

      // Dispatch all episodes to the listener.
      for (int i = 0; i < rssFeedTasks.size(); i++) {
        EpisodeRssFeed rssFeed = rssFeedTasks.valueAt(i);
        // The cast holds because startRssFeed builds every feed it stores with an
        // EpisodeListDispatcher.
        EpisodeListDispatcher dispatcher = (EpisodeListDispatcher) rssFeed.getListener();
        dispatcher.replayEpisodes(listener);
      }

    } else {
      Log.w("BackgroundService", "Attempt to add duplicated RSS feed receiver.");
    }
  }

  public void addDownloadListener(DownloadListener listener) {
    Log.d("BackgroundService", "addDownloadListener: " + listener);

    // Adding only when absent means a client that registers twice is still notified once per state
    // change.
    if (!downloadListeners.contains(listener)) {
      downloadListeners.add(listener);
    } else {
      Log.w("BackgroundService", "Attempt to add duplicated download listener.");
    }
  }

  public void addDbTaskListener(SubscriptionCallback listener) {
    Log.d("BackgroundService", "addDbTaskListener: " + listener);

    if (!dbTaskListeners.contains(listener)) {
      dbTaskListeners.add(listener);
    } else {
      Log.w("BackgroundService", "Attempt to add duplicated db task listener.");
    }
  }


  public void removeRssFeedListener(FeedListener listener) {
    Log.d("BackgroundService", "removeRssFeedListener: " + listener);

    // Vector.remove returns false and changes nothing when the listener was never added.
    rssFeedListeners.remove(listener);
  }

  public void removeDownloadListener(DownloadListener listener) {
    Log.d("BackgroundService", "removeDownloadListener: " + listener);

    downloadListeners.remove(listener);
  }

  public void removeDbTaskListener(SubscriptionCallback listener) {
    Log.d("BackgroundService", "removeDbTaskListener: " + listener);

    dbTaskListeners.remove(listener);
  }


  // Database tasks.

  public static void startPodcastCleanup(int podcastId) {
    // Like the other static helpers, this only queues an Intent; the cleanup runs later in
    // handleAction on the service's main thread, where -1 means no podcast ID was given.
    Log.d("BackgroundService", "startPodcastCleanup: " + podcastId);
    Intent intent = new Intent(AppConfig.context, BackgroundService.class);
    intent.putExtra("arg_podcast_id", podcastId);
    intent.setAction("action_podcast_cleanup");
    AppConfig.context.startService(intent);
  }

  public static void startPodcastSubscriptionCheck(PodcastItem podcast) {
    Log.d("BackgroundService", "checkPodcastSubscription: " + podcast.id);

    Intent intent = new Intent(AppConfig.context, BackgroundService.class);
    Bundle bundle = new Bundle();
    // The podcast travels as a Serializable extra and is read back with getSerializableExtra in
    // handleAction.
    bundle.putSerializable("arg_podcast_obj", podcast);
    intent.setAction("action_podcast_sync_subscription");
    intent.putExtras(bundle);
    AppConfig.context.startService(intent);
  }

  public static void startPodcastDeleteAllDownloads(int podcastId) {
    Log.d("BackgroundService", "startPodcastCleanup: " + podcastId);
    Intent intent = new Intent(AppConfig.context, BackgroundService.class);
    intent.putExtra("arg_podcast_id", podcastId);
    // handleAction passes downloadListener to the task, so any state changes it reports reach the
    // registered download listeners.
    intent.setAction("action_podcast_delete_all_downloads");
    AppConfig.context.startService(intent);
  }

  public static void startEpisodeDownloadCheck(int podcastId, int episodeId) {
    Log.d("BackgroundService", "checkEpisodeDownload: podcastId=" + podcastId + " id=" + episodeId);
    Intent intent = new Intent(AppConfig.context, BackgroundService.class);
    // Both IDs must be non-negative, or handleAction drops the request.
    intent.putExtra("arg_podcast_id", podcastId);
    intent.putExtra("arg_episode_id", episodeId);
    intent.setAction("action_episode_sync_download");
    AppConfig.context.startService(intent);
  }


  // Episode downloads.

  public static void startDownload(EpisodeItem episode) {
    Log.d("BackgroundService", "startDownload: " + episode.getInfo().mediaUrl);

    // Episodes without a media URL are skipped; getInfo() is read before this check, so it must
    // not return null.
    if (episode.getInfo().mediaUrl != null) {
      Intent intent = new Intent(AppConfig.context, BackgroundService.class);
      Bundle bundle = new Bundle();
      bundle.putSerializable("arg_episode_obj", episode);
      intent.setAction("action_download");
      intent.putExtras(bundle);
      AppConfig.context.startService(intent);
    }
  }

  public static void deleteDownload(EpisodeItem episode) {
    Log.d("BackgroundService", "deleteDownload: " + episode.getInfo().mediaUrl);

    // The actual cancel and database update happen in handleDownloadDeleted once the service
    // handles the Intent.
    if (episode.getInfo().mediaUrl != null) {
      Intent intent = new Intent(AppConfig.context, BackgroundService.class);
      Bundle bundle = new Bundle();
      bundle.putSerializable("arg_episode_obj", episode);
      intent.setAction("action_download_delete");
      intent.putExtras(bundle);
      AppConfig.context.startService(intent);
    }
  }


  public static void startRssSyncScheduler() {
    Log.d("BackgroundService", "startRssSyncScheduler");
    // Only the first request per service instance schedules anything, because scheduleRssSync
    // returns early once rssSyncHandler exists.
    Intent intent = new Intent(AppConfig.context, BackgroundService.class);
    intent.setAction("action_rss_sync_scheduler");
    AppConfig.context.startService(intent);
  }

  public static void startPodcastRssSync(int podcastId) {
    Log.d("BackgroundService", "startPodcastRssSync: " + podcastId);
    Intent intent = new Intent(AppConfig.context, BackgroundService.class);
    // handleAction ignores a negative ID or a podcast that findById cannot resolve, and
    // startRssFeed does not restart a feed that is already running.
    intent.putExtra("arg_podcast_id", podcastId);
    intent.setAction("action_podcast_rss_sync");
    AppConfig.context.startService(intent);
  }

  private void handleAction(Intent intent) { // executed in UI thread
    // Each case reads its extras with -1 or null defaults and drops requests that lack their
    // required argument; an unknown action matches no case and only reaches the poll check below.
    switch (intent.getAction()) {
      case "action_episode_sync_download":
        int podcastId = intent.getIntExtra("arg_podcast_id", -1);
        int id = intent.getIntExtra("arg_episode_id", -1);
        if (podcastId >= 0 && id >= 0) {
          DownloadTask.syncEpisodeDownload(downloadManager, podcastId, id, downloadListener);
        }
        break;

      case "action_podcast_cleanup":
        podcastId = intent.getIntExtra("arg_podcast_id", -1);
        if (podcastId != -1) {
          DownloadTask.cleanupPodcast(downloadManager, podcastId);
        }
        break;

      case "action_podcast_sync_subscription":
        PodcastItem podcast = (PodcastItem) intent.getSerializableExtra("arg_podcast_obj");
        if (podcast != null) {
          PodcastSubscriptionTask.syncPodcastSubscription(podcast, dbTaskListener);
        }
        break;

      case "action_podcast_delete_all_downloads":
        podcastId = intent.getIntExtra("arg_podcast_id", -1);
        if (podcastId != -1) {
          DownloadTask.deleteAllPodcastDownloads(downloadManager, podcastId, downloadListener);
        }
        break;

      case "action_download":
        EpisodeItem episode = (EpisodeItem) intent.getSerializableExtra("arg_episode_obj");
        if (episode != null) {
          enqueueDownload(episode);
        }
        break;

      case "action_download_delete":
        episode = (EpisodeItem) intent.getSerializableExtra("arg_episode_obj");
        if (episode != null) {
          handleDownloadDeleted(episode);
        }
        break;

      case "action_podcast_rss_sync":
        podcastId = intent.getIntExtra("arg_podcast_id", -1);
        if (podcastId >= 0) {
          podcast = PodcastItem.findById(podcastId);
          if (podcast != null) {
            startRssFeed(podcast);
          }
        }
        break;

      case "action_rss_sync_scheduler":
        scheduleRssSync();
        break;
    }

    // Check if we should periodically update download progress.
    if (downloadEpisodes.size() > 0) {
      // This check runs after every action. For example, enqueuing one download makes the size 1
      // and starts the 2000 ms poll; deleting it brings the size back to 0 and cancels the pending
      // poll.
      startPeriodicDownloadUpdate();
    } else {
      stopPeriodicDownloadUpdate();
    }
  }


  // Dispatchers: notify observers in the UI thread.

  final void dispatchDbTaskResult(PodcastItem oldPodcast, PodcastItem newPodcast,
                                  SubscriptionStatus status) {
    // Reached through DbTaskListenerAdapter; listeners are called by index in the order they were
    // added.
    assert (AppConfig.isMainThread());

    for (int i = 0; i < dbTaskListeners.size(); i++) {
      SubscriptionCallback listener = dbTaskListeners.get(i);
      listener.onDbTaskFinished(oldPodcast, newPodcast, status);
    }
  }

  void dispatchDownloadStatus(EpisodeItem episode, DownloadState state) {
    // Reached through DownloadListenerAdapter and directly from enqueueDownload and
    // handleDownloadDeleted.
    assert (AppConfig.isMainThread());

    for (int i = 0; i < downloadListeners.size(); i++) {
      DownloadListener listener = downloadListeners.get(i);
      listener.onStateChanged(episode, state);
    }
  }



  private void scheduleRssSync() {
    // Check once per 12 hours.
    int frequencyMs = 43200000;

    // The first sync runs 5000 ms after the first scheduler request, and RssSyncScheduler receives
    // the 43200000 ms period. Later requests do nothing while the handler exists, and onDestroy
    // removes the pending runnable.
    if (rssSyncHandler == null) {
      rssSyncHandler = new Handler();
      rssSyncRunnable = new RssSyncScheduler(this, frequencyMs);
      rssSyncHandler.postDelayed(rssSyncRunnable, 5000L);
    }
  }

  void startRssFeed(PodcastItem podcast) {
    Log.d("BackgroundService", "Start RSS feed for: " + podcast.details.title);

    // Keyed by podcast ID, so a request for a podcast whose feed task is still stored only logs
    // and returns.
    EpisodeRssFeed rssFeed = rssFeedTasks.get(podcast.id);
    if (rssFeed == null) {
      rssFeed = new EpisodeRssFeed(new EpisodeListDispatcher(this), podcast);
      rssFeedTasks.put(podcast.id, rssFeed);
      rssFeed.executeOnExecutor(AppConfig.getExecutor());
    } else {
      Log.d("BackgroundService", "RSS feed is running already for: " + podcast.details.title);
    }
  }


  // Download manager and tasks.

  private void registerDownloadReceiver() {
    // Completion broadcasts from DownloadManager reach this receiver for as long as the service
    // lives.
    downloadCompleteReceiver = new DownloadCompleteReceiver(this);
    registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
  }

  private void unregisterDownloadReceiver() {
    if (downloadCompleteReceiver != null) {
      unregisterReceiver(downloadCompleteReceiver);
      downloadCompleteReceiver = null;
    }
  }

  private void enqueueDownload(EpisodeItem episode) {
    // The system DownloadManager returns the ID that links the transfer, the map entry and the
    // episode's stored record.
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(episode.getInfo().mediaUrl));
    request.setTitle(episode.getInfo().title);
    long downloadId = downloadManager.enqueue(request);

    // Record download info.
    downloadEpisodes.put(downloadId, episode);

    // Save info to DB.
    episode.reloadFromDb();
    // Because the episode is reloaded above, the save writes the stored fields plus the new ID and
    // download-tab flag, not older values carried in the Intent.
    episode.setDownloadId(downloadId);
    episode.setDownloadTab(true);
    episode.saveToDb();

    // STARTED goes out only after the record is saved, so a listener that reads the episode from
    // the database already sees its download ID.
    dispatchDownloadStatus(episode, DownloadState.STARTED);
    Log.d("BackgroundService", "Download started: ID=" + downloadId + " URL:" + episode.getInfo().mediaUrl);
  }

  private void handleDownloadDeleted(EpisodeItem episode) {
    // The episode is judged as stored, so a repeated request for the same download finds it
    // cleared. A negative download ID means no download was recorded; the request is then ignored.
    episode.reloadFromDb();
    if (episode.getDownloadId() >= 0) {
      Log.d("BackgroundService", "Download deleted: ID="+ episode.getDownloadId() +" URL:" + episode.getInfo().mediaUrl);

      // DownloadManager.remove cancels the transfer and deletes any file it downloaded; removing
      // the map entry stops the episode from being polled.
      downloadManager.remove(episode.getDownloadId());
      downloadEpisodes.remove(episode.getDownloadId());


      // We might need to update downloaded count.
      if (episode.hasDownloadFile()) {
        // This check runs before clearDownload, so the count drops by one only for an episode
        // whose file existed in its stored state.
        PodcastItem.incDownloadedCount(episode.getPodcastId(), -1);
      }

      episode.clearDownload();
      episode.saveToDb();

      dispatchDownloadStatus(episode, DownloadState.DELETED);
    }
  }

  private void startPeriodicDownloadUpdate() {
    // Runs after any handled action while downloads are in flight; the handler and poller are
    // built once and reused.
    Log.d("BackgroundService", "startPeriodicDownloadUpdate");

    if (periodicUpdateHandler == null) {
      periodicUpdateHandler = new Handler();
      periodicUpdateRunnable = new DownloadProgressPoller(this);
    }
    periodicUpdateHandler.removeCallbacks(periodicUpdateRunnable); // or we'll have multiple updates
    periodicUpdateHandler.postDelayed(periodicUpdateRunnable, periodicUpdateIntervalMs);
  }

  final void stopPeriodicDownloadUpdate() {
    Log.d("BackgroundService", "stopPeriodicDownloadUpdate");
    // Only the pending poll is removed; the handler is kept for a later restart, and nothing
    // happens before the first start.
    if (periodicUpdateHandler != null) {
      periodicUpdateHandler.removeCallbacks(periodicUpdateRunnable);
    }
  }

  final Cursor queryDownloadsByStatus() {
    // The status constants are separate bit flags, so OR-ing them matches a download in any of the
    // three unfinished states while skipping successful and failed ones.
    DownloadManager.Query query = new DownloadManager.Query();
    query.setFilterByStatus(
      DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED
    );
    return downloadManager.query(query);
  }
}
