/*
 * Plays podcast episodes behind a MediaSessionCompat and shows one media-style notification under
 * a fixed ID. Static methods turn UI and audio-focus events into Intents carrying action strings.
 * onStartCommand first handles an action_play that brings a new episode by starting it on Player
 * and creating the session; handleAction then forwards each command to the session's transport
 * controls, whose MediaSessionCallback acts on it. The static userPaused and
 * resumeAfterTransientPause flags let a focus loss pause playback and a later focus gain resume
 * it, unless the user paused. Commands are dropped until a play has set up the session and the
 * current episode and podcast.
 */
package com.tornedex.lucidpod.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.tornedex.lucidpod.AppConfig;
import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.cache.EpisodeItem;
import com.tornedex.lucidpod.cache.EpisodeNavigator;
import com.tornedex.lucidpod.cache.PodcastItem;
import com.tornedex.lucidpod.ui.EpisodeListActivity;
import com.tornedex.lucidpod.ui.Icons;
import com.tornedex.lucidpod.ui.MainActivity;

import java.util.Date;
import java.util.Vector;

/*
  Manages player and notifications.
 */
public class PlayerService extends Service {
  /**
   * Used both as the notification ID and as the request code of the service PendingIntents, so
   * each showNotification replaces the same notification.
   */
  private final int notificationId = 1;
  private final String logTag = "PlayerService";

  private PlayerBinder binder = new PlayerBinder(this);
  private MediaSessionCompat mediaSession;

  /**
   * Static, so the list is not tied to one service instance; addListener and removeListener edit
   * it through the bound service.
   */
  static Vector<PlayerListener> listeners = new Vector<>();
  /**
   * Attached to Player in onCreate and detached in cleanup.
   */
  private PlayerServiceListener playerListener = new PlayerServiceListener(this);
  /**
   * Stays null until initMediaSessions succeeds, and handleAction drops every command while it is
   * null.
   */
  private MediaControllerCompat mediaController;

  /**
   * Set when a static sender queues its Intent, not when the service handles it: pause() sets it,
   * and every other control clears it.
   */
  private static boolean userPaused = false; // explicit user action
  /**
   * Set by pauseForFocusLoss only when the user had not paused, and consumed once by
   * resumeAfterFocusGain.
   */
  private static boolean resumeAfterTransientPause = false;

  /**
   * The episode and podcast now playing; they are replaced by an action_play that carries both
   * objects, or by playNextEpisode.
   */
  EpisodeItem episode;
  PodcastItem podcast;


  // Simply forwards the call to the service.

  public static void play() {
    Intent intent = new Intent(AppConfig.context, PlayerService.class);
    intent.setAction("action_play");
    AppConfig.context.startService(intent);
    userPaused = false;
  }

  public static void pause() {
    Intent intent = new Intent(AppConfig.context, PlayerService.class);
    intent.setAction("action_pause");
    AppConfig.context.startService(intent);
    userPaused = true;
  }

  public static void seekTo(int position) {
    Intent intent = new Intent(AppConfig.context, PlayerService.class);
    intent.setAction("action_seek_to");
    // Read back with 0 as the default and passed unchanged to the transport controls' seekTo,
    // which takes milliseconds.
    intent.putExtra("position", position);
    AppConfig.context.startService(intent);
    userPaused = false;
  }

  public static void rewind() {
    Intent intent = new Intent(AppConfig.context, PlayerService.class);
    intent.setAction("action_rewind");
    AppConfig.context.startService(intent);
    userPaused = false;
  }

  public static void fastForward() {
    Intent intent = new Intent(AppConfig.context, PlayerService.class);
    // The action string "action_foward" must match its case in handleAction and the Forward
    // notification action.
    intent.setAction("action_foward");
    AppConfig.context.startService(intent);
    userPaused = false;
  }

  public static void skipToNext() {
    Intent intent = new Intent(AppConfig.context, PlayerService.class);
    intent.setAction("action_next");
    AppConfig.context.startService(intent);
    userPaused = false;
  }

