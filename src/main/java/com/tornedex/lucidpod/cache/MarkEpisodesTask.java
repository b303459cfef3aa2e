/*
 * Applies bulk played or unplayed marks to a podcast's episodes on the app executor. A static
 * entry point builds the task with an action and a query filter; doInBackground walks the filtered
 * rows and calls EpisodeItem.markAsPlayed or markAsUnplayed on each, which save the row and post
 * an update. A marked episode that is loaded in the player is rewound and stopped.
 */
package com.tornedex.lucidpod.cache;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.tornedex.lucidpod.AppConfig;
import com.tornedex.lucidpod.service.Player;
import com.tornedex.lucidpod.service.PlayerService;

public class MarkEpisodesTask extends AsyncTask<Void, Void, Void> {
  private MarkAction action;
  private EpisodeItem episode = null;
  private int podcastId = -1;
  /**
   * Passed unchanged to EpisodeItem.queryByPodcast, so it selects both the rows and the walk
   * order.
   */
  private int filter = 0;

  private MarkEpisodesTask(MarkAction action, int podcastId, int filter) {
    this.action = action;
    this.podcastId = podcastId;
    this.filter = filter;
  }

  /**
   * Used for the previous-episodes action; podcastId stays -1 because the episode carries its own
   * podcast id.
   */
  private MarkEpisodesTask(MarkAction action, EpisodeItem episode, int filter) {
    this.action = action;
    this.episode = episode;
    this.filter = filter;
  }

  private void markAllEpisodesNotPlayedImpl(int podcastId) {
    Log.d("PodcastDbTask","markAllEpisodesNotPlayedImpl: podId=" + podcastId);
    Cursor cursor = EpisodeItem.queryByPodcast(podcastId, filter);
    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
      EpisodeItem epItem = new EpisodeItem(cursor);
      EpisodeItem.markAsUnplayed(epItem);
      stopPlayerIfPlaying(epItem);
    }
    cursor.close();
  }

  public static void markAllEpisodesNotPlayed(int podcastId, int filter) {
    assert podcastId >= 0;

    MarkEpisodesTask task = new MarkEpisodesTask(MarkAction.MARK_ALL_EPISODES_NOT_PLAYED, podcastId, filter);
    task.executeOnExecutor(AppConfig.getExecutor());
  }

  private void markPreviousEpisodesPlayedImpl(EpisodeItem episode) {
    Log.d("PodcastDbTask","markPreviousEpisodesPlayedImpl: " + episode.getInfo().title);

    if(episode.isInDatabase()) {
      boolean found = false;
      // Rows come in query order; found latches once the given episode is seen, so it and every
      // row after it are marked.
      Cursor cursor = EpisodeItem.queryByPodcast(episode.getPodcastId(), filter);
      for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
        EpisodeItem epItem = new EpisodeItem(cursor);
        found = found || episode.isSameEpisode(epItem);
        if (found) {
          EpisodeItem.markAsPlayed(epItem); // epItem.setPlayPosition(0) inside
          stopPlayerIfPlaying(epItem);
        }
      }
      cursor.close();
    }
  }

  public static void markPreviousEpisodesPlayed(EpisodeItem episode, int filter) {
    assert episode != null;

    MarkEpisodesTask task = new MarkEpisodesTask(MarkAction.MARK_PREV_EPISODES_PLAYED, episode, filter);
    task.executeOnExecutor(AppConfig.getExecutor());
  }

  private void stopPlayerIfPlaying(EpisodeItem episode) {
    if (episode.isSameEpisode(Player.getCurrentEpisode())) {
      // Seeks to the start before stopping, to match the zero play position just saved.
      PlayerService.seekTo(0);
      PlayerService.stop();
    }
  }

  @Override
  protected Void doInBackground(Void... params) {
    switch (action) {
      case MARK_ALL_EPISODES_NOT_PLAYED:
        markAllEpisodesNotPlayedImpl(podcastId);
        break;

      case MARK_PREV_EPISODES_PLAYED:
        markPreviousEpisodesPlayedImpl(episode);
        break;
    }

    return null;
  }
}
