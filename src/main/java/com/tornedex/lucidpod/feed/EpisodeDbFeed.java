package com.tornedex.lucidpod.feed;

import android.database.Cursor;
import android.util.Log;

import com.tornedex.lucidpod.cache.EpisodeItem;
import com.tornedex.lucidpod.cache.PodcastItem;

/*
    Feed to read episodes within a podcast from the database.
 */
public class EpisodeDbFeed extends FeedTask {

    private int podcastId;

    /**
     * Filter bits passed to the episode query. Zero means no filter, and addFlags can only add
     * bits.
     */
    private int flags = 0;

    // Creates a feed that fetches episodes from the database, based on a parent podcast
    public EpisodeDbFeed(FeedListener listener, int podcastId) {
        super(listener);
        this.podcastId = podcastId;
    }

    // Async task to load the episodes in to cache
    // returns null when the task is finished
    @Override
    protected Void load(String... params) {
        Cursor cursor = EpisodeItem.queryByPodcast(podcastId, flags);
        if (cursor != null) {
            // publish episodes as they load
            cursor.moveToFirst();
            int unplayed = 0;
            int downloads = 0;
            int episodeCount = 0;
            while (!cursor.isAfterLast() && !isCancelled()) {
                EpisodeItem ep = new EpisodeItem(cursor);
                publishValue(ep);

                cursor.moveToNext();
                episodeCount++;
                if (!ep.isPlayFinished())
                    unplayed++;
                if (ep.hasDownloadFile())
                    downloads++;
            }
            cursor.close();

            // A cancelled load read only some episodes, so its counts are not stored. A filtered
            // list (downloads, in progress) does not count the whole podcast.
            if (flags == 0 && !isCancelled())
                PodcastItem.setCounts(podcastId, unplayed, downloads);

            Log.d("EpisodeDbFeed","podcastId="+podcastId+" numEntries="+episodeCount);
        }
        return null;
    }

    // adds a filter flag for the internal query
    public void addFlags(int flags){
        // Flags are OR-ed in and cannot be cleared. load reads them once, when it runs.
        this.flags |= flags;
    }

    @Override
    protected void complete(Void result) {
        notifyListener(podcastId);
    }

}
