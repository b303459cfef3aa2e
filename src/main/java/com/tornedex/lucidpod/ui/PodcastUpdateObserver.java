package com.tornedex.lucidpod.ui;

import android.util.Log;

import com.tornedex.lucidpod.AppConfig;
import com.tornedex.lucidpod.cache.PodcastItem;
import com.tornedex.lucidpod.cache.SubscriptionStatus;
import com.tornedex.lucidpod.service.BackgroundServiceConnection;

/**
 * Receives subscription-check results from the background service for search rows. It is bound
 * only when the fragment type is 1.
 */
class PodcastUpdateObserver extends BackgroundServiceConnection {
    final PodcastListFragment fragment;

    PodcastUpdateObserver(PodcastListFragment fragment) {
        super(AppConfig.context);
        this.fragment = fragment;
    }

    @Override
    public void onDbTaskFinished(PodcastItem oldPodcast, PodcastItem newPodcast, SubscriptionStatus status) {
        // Must run on the main thread because it changes the adapter.
        assert AppConfig.isMainThread();
        Log.d("PodcastListFragment", "onPodcastUpdate: " + oldPodcast.details.title + " | status=" + status);
        switch (status) {
            case PODCAST_SUBSCRIBED:
                // The row found by the search item's temporary id is swapped for the stored
                // podcast.
                if (newPodcast != null) {
                    fragment.adapter.replacePodcast(oldPodcast.id, newPodcast);
                }
                break;
            // Setting loaded stops bind from starting another check. An unsubscribed row has id -1,
            // as the first search row has: a checked row found by id is not the one asked for, so
            // the row is then matched as refreshSubscription matched it. The whole list is redrawn
            // because the row's position is not looked up.
            case PODCAST_NOT_SUBSCRIBED:
                PodcastItem item = fragment.adapter.getPodcastById(oldPodcast.id);
                if (item == null || item.loaded) {
                    item = fragment.adapter.findSimilarPodcast(oldPodcast);
                }
                if (item != null) {
                    item.markNotInDb();
                    item.loaded = true;
                }
                fragment.adapter.notifyDataSetChanged();
                break;
        }
    }

}
