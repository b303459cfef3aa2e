/*
 * Keeps visible podcasts in memory, keyed by id, and reloads them from the database once marked
 * dirty. Writers call markDirty after each change. getAllPodcasts and findDuplicate reload at once
 * on the calling thread. getPodcast leaves the reload to the background CacheUpdateThread and
 * meanwhile answers from a direct row lookup. Every access and the reload hold the cache's lock.
 */
package com.tornedex.lucidpod.cache;

import android.database.Cursor;
import android.util.Log;
import android.util.LongSparseArray;

import java.util.LinkedList;
import java.util.List;

/* Simple in-memory podcast cache, synchronized with the DB.
 */
public class PodcastCache
{
    synchronized final void reloadFromDb()
    {
        Log.d(tag, "reloadFromDb");

        // Clearing first drops podcasts that have since been deleted or marked for cleanup.
        items.clear();

        Cursor cursor = PodcastItem.queryVisible();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PodcastItem item = new PodcastItem(cursor);
            items.put(item.id, item);
            cursor.moveToNext();
        }
        cursor.close();

        dirty = false;
    }

    public static PodcastCache getInstance()
    {
        if (instance == null)
            instance = new PodcastCache();
        return instance;
    }

    // Returns 'null' if not found
    public synchronized PodcastItem getPodcast(int id)
    {
        // Does not block on a full reload; each call made while dirty posts another reload task.
        if (dirty) {
            updateThread.scheduleReload();
            return PodcastItem.findById(id);
        } else
            return items.get(id);
    }

    public synchronized PodcastItem findDuplicate(PodcastItem podcast)
    {
        if (dirty)
            reloadFromDb();
        for (int i = 0; i < items.size(); ++i) {
            PodcastItem item = items.valueAt(i);
            if (item.isDuplicateOf(podcast))
                return item;
        }
        return null;
    }

    public synchronized void markDirty()
    {
        dirty = true;
    }

    public synchronized List<PodcastItem> getAllPodcasts()
    {
        if (dirty)
            reloadFromDb();

        final LinkedList<PodcastItem> result = new LinkedList<>();
        // LongSparseArray keeps keys sorted, so the list comes out in ascending id order even
        // though the query sorts by id DESC.
        for (int i = 0; i < items.size(); ++i) {
            PodcastItem item = items.valueAt(i);
            result.add(item);
        }
        return result;
    }

    private PodcastCache()
    {
        tag = "DbCache";
        updateThread = new CacheUpdateThread(this);
        markDirty();
    }

    private LongSparseArray<PodcastItem> items = new LongSparseArray<>();
    private boolean dirty = true;
    private final String tag;
    private CacheUpdateThread updateThread = null;
    private static PodcastCache instance = null;
}
