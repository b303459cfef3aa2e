/*
 * Maps remote URLs to local files in the app cache directory and records each mapping in the
 * url_cache table. getCachedPath returns the stored file for a known URL, or creates a new empty
 * file with a unique name and records it. deleteCached removes both the row and the file. Both
 * static helpers are synchronized on the class, so in-process callers cannot pick the same new
 * file name at once.
 */
package com.tornedex.lucidpod.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.webkit.URLUtil;

import com.tornedex.lucidpod.AppConfig;

import java.io.File;
import java.io.IOException;

public class UrlCacheItem
{
    public boolean save()
    {
        return insert(DbHelper.writeDatabase());
    }

    public boolean deleteFromDb()
    {
        SQLiteDatabase db = DbHelper.writeDatabase();
        if (db == null)
            return false;
        return db.delete("url_cache", "url=?", new String[]{String.valueOf(url)}) > 0;
    }

    public boolean insert(SQLiteDatabase db)
    {
        if (db == null) {
            Log.e(LOGTAG, "writeToDb: DB isn't initialized or entry is in db already!");
            return false;
        }

        final ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("filename", filename);
        // SQLiteDatabase.insert returns -1 on failure, including a second row for a URL already
        // present, since url is the primary key.
        if (db.insert("url_cache", null, values) < 0) {
            Log.e(LOGTAG, "writeToDb: can't write to DB!");
            return false;
        } else
            Log.v(LOGTAG, "writeToDb: " + url + " -> " + filename);
        return true;
    }

    private static UrlCacheItem findByUrl(String url)
    {
        final SQLiteDatabase db = DbHelper.readDatabase();
        if (db == null) {
            Log.e(LOGTAG, "writeToDb: DB isn't initialized or entry is in db already!");
            return null;
        }

        UrlCacheItem item = null;
        // String.valueOf turns a null url into the text "null", so a null lookup matches only that
        // literal value.
        final Cursor cursor = db.query("url_cache", null, "url=?", new String[]{String.valueOf(url)}, null, null, null);
        if (cursor.moveToFirst())
            item = new UrlCacheItem(cursor);
        cursor.close();
        return item;
    }

    public static Cursor queryAll(SQLiteDatabase db)
    {
        if (db == null) {
            Log.e(LOGTAG, "DB isn't initialized.");
            return null;
        }
        return db.query("url_cache", null, null, null, null, null, null);
    }

    // returns null only on errors.
    public synchronized static String getCachedPath(String url, String mimeType)
    {
        final UrlCacheItem item = UrlCacheItem.findByUrl(url);
        if (item != null)
            return item.filename;

        // Example: the guessed name gets a counter prefix; if 0_ep.mp3 exists, 1_ep.mp3 is tried
        // next, and so on until a free name is found.
        final String guessed = URLUtil.guessFileName(url, null, mimeType);
        int loop = 0;
        File file;
        while(true) {
            file = new File(AppConfig.context.getCacheDir() + "/" + loop + "_" + guessed);
            if (!file.exists())
                break;
            loop++;
        }

        try {
            // Creating the file right away reserves the name before the mapping is saved.
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }

        UrlCacheItem newItem = new UrlCacheItem(url);
        newItem.filename = file.getAbsolutePath();
        if (newItem.save())
            return newItem.filename;
        return null;
    }

    public synchronized static void deleteCached(String url)
    {
        final UrlCacheItem item = UrlCacheItem.findByUrl(url);
        if (item != null) {
            File file = new File(item.filename);
            // The row goes first, so even if the file delete fails the URL is unmapped and the
            // next getCachedPath picks a new name.
            item.deleteFromDb();
            file.delete();
        }
    }

    public UrlCacheItem(Cursor cursor)
    {
        int colIdx = cursor.getColumnIndex("url");
        // Missing columns become empty strings.
        url = colIdx >= 0 ? cursor.getString(colIdx) : "";

        colIdx = cursor.getColumnIndex("filename");
        filename = colIdx >= 0 ? cursor.getString(colIdx) : "";
    }

    private UrlCacheItem(String url)
    {
        this.url = url;
    }

    private String url;
    private String filename;

    private static final String LOGTAG = "UrlCacheItem";
}
