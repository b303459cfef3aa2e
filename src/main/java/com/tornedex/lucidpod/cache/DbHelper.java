/*
 * Owns the single SQLiteOpenHelper for the app database and defines three tables: podcasts,
 * episodes and a URL-to-file map. init must run before readDatabase or writeDatabase, which
 * otherwise return null. Any version change, up or down, drops and recreates every table. On an
 * upgrade, rows are first read into memory through the item classes and written back afterwards,
 * so their cursor constructors fill defaults for columns the old schema lacked.
 */
package com.tornedex.lucidpod.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.LinkedList;

// Keeps app data structure description too.
public class DbHelper extends SQLiteOpenHelper
{
    /**
     * Returns null until init has been called; callers such as PodcastItem.queryVisible check for
     * that and log it.
     */
    public static SQLiteDatabase readDatabase()
    {
        if (instance == null)
            return null;

        return instance.getReadableDatabase();
    }

    private DbHelper(Context context)
    {
        // The last argument is the schema version; when it differs from the stored one,
        // SQLiteOpenHelper calls onUpgrade or onDowngrade on first open.
        super(context, "com.tornedex.lucidpod.db", null, 41);
    }

    /**
     * Repeated calls keep the first instance and its context.
     */
    public static void init(Context context)
    {
        if (instance == null)
            instance = new DbHelper(context);
    }

    public static SQLiteDatabase writeDatabase()
    {
        if (instance == null)
            return null;

        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Log.d(LOGTAG, "onCreate");

        // id is INTEGER PRIMARY KEY, so an insert without an id gets the next rowid from SQLite;
        // PodcastItem.writeToDb relies on that for new podcasts.
        db.execSQL("CREATE TABLE podcasts (" +
                "id INTEGER PRIMARY KEY ASC, " +
                "title TEXT, " +
                "author TEXT, " +
                "details_html TEXT, " +
                "image_url TEXT, " +
                "feed_url TEXT, " +
                "num_unfinished_episodes INTEGER, " +
                "num_downloaded_episodes INTEGER, " +
                "last_update INTEGER, " +
                "cleanup_peding INTEGER)");

        // Episodes are keyed by podcast id and episode id together, so the same episode id may
        // repeat across podcasts.
        db.execSQL("CREATE TABLE episodes (" +
                "podcast_id INTEGER, " +
                "id INTEGER, " +
                "title TEXT, " +
                "pubdate INTEGER, " +
                "details_html TEXT, " +
                "image_url TEXT, " +
                "media_url TEXT, " +
                "size INTEGER, " +
                "download_file TEXT, " +
                "download_id INTEGER, " +
                "downloaded_size INTEGER, " +
                "download_tab INTEGER, " +
                "duration INTEGER, " +
                "play_position INTEGER, " +
                "play_finished INTEGER, " +
                "last_played INTEGER, " +
                "PRIMARY KEY (podcast_id, id))");


        // url is the primary key, so each URL maps to at most one cached file.
        db.execSQL("CREATE TABLE url_cache (" +
                "url TEXT PRIMARY KEY, " +
                "filename TEXT)");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // A downgrade takes the same path, but with oldVersion greater than newVersion no rows are
        // saved, so all data is lost.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        final boolean upgrade = oldVersion < newVersion;
        Log.d(LOGTAG, "onUpgrade: moveData=" + upgrade);

        LinkedList<PodcastItem> podcasts = null;
        LinkedList<EpisodeItem> episodes = null;
        LinkedList<UrlCacheItem> urlCache = null;

        // Let's transfer existing podcasts and episodes into new tables.
        if (upgrade) {
            podcasts = new LinkedList<>();
            // Only podcasts with cleanup_peding equal to 0 are carried over; rows waiting for
            // cleanup are dropped with the old table.
            Cursor cursor = PodcastItem.queryVisible(db);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    PodcastItem item = new PodcastItem(cursor);
                    podcasts.add(item);
                    cursor.moveToNext();
                }
                cursor.close();
            }

            episodes = new LinkedList<>();
            cursor = EpisodeItem.queryAll(db);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    episodes.add(new EpisodeItem(cursor));
                    cursor.moveToNext();
                }
                cursor.close();
            }

            urlCache = new LinkedList<>();
            cursor = UrlCacheItem.queryAll(db);
            if (cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    urlCache.add(new UrlCacheItem(cursor));
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }

        // The old tables must be gone before onCreate, whose CREATE TABLE statements have no IF
        // NOT EXISTS.
        db.execSQL("DROP TABLE IF EXISTS podcasts");
        db.execSQL("DROP TABLE IF EXISTS episodes");
        db.execSQL("DROP TABLE IF EXISTS url_cache");
        onCreate(db);

        if (podcasts != null ) {
            // initialLoad=true makes writeToDb insert each podcast with its old id, so episode
            // podcast_id values still match; each write also marks the podcast cache dirty.
            for (PodcastItem item : podcasts)
                item.writeToDb(db, true);
        }

        if (episodes != null) {
            for (EpisodeItem item : episodes)
                item.writeToDb(db, true);
        }

        if (urlCache != null) {
            for (UrlCacheItem item : urlCache)
                item.insert(db);
        }

        Log.d(LOGTAG, "onUpgrade - Finished");
    }

    private static DbHelper instance = null;
    private static final String LOGTAG = "DbHelper";
}