  public static void skipToPrevious() {
    Intent intent = new Intent(AppConfig.context, PlayerService.class);
    intent.setAction("action_previous");
    AppConfig.context.startService(intent);
    userPaused = false;
  }

  public static void stop() {
    Intent intent = new Intent(AppConfig.context, PlayerService.class);
    intent.setAction("action_stop");
    AppConfig.context.startService(intent);
    userPaused = false;
  }

  private void handleAction(Intent intent) { // UI thread
    // A command that arrives without an action or before a media session exists is logged and
    // dropped.
    if (intent != null && intent.getAction() != null && mediaController != null) {
      Log.d(logTag, "handleAction: " + intent.getAction());
      switch (intent.getAction()) {
        case "action_play":

          mediaController.getTransportControls().play();
          break;

        case "action_pause":

          mediaController.getTransportControls().pause();
          break;

        case "action_foward":

          mediaController.getTransportControls().fastForward();
          break;

        case "action_rewind":

          mediaController.getTransportControls().rewind();
          break;

        case "action_previous":

          mediaController.getTransportControls().skipToPrevious();
          break;

        case "action_next":

          mediaController.getTransportControls().skipToNext();
          break;

        case "action_stop":

          mediaController.getTransportControls().stop();
          break;

        case "action_seek_to":
          int position = intent.getIntExtra("position", 0);
          mediaController.getTransportControls().seekTo(position);
          break;

        case "podcast_cleanup":
          int podcastId = intent.getIntExtra("podcast_id", -1);
          // Playback stops only when the current episode belongs to the podcast being cleaned up;
          // -1 marks a missing ID.
          if (
            this.episode != null &&
            podcastId >= 0 && this.episode.getPodcastId() == podcastId) {
            mediaController.getTransportControls().stop();
          }
          break;
      }
    } else {
      Log.d(logTag, "handleAction() - cancelled");
    }
  }


  public static void startPlayback(EpisodeItem episode, PodcastItem podcast) {
    // The play time is stamped only on an episode that is already stored. The episode and podcast
    // then go out as extras, which onStartCommand uses to choose between toggling and starting
    // playback.
    if (episode.isInDatabase()) {
      episode.setLastPlayed(new Date());
      episode.saveToDb();
    }

    Intent intent = new Intent(AppConfig.context, PlayerService.class);
    intent.setAction("action_play");
    Bundle bundle = new Bundle();
    bundle.putSerializable("episode_obj", episode);
    bundle.putSerializable("podcast_obj", podcast);
    intent.putExtras(bundle);
    AppConfig.context.startService(intent);
    userPaused = false;
  }

  public static void requestPodcastCleanup(int podcastId) {
    // Handled in the podcast_cleanup case, which stops playback only if the current episode is
    // from this podcast.
    Intent intent = new Intent(AppConfig.context, PlayerService.class);
    intent.setAction("podcast_cleanup");
    intent.putExtra("podcast_id", podcastId);
    AppConfig.context.startService(intent);
  }


  // Pauses and remembers to resume unless the user paused explicitly.
  public static void pauseForFocusLoss() {
    Intent intent = new Intent(AppConfig.context, PlayerService.class);
    intent.setAction("action_pause");
    AppConfig.context.startService(intent);

    // Example: the user pauses, so userPaused is true; a focus loss then leaves the resume flag
    // false, and the later focus gain does not restart playback.
    if (!userPaused) {
      resumeAfterTransientPause = true;
    }
  }

  public static void resumeAfterFocusGain() {
    // Resumes at most once per focus loss, because the flag is cleared before the Intent is sent.
    if (PlayerService.resumeAfterTransientPause) {
      PlayerService.resumeAfterTransientPause = false;

      Intent intent = new Intent(AppConfig.context, PlayerService.class);
      intent.setAction("action_play");
      AppConfig.context.startService(intent);
    }
  }


