/*
 * Models one podcast episode as a row of the episodes table, keyed by the pair of podcast id and
 * episode id, with metadata in an EpisodeDetails and download and playback state in fields. Static
 * helpers build filtered cursors; instances are filled from a cursor row and written back by
 * insert or update. The inDatabase flag records whether the row is believed to exist and decides
 * between update and insert. markAsPlayed and markAsUnplayed reload the row, adjust the podcast's
 * unfinished count only on a real change, save, and then post an update through DbHub.
 */
package com.tornedex.lucidpod.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tornedex.lucidpod.MediaUtils;

import java.io.Serializable;
import java.util.Date;

public class EpisodeItem implements Serializable {
  /**
   * Both ids stay -1 until set; writeToDb refuses to write while either is negative.
   */
  private int podcastId = -1;
  private int episodeId = -1;
  private EpisodeDetails info = new EpisodeDetails(this);

  private String downloadFile = null;            // if === null && downloadTab == true => download pending
  /**
   * -1 means no DownloadManager request is linked; clearDownload restores this value.
   */
  private long downloadId = -1;
  private long downloadedSize = 0;
  private boolean downloadTab = false;
  private int duration = 0;
  private int playPosition = 0;
  private boolean playFinished = false;
  private Date lastPlayed = new Date();
  /**
   * Becomes true only after a successful write, or after a cursor read in which both ids are
   * non-negative; removeFromDb deletes only while it is set.
   */
  private boolean inDatabase = false;

  /**
   * Builds an unsaved episode with default details; inDatabase stays false, so the first saveToDb
   * inserts a row.
   */
  public EpisodeItem(int podId, int itemId) {
    this.podcastId = podId;
    this.episodeId = itemId;
  }

  public EpisodeItem(Cursor cursor) {
    readFromCursor(cursor);
  }

  /**
   * Uses the read database; a null result means the database wasn't available.
   */
  public static Cursor queryByPodcast(int podcastId, int filter) {
    return query(DbHelper.readDatabase(), podcastId, filter);
  }

  /**
   * Podcast id -1 drops the podcast restriction, so this returns every episode row, highest id
   * first.
   */
  public static Cursor queryAll(SQLiteDatabase db) {
    return query(db, -1, 0);
  }

  // filter bit 1: only episodes in the download tab; bit 2: started but unfinished episodes, latest played first
  public static Cursor query(SQLiteDatabase db, int podcastId, int filter) {
    Cursor cursor = null;
    if (db == null) {
      Log.e("EpisodeItem", "DB isn't initialized.");
    } else {
      // Highest id comes first by default; bit 2 replaces this with most recently played first.
      String sortOrder = "id DESC";
      String selection = podcastId >= 0 ?
          "podcast_id=" + podcastId :
          null;
      // Example: podcastId 5 with filter 3 gives podcast_id=5 AND download_tab=1 AND
      // play_position>3000 AND play_finished=0, sorted by last_played DESC.
      if ((filter & 1) != 0)
        selection = appendCondition(selection, "download_tab=1");
      if ((filter & 2) != 0) {
        selection = appendCondition(selection, "play_position>3000 AND play_finished=0");
        sortOrder = "last_played DESC";
      }
      cursor = db.query("episodes", null, selection, null, null, null, sortOrder);
    }
    return cursor;
  }

  /**
   * Joins with AND, or returns the condition alone when there is no selection yet, so any mix of
   * podcast id and filter bits gives a well-formed clause.
   */
  private static String appendCondition(String selection, String condition) {
    return selection != null ? selection + " AND " + condition : condition;
  }

  /**
   * Each column is looked up by name, so a cursor with fewer columns still works and missing
   * fields fall back to defaults; lastPlayed falls back to epoch zero while pubDate falls back to
   * now.
   */
  private void readFromCursor(Cursor cursor) {
    int idx;
    idx = cursor.getColumnIndex("podcast_id");
    this.podcastId = (idx >= 0) ? cursor.getInt(idx) : -1;
    idx = cursor.getColumnIndex("id");
    this.episodeId = (idx >= 0) ? cursor.getInt(idx) : -1;
    idx = cursor.getColumnIndex("title");
    this.info.title = (idx >= 0) ? cursor.getString(idx) : "";
    idx = cursor.getColumnIndex("pubdate");
    this.info.pubDate = (idx >= 0) ? new Date(cursor.getLong(idx)) : new Date();
    idx = cursor.getColumnIndex("details_html");
    this.info.details = (idx >= 0) ? cursor.getString(idx) : "";
    idx = cursor.getColumnIndex("image_url");
    this.info.imageUrl = (idx >= 0) ? cursor.getString(idx) : "";
    idx = cursor.getColumnIndex("media_url");
    this.info.mediaUrl = (idx >= 0) ? cursor.getString(idx) : "";
    idx = cursor.getColumnIndex("size");
    this.info.size = (idx >= 0) ? cursor.getLong(idx) : 0;
    idx = cursor.getColumnIndex("download_file");
    this.downloadFile = (idx >= 0) ? cursor.getString(idx) : null;
    idx = cursor.getColumnIndex("download_id");
    this.downloadId = (idx >= 0) ? cursor.getLong(idx) : -1;
    idx = cursor.getColumnIndex("downloaded_size");
    this.downloadedSize = (idx >= 0) ? cursor.getLong(idx) : 0;
    idx = cursor.getColumnIndex("download_tab");
    this.downloadTab = (idx >= 0) ? cursor.getInt(idx) != 0 : false;
    idx = cursor.getColumnIndex("duration");
    this.duration = (idx >= 0) ? cursor.getInt(idx) : 0;
    idx = cursor.getColumnIndex("play_position");
    this.playPosition = (idx >= 0) ? cursor.getInt(idx) : 0;
    idx = cursor.getColumnIndex("play_finished");
    this.playFinished = (idx >= 0) ? cursor.getInt(idx) != 0 : false;
    idx = cursor.getColumnIndex("last_played");
    this.lastPlayed = (idx >= 0) ? new Date(cursor.getLong(idx)) : new Date(0);
    // A row counts as stored only when both key columns were present.
    this.inDatabase = this.podcastId >= 0 && this.episodeId >= 0;
  }

