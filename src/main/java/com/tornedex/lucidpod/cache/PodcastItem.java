/*
 * Represents one podcast row and moves it between a Cursor, its fields and the podcasts table.
 * Objects built from a cursor are marked loaded, and also in the database when they carry an id.
 * writeToDb then chooses between an update by id and an insert that stores the new rowid. Each
 * successful write or delete marks PodcastCache dirty. The static counter helpers re-read the row
 * by id, save it and post an UPDATED notice through DbHub. store either takes an existing podcast
 * out of view for cleanup or adds a new one when no duplicate exists.
 */
package com.tornedex.lucidpod.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tornedex.lucidpod.service.BackgroundService;
import com.tornedex.lucidpod.service.PlayerService;

import java.io.Serializable;
import java.util.Date;

public class PodcastItem implements Serializable
{
    /**
     * -1 means no database id has been assigned.
     */
    public int id = -1;
    public PodcastDetails details = new PodcastDetails(this);
    public int unfinishedCount = 0, downloadedCount = 0;
    public Date lastUpdate = new Date();
    public boolean cleanupPending = false;
    /**
     * Only the cursor constructor sets this; store refuses items where it is false.
     */
    public boolean loaded;

    public static Cursor queryVisible()
    {
        return queryVisible(DbHelper.readDatabase());
    }

    public static Cursor queryVisible(SQLiteDatabase db)
    {
        if (db == null) {
            Log.e(LOGTAG, "DB isn't initialized.");
            return null;
        }

        // Hides rows waiting for cleanup and lists the newest ids first.
        return db.query("podcasts", null, "cleanup_peding=0", null, null, null, "id DESC");
    }

    public static PodcastItem findById(int id)
    {
        SQLiteDatabase db = DbHelper.readDatabase();
        if (db == null) {
            Log.e(LOGTAG, "DB isn't initialized.");
            return null;
        }

        PodcastItem item = null;
        // A missing row leaves item null, which is what the caller gets back.
        Cursor cursor = db.query("podcasts", null, "id=" + id, null, null, null, null);
        if (cursor.moveToFirst())
            item = new PodcastItem(cursor);
        cursor.close();
        return item;
    }

    public static void incUnfinishedCount(int id, int val)
    {
        // Works on a freshly read row, not the cached object. Example: a count of 2 with val -5 is
        // clamped to 0 and a warning is logged before saving.
        final PodcastItem podcast = findById(id);
        if (podcast != null) {
            podcast.unfinishedCount += val;
            if (podcast.unfinishedCount < 0) {
                podcast.unfinishedCount = 0;
                Log.w(LOGTAG, "incNewDownloadsNum: value can't be negative!");
            }
            podcast.save();
            DbHub.getInstance().postPodcastUpdate(podcast, ChangeType.UPDATED, UpdateFlag.DEFAULT);
        }
    }

    /**
     * Overwrites unfinishedCount and downloadedCount, without clamping.
     */
    public static void setCounts(int id, int unfinished, int downloaded)
    {
        final PodcastItem podcast = findById(id);
        if (podcast != null) {
            podcast.unfinishedCount = unfinished;
            podcast.downloadedCount = downloaded;
            podcast.save();
            DbHub.getInstance().postPodcastUpdate(podcast, ChangeType.UPDATED, UpdateFlag.DEFAULT);
        }
    }

    public static boolean store(PodcastItem item)
    {
        if (!item.loaded)
            return false;
        boolean success = false;
        // For a stored podcast, the row is saved with cleanup_peding set so queryVisible hides it.
        // The player and background services are then asked to clean it up, and this object is
        // detached, so a later save would insert it as a new row.
        if (item.isInDb()) {
            item.cleanupPending = true;
            success = item.save();
            if (success) {
                PlayerService.requestPodcastCleanup(item.id);
                BackgroundService.startPodcastCleanup(item.id);
                item.markNotInDb();
                item.id = -1; // force new id
            }
            // Only the object's flag is reset; the saved row keeps cleanup pending.
            item.cleanupPending = false;
        } else {
            // A new podcast is saved only when no cached podcast shares its feed URL, or its title
            // and author.
            if (PodcastCache.getInstance().findDuplicate(item) == null)
                success = item.save();
        }

        // Holds only after the new-podcast branch, since the existing-podcast branch ends with the
        // object marked not in the database.
        if (success && item.isInDb())
            BackgroundService.startPodcastRssSync(item.id);
        return success;
    }

    public PodcastItem()
    {
        fresh = false;
        inDb = false;
        loaded = false;
    }