  final NotificationCompat.Action createNotificationAction(int iconId, String title, String eventAction) {
    Intent playIntent = new Intent(getApplicationContext(), PlayerService.class);
    playIntent.setAction(eventAction);
    // All buttons share the request code notificationId. Android tells their PendingIntents apart
    // by the Intent action, so each button keeps its own command, and flag 0 reuses an existing
    // matching PendingIntent.
    PendingIntent playPendingIntent = PendingIntent.getService(getApplicationContext(), notificationId, playIntent, 0);

    return new NotificationCompat.Action.Builder(iconId, title, playPendingIntent)
      .build();
  }

  void showNotification(NotificationCompat.Action mainAction) { // UI thread
    // Tapping the notification opens the podcast's episode list when the podcast is stored, and
    // the main screen otherwise.
    Intent intent = podcast.isInDb()
      ? EpisodeListActivity.getLaunchIntent(getApplicationContext(), podcast)
      : MainActivity.createIntent(getApplicationContext());
    Intent deleteIntent = new Intent(getApplicationContext(), PlayerService.class);
    deleteIntent.setAction("action_stop");

    String title = episode != null ? episode.getInfo().title : "Unknown episode";
    String author = podcast != null ? podcast.details.title : "Unknown author";

    NotificationCompat.MediaStyle mediaStyle = new NotificationCompat.MediaStyle();

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
    builder
      .setSmallIcon(Icons.resolveThemeResource(R.attr.ic_play))
      .setLargeIcon(Icons.decodeBitmap(Icons.resolveThemeResource(R.attr.ic_play)))
      .setContentTitle(title)
      .setContentText(author)
      .setShowWhen(false)
      .setContentIntent(
        PendingIntent.getActivity(
          getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
      // Stop playback when the notification is dismissed.
      .setDeleteIntent(
        PendingIntent.getService(
          getApplicationContext(), notificationId, deleteIntent, PendingIntent.FLAG_ONE_SHOT))
      .setColor(Icons.getColor(R.color.primary))
      .setStyle(mediaStyle);

    builder.addAction(createNotificationAction(
      Icons.resolveThemeResource(R.attr.ic_skip_prev), "Previous", "action_previous"));
    builder.addAction(createNotificationAction(
      Icons.resolveThemeResource(R.attr.ic_replay_10), "Rewind", "action_rewind"));
    // Main action.
    builder.addAction(mainAction);
    builder.addAction(createNotificationAction(
      Icons.resolveThemeResource(R.attr.ic_forward_30), "Forward", "action_foward"));
    builder.addAction(createNotificationAction(
      Icons.resolveThemeResource(R.attr.ic_skip_next), "Next", "action_next"));
    // The indices follow the order of the addAction calls (0 Previous, 1 Rewind, 2 main action, 3
    // Forward, 4 Next), so the compact view shows Rewind, the main action and Forward.
    mediaStyle.setShowActionsInCompactView(1, 2, 3);
    mediaStyle.setShowCancelButton(true);

    Notification notification = builder.build();
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
    notificationManager.notify(notificationId, notification);
  }

  final void cancelNotification() {
    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
    // Uses the same notificationId that showNotification posts under.
    notificationManager.cancel(notificationId);
  }

  private void initMediaSessions(EpisodeItem episode) { // UI thread
    Log.d(logTag, "initMediaSessions");
    // Player starts the episode on every call, but the session and controller are built only once.
    // If the controller cannot be created, the session is released and left null, so the next call
    // tries again.
    Player.play(episode);

    if (mediaSession == null) {
      mediaSession = new MediaSessionCompat(getApplicationContext(), "MediaSession");

      try {
        mediaController = new MediaControllerCompat(getApplicationContext(), mediaSession.getSessionToken());
        mediaSession.setCallback(new MediaSessionCallback(this));
      } catch (RemoteException e) {
        Log.d(logTag, e.toString());

        mediaSession.release();
        mediaSession = null;
      }
    }
  }

  final boolean playNextEpisode() { // UI thread
    // Moves to the episode EpisodeNavigator gives after the current one. Returns false when there
    // is none or its podcast cannot be found; otherwise it plays the episode and shows the
    // notification with Pause as the main action.
    EpisodeItem nextEpisode = EpisodeNavigator.getInstance().findNextEpisode(episode);
    if (nextEpisode != null) {
      episode = nextEpisode;
      podcast = PodcastItem.findById(episode.getPodcastId());

      if (podcast != null) {
        Player.play(episode);
        NotificationCompat.Action pauseAction = createNotificationAction(
          Icons.resolveThemeResource(R.attr.ic_pause_big), "Pause", "action_pause");
        showNotification(pauseAction);
        return true;
      }
    }
    return false;
  }


  private void cleanup() { // UI thread
    // Called from onDestroy: it releases the session, detaches the Player listener added in
    // onCreate, stops playback and removes the notification.
    Log.d(logTag, "cleanup!");

    if (mediaSession != null) {
      mediaSession.release();
      mediaSession = null;
    }

    Player.removeListener(playerListener);
    Player.stop();
    cancelNotification();
  }


  public void addListener(PlayerListener listener) {
    Log.d(logTag, "addListener: " + listener);

    // Duplicates are refused, so a listener is never notified twice for one event.
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    } else {
      Log.w(logTag, "Attempt to add duplicated listener.");
    }
  }

  public void removeListener(PlayerListener listener) {
    Log.d(logTag, "removeListener: " + listener);

    listeners.remove(listener);
  }


  public PlaybackState getPlaybackState() {
    // The state comes from Player, not from the media session.
    return Player.getState();
  }

  public EpisodeItem getCurrentEpisode() {
    return episode;
  }


  // ----------------------------- Service Lifecycle ----------------------------

  @Override
  public IBinder onBind(Intent intent) {
    Log.d(logTag, ">>> onBind");
    return binder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.d(logTag, ">>> onUnbind");
    return super.onUnbind(intent);
  }

  @Override
  public void onCreate() {
    Log.d(logTag, ">>> onCreate");
    // Paired with the removal in cleanup, so the service gets Player events for as long as it
    // exists.
    Player.addListener(playerListener);
  }

  @Override
  public void onDestroy() {
    Log.d(logTag, ">>> onDestroy");
    cleanup();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d(logTag, ">>> onStartCommand");

    if (intent != null && intent.getAction() != null) {
      // Only a play request that carries extras can change the current episode, and it is compared
      // with the previous episode before anything else runs.
      if (intent.getAction().equals("action_play") && intent.getExtras() != null) {
        EpisodeItem prevEpisode = episode;
        episode = (EpisodeItem) intent.getSerializableExtra("episode_obj");
        podcast = (PodcastItem) intent.getSerializableExtra("podcast_obj");

        // Playing the stored episode that is already current works as a toggle: unless Player is
        // paused, the action is rewritten to a pause; if paused, it stays a play and resumes.
        if (episode.isInDatabase() && episode.isSameEpisode(prevEpisode)) {
          PlaybackState state = Player.getState();
          if (state != PlaybackState.PAUSED) {
            intent.setAction("action_pause");
          }
        } else {
          if (podcast != null || episode != null) {
            initMediaSessions(episode);
          } else {
            Log.e(logTag, "Can't find this media.");
          }
        }
      }

      // With no current episode and podcast nothing is forwarded, so controls sent before the
      // first playback are ignored.
      if (podcast != null && episode != null) {
        handleAction(intent);
      }

      return START_STICKY;
    } else {
      // An actionless start comes from the system recreating the sticky service after killing it;
      // the service stops and returns START_NOT_STICKY so it is not recreated again.
      Log.d(logTag, "Started with no command - stop the service!");

      stopSelf();
      return START_NOT_STICKY;
    }
  }

}