  /**
   * Reloads first so the unfinished count goes down only if the stored row was still unfinished; a
   * second call leaves the count unchanged.
   */
  public static void markAsPlayed(EpisodeItem episode) {
    episode.reloadFromDb();
    if (!episode.playFinished)
      PodcastItem.incUnfinishedCount(episode.getPodcastId(), -1);
    episode.setPlayFinished(true);
    episode.setPlayPosition(0);
    episode.saveToDb();
    DbHub.getInstance().postEpisodeUpdate(episode, ChangeType.UPDATED, UpdateFlag.DEFAULT);
  }

  /**
   * Returns null when the database is unavailable or no row matches the id pair.
   */
  public static EpisodeItem findEpisode(int podcastId, int episodeId) {
    EpisodeItem episode = null;
    Cursor cursor = queryEpisode(podcastId, episodeId);
    if (cursor != null) {
      episode = new EpisodeItem(cursor);
      cursor.close();
    }
    return episode;
  }

  /**
   * Mirrors markAsPlayed: the count goes up only if the stored row was finished, and the play
   * position is reset in either case.
   */
  public static void markAsUnplayed(EpisodeItem episode) {
    episode.reloadFromDb();
    if (episode.isPlayFinished())
      PodcastItem.incUnfinishedCount(episode.getPodcastId(), 1);
    episode.setPlayFinished(false);
    episode.setPlayPosition(0);
    episode.saveToDb();
    DbHub.getInstance().postEpisodeUpdate(episode, ChangeType.UPDATED, UpdateFlag.DEFAULT);
  }

  /**
   * Returns a cursor already on the matching row, or null when no row matches or the database is
   * missing, so callers read it without moving it first.
   */
  private static Cursor queryEpisode(int podcastId, int episodeId) {
    Cursor cursor = null;
    SQLiteDatabase db = DbHelper.readDatabase();
    if (db == null)
      Log.e("EpisodeItem", "DB isn't initialized.");
    else {
      cursor = db.query(
          "episodes",
          null,                                                   // The array of columns to return (pass null to get all)
          "podcast_id=" + podcastId + " AND " +
              "id=" + episodeId,                                  // The columns for the WHERE clause
          null,                                                   // The values for the WHERE clause
          null,                                                   // don't group the rows
          null,                                                   // don't filter by row groups
          null                                                    // The sort order
      );
      if (!cursor.moveToFirst()) {
        cursor.close();
        cursor = null;
      }
    }
    return cursor;
  }

  public int getPodcastId() {
    return podcastId;
  }

  public void setEpisodeId(int episodeId) {
    this.episodeId = episodeId;
  }

  public void setDownloadId(long downloadId) {
    this.downloadId = downloadId;
  }

  public void setDownloadFile(String downloadFile) {
    this.downloadFile = downloadFile;
  }

  public void setLastPlayed(Date lastPlayed) {
    this.lastPlayed = lastPlayed;
  }

  public void setDownloadTab(boolean downloadTab) {
    this.downloadTab = downloadTab;
  }