    public PodcastItem(Cursor cursor)
    {
        fresh = false;
        inDb = false;
        loaded = false;

        int colIdx = cursor.getColumnIndex("id");
        // Missing columns fall back to defaults: -1 for id, empty strings, zero counts and the
        // epoch for lastUpdate.
        id = colIdx >= 0 ? cursor.getInt(colIdx) : -1;

        colIdx = cursor.getColumnIndex("title");
        details.title = colIdx >= 0 ? cursor.getString(colIdx) : "";

        colIdx = cursor.getColumnIndex("author");
        details.author = colIdx >= 0 ? cursor.getString(colIdx) : "";

        colIdx = cursor.getColumnIndex("details_html");
        details.detailsHtml = colIdx >= 0 ? cursor.getString(colIdx) : "";

        colIdx = cursor.getColumnIndex("image_url");
        details.imageUrl = colIdx >= 0 ? cursor.getString(colIdx) : "";

        colIdx = cursor.getColumnIndex("feed_url");
        details.feedUrl = colIdx >= 0 ? cursor.getString(colIdx) : "";

        colIdx = cursor.getColumnIndex("num_unfinished_episodes");
        unfinishedCount = colIdx >= 0 ? cursor.getInt(colIdx) : 0;

        colIdx = cursor.getColumnIndex("num_downloaded_episodes");
        downloadedCount = colIdx >= 0 ? cursor.getInt(colIdx) : 0;

        colIdx = cursor.getColumnIndex("last_update");
        lastUpdate = colIdx >= 0 ? new Date(cursor.getLong(colIdx)) : new Date(0L);

        colIdx = cursor.getColumnIndex("cleanup_peding");
        cleanupPending = colIdx >= 0 && cursor.getInt(colIdx) != 0;

        // A row read without an id column is treated as not stored.
        inDb = id >= 0;
        loaded = true;
    }

    public static PodcastItem createNew()
    {
        final PodcastItem item = new PodcastItem();
        item.fresh = true;
        item.inDb = true;
        return item;
    }

    public static void incDownloadedCount(int id, int val)
    {
        final PodcastItem podcast = findById(id);
        if (podcast != null) {
            podcast.downloadedCount += val;
            if (podcast.downloadedCount < 0) {
                podcast.downloadedCount = 0;
                Log.w(LOGTAG, "incNewDownloadsNum: value can't be negative!");
            }
            podcast.save();
            DbHub.getInstance().postPodcastUpdate(podcast, ChangeType.UPDATED, UpdateFlag.DEFAULT);
        }
    }

    public boolean writeToDb(SQLiteDatabase db, boolean initialLoad)
    {
        if (db == null)
            return false;

        // initialLoad inserts with the given id, which onUpgrade uses to keep old ids. A normal
        // save of an unstored item inserts without an id and takes the rowid SQLite assigns.
        final boolean update = isInDb() && !initialLoad;
        final ContentValues values = new ContentValues();
        if (update || initialLoad)
            values.put("id", id);
        values.put("title", details.title);
        values.put("author", details.author);
        values.put("details_html", details.detailsHtml);
        values.put("image_url", details.imageUrl);
        values.put("feed_url", details.feedUrl);
        values.put("num_unfinished_episodes", unfinishedCount);
        values.put("num_downloaded_episodes", downloadedCount);
        values.put("last_update", lastUpdate.getTime());
        values.put("cleanup_peding", cleanupPending ? 1 : 0);
        if (update) {
            int cnt = db.update("podcasts", values, "id=?", new String[]{String.valueOf(id)});
            // An update must touch exactly one row; zero means the id no longer exists.
            if (cnt != 1) {
                Log.e(LOGTAG, "writeToDb: startUpdate failure!");
                return false;
            }
        } else {
            long newId = db.insert("podcasts", null, values);
            if (newId < 0) {
                Log.e(LOGTAG, "writeToDb: insert failure!");
                return false;
            }
            // The rowid is narrowed to int to fit the id field.
            id = (int)newId;
        }
        Log.d(LOGTAG, "writeToDb: id=" + id);
        inDb = true;

        PodcastCache.getInstance().markDirty();

        return true;
    }

    public boolean hasSameId(PodcastItem other)
    {
        // Two unsaved items both have id -1, so they count as having the same id.
        return other != null && id == other.id;
    }

    public boolean isNew()
    {
        return fresh;
    }

    public boolean isDuplicateOf(PodcastItem other)
    {
        // Example: a matching feed URL is enough whatever the titles; otherwise title T by author
        // A matches only another title T by author A.
        return details.feedUrl.equals(other.details.feedUrl) ||
               (details.title.equals(other.details.title) && details.author.equals(other.details.author));
    }

    public boolean isInDb()
    {
        return inDb;
    }

    public void markNotInDb()
    {
        inDb = false;
    }

    public boolean save()
    {
        return writeToDb(DbHelper.writeDatabase(), false);
    }

    public boolean removeFromDb()
    {
        SQLiteDatabase db = DbHelper.writeDatabase();
        if (db == null || !isInDb())
            return false;
        // The object keeps its id after deletion; only inDb is cleared.
        db.delete("podcasts", "id=" + id, null);
        Log.d(LOGTAG, "removeFromDb: id=" + id);
        inDb = false;
        PodcastCache.getInstance().markDirty();
        return true;
    }

    private boolean fresh;
    private boolean inDb;

    private static final String LOGTAG = "PodcastItem";
}
