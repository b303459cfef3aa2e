package com.tornedex.lucidpod.feed;

import android.database.Cursor;
import android.util.Log;

import com.tornedex.lucidpod.cache.PodcastItem;

/*
    Feed to read subscribed podcasts from the database.
 */
public class PodcastDbFeed extends FeedTask {

    // Creates a feed that fetches all podcasts from the database
    public PodcastDbFeed(FeedListener listener) {
        super(listener);
    }

    // Async task to load the podcasts into an internal array, then publishes each one
    // returns null when the task is finished
    @Override
    protected Void load(String... params) {
        Log.d("PodcastDbFeed","Started");
        // Only podcasts the query returns as visible are loaded.
        Cursor cursor = PodcastItem.queryVisible();
        if (cursor != null) {
            // publish podcasts as they load
            cursor.moveToFirst();
            // Each row checks for cancel, and a cancelled read still reaches the close below.
            while (!cursor.isAfterLast() && !isCancelled()) {
                PodcastItem pi = new PodcastItem(cursor);
                publishValue(pi);
                cursor.moveToNext();
            }
            cursor.close();
            // complete is not overridden here, so listeners receive -1 as the podcast id.
            Log.d("PodcastDbFeed","Finished");
        }
        return null;
    }

}
