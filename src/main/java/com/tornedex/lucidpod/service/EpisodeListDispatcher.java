package com.tornedex.lucidpod.service;

import android.util.SparseArray;

import com.tornedex.lucidpod.AppConfig;
import com.tornedex.lucidpod.cache.EpisodeItem;
import com.tornedex.lucidpod.feed.FeedListener;

/**
 * Collects episodes as a feed delivers them and forwards each one to the service's RSS listeners.
 * The list is kept so a listener that attaches later can replay it.
 */
class EpisodeListDispatcher implements FeedListener {
    final BackgroundService service;

    /**
     * Positions are the keys. They must stay contiguous from 0 because valueAt(i) is read as the
     * episode at position i.
     */
    private SparseArray<EpisodeItem> episodes;

    EpisodeListDispatcher(BackgroundService service) {
        this.service = service;
        this.episodes = new SparseArray<>();
    }

    /**
     * Replays the current list in order to one listener. Main thread only.
     */
    public void replayEpisodes(FeedListener listener) {
        assert (AppConfig.isMainThread());

        for (int i = 0; i < episodes.size(); i++) {
            listener.onItemReady(episodes.valueAt(i));
        }
    }

    public void addEpisode(EpisodeItem item) {
        assert (AppConfig.isMainThread());

        episodes.put(episodes.size(), item);

        for (FeedListener listener : service.rssFeedListeners) {
            listener.onItemReady(item);
        }
    }

    public void insertEpisode(EpisodeItem item, int position) {
        assert (AppConfig.isMainThread());

        // Shifts from the end down so each entry moves before its slot is overwritten. Inserting
        // at 1 into [a,b,c] moves c to 3 and b to 2, then puts the item at 1.
        for (int idx = episodes.size() - 1; idx >= position; --idx) {
            episodes.put(idx + 1, episodes.valueAt(idx));
        }

        episodes.put(position, item);

        for (FeedListener listener : service.rssFeedListeners) {
            listener.onItemAt(item, position);
        }
    }

    @Override
    public void onItemReady(Object item) {
        addEpisode((EpisodeItem)item);
    }

    @Override
    public void onItemAt(Object item, int position) {
        insertEpisode((EpisodeItem) item, position);
    }

    @Override
    public void onFinished(boolean cancelled, int podcastId) {
        assert (AppConfig.isMainThread());

        // Drops the finished task and empties the list, so a replay before the next feed delivers
        // nothing.
        service.rssFeedTasks.remove(podcastId);
        episodes.clear();

        for (FeedListener listener : service.rssFeedListeners) {
            listener.onFinished(cancelled, podcastId);
        }
    }
}