  /**
   * insertNew forces an insert even for an episode already stored; otherwise a stored episode is
   * updated by its id pair.
   */
  public boolean writeToDb(SQLiteDatabase db, boolean insertNew) {
    boolean success = false;
    if (db == null || podcastId < 0 || episodeId < 0)
      Log.e("EpisodeItem", "writeToDb: DB is null or podcastId, episodeId == -1!");
    else {
      boolean update = inDatabase && !insertNew;

      // Create a new map of values, where column names are the keys
      ContentValues values = new ContentValues();
      values.put("podcast_id", podcastId);
      values.put("id", episodeId);
      values.put("title", info.title);
      values.put("pubdate", info.pubDate.getTime());
      values.put("details_html", info.details);
      values.put("image_url", info.imageUrl);
      values.put("media_url", info.mediaUrl);
      values.put("size", info.size);
      values.put("download_file", downloadFile);
      values.put("download_id", downloadId);
      values.put("downloaded_size", downloadedSize);
      values.put("download_tab", downloadTab ? 1 : 0);
      values.put("duration", duration);
      values.put("play_position", playPosition);
      values.put("play_finished", playFinished ? 1 : 0);
      values.put("last_played", lastPlayed.getTime());

      if (update) {
        // Which row to update, based on the id
        String selection = "podcast_id=? AND id=?";
        String[] selectionArgs = {String.valueOf(podcastId), String.valueOf(episodeId)};

        // Success needs exactly one changed row; zero means no row with this id pair exists any
        // more.
        int count = db.update("episodes", values, selection, selectionArgs);
        if (count == 1)
          success = true;
        else
          Log.e("EpisodeItem", "writeToDb: startUpdate failure!");
      } else {
        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert("episodes", null, values);
        // SQLiteDatabase.insert returns -1 on failure, so any non-negative row id counts as
        // success.
        if (newRowId >= 0)
          success = true;
        else
          Log.e("EpisodeItem", "writeToDb: insert failure!");
      }

      if (success) {
        // Set only on success, so after a failed insert the next save tries to insert again.
        inDatabase = true;
        Log.v("EpisodeItem", "writeToDb: podcastId=" + podcastId + "; " + info.title + "; playPos=" + playPosition);
      }
    }
    return success;
  }

  public int getEpisodeId() {
    return episodeId;
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }

  public void setDownloadedSize(long downloadedSize) {
    this.downloadedSize = downloadedSize;
  }

  public void setPlayFinished(boolean finished) {
    Log.d(toString()," setPlayFinished=" + finished);
    this.playFinished = finished;
  }

  public EpisodeDetails getInfo() {
    return info;
  }

  public void setPlayPosition(int playPosition) {
    this.playPosition = playPosition;
  }

  /**
   * Copies download bookkeeping and the media size from another instance, leaving ids and playback
   * state alone.
   */
  public void copyDownloadStateFrom(EpisodeItem source) {
    this.downloadTab = source.downloadTab;
    this.downloadId = source.downloadId;
    this.downloadFile = source.downloadFile;
    this.downloadedSize = source.downloadedSize;
    this.info.size = source.info.size;
  }

  public String getDownloadFile() {
    return downloadFile;
  }

  /**
   * Compares only the id pair; a null argument gives false instead of an exception.
   */
  public boolean isSameEpisode(EpisodeItem ep) {
    return ep != null && this.podcastId == ep.podcastId && this.episodeId == ep.episodeId;
  }

  public long getDownloadId() {
    return downloadId;
  }

  /**
   * Ids are not compared: the same podcast plus a matching media URL or a matching title is
   * enough, so rows with different episode ids can match.
   */
  public boolean isSameMedia(EpisodeItem ep) {
    return (
        this.podcastId == ep.podcastId &&
            (MediaUtils.stringsEqual(this.info.mediaUrl, ep.info.mediaUrl) ||
                MediaUtils.stringsEqual(this.info.title, ep.info.title))
    );
  }

  public long getDownloadedSize() {
    return downloadedSize;
  }

  public boolean isDownloadTab() {
    return downloadTab;
  }

  public int getDuration() {
    return duration;
  }

  public int getPlayPosition() {
    return playPosition;
  }

  public boolean isPlayFinished() {
    return playFinished;
  }

  public boolean isInDatabase() {
    return inDatabase;
  }

  /**
   * Uses the same play-position threshold as query filter bit 2, and also needs a positive
   * duration.
   */
  public boolean isResumable() {
    return !playFinished && duration > 0 && playPosition > 3000;
  }

  public boolean isDownloadPending() {
    return downloadTab && downloadFile == null;
  }

  public boolean hasDownloadFile() { // Downloaded and ready to play
    return downloadFile != null;
  }

  /**
   * Resets every download field to its no-download value but keeps info.size.
   */
  public void clearDownload() {
    downloadTab = false;
    downloadId = -1;
    downloadFile = null;
    downloadedSize = 0;
  }

  /**
   * Overwrites every field from the stored row; when no row matches it returns false and keeps the
   * in-memory values.
   */
  public boolean reloadFromDb() {
    boolean success = true;
    Cursor cursor = queryEpisode(podcastId, episodeId);
    if (cursor != null) {
      readFromCursor(cursor);
      cursor.close();
    } else
      success = false;
    return success;
  }

  /**
   * Updates when the episode is known to be stored, and inserts otherwise.
   */
  public boolean saveToDb() {
    return writeToDb(DbHelper.writeDatabase(), false);
  }

  public boolean removeFromDb() {
    boolean success = false;
    Log.v("EpisodeItem", "removeFromDb: episodeId=" + this.episodeId);
    SQLiteDatabase db = DbHelper.writeDatabase();
    // Deletion needs the flag, so an instance that was never written or read reports failure.
    if (db == null || !this.inDatabase)
      Log.e("EpisodeItem", "DB isn't initialized or entry isn't in db yet!");
    else {
      String selection = "podcast_id=" + podcastId + " AND id=" + episodeId;
      // Success is reported even if no row matched the id pair.
      db.delete("episodes", selection, null);
      this.inDatabase = false;
      success = true;
    }
    return success;
  }

}
