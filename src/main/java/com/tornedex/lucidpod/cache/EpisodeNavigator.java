/*
 * Finds the neighbours of an episode in its podcast's download-tab list, which the query returns
 * from highest id to lowest. One lazily created shared instance serves all callers, and each
 * lookup opens and closes its own cursor.
 */
package com.tornedex.lucidpod.cache;

import android.database.Cursor;

public class EpisodeNavigator {
  private static EpisodeNavigator instance = null;

  public static EpisodeNavigator getInstance() {
    if (instance == null) {
      instance = new EpisodeNavigator();
    }
    return instance;
  }

  // Returns the episode that follows the current one in the download list, or null
  public EpisodeItem findPreviousEpisode(EpisodeItem currEpisode) {
    EpisodeItem episode = null;
    boolean foundCurr = false;

    if (currEpisode.isInDatabase()) {
      Cursor cursor = EpisodeItem.queryByPodcast(currEpisode.getPodcastId(), 1);
      if (cursor != null) {
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
          episode = new EpisodeItem(cursor);
          if (foundCurr)
            break;
          if (episode.isSameEpisode(currEpisode))
            foundCurr = true;
        }
        // The loop runs past the last row both when the current episode was last and when it was
        // never found, so both cases give null.
        if (cursor.isAfterLast())
          episode = null;
        cursor.close();
      }
    }
    return episode;
  }

  /**
   * Returns the row just before the current one in cursor order, the next higher id; null if the
   * current episode comes first, and the last row if it is not in the list.
   */
  public EpisodeItem findNextEpisode(EpisodeItem currEpisode) {
    EpisodeItem episode = null;

    if (currEpisode.isInDatabase()) {
      Cursor cursor = EpisodeItem.queryByPodcast(currEpisode.getPodcastId(), 1);
      if (cursor != null) {
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
          EpisodeItem next = new EpisodeItem(cursor);
          if (next.isSameEpisode(currEpisode)) {
            break;
          }
          episode = next;
        }
        cursor.close();
      }
    }
    return episode;
  }

}
