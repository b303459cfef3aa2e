/*
 * Backs the podcast RecyclerView and also takes feed callbacks: each ready item is appended, and
 * the finished callback stops the fragment's spinner and clears its load task. Rows are found by a
 * linear scan, either by podcast id or by a duplicate test. Each add, clear or change asks the
 * fragment to update its empty-list text.
 */
package com.tornedex.lucidpod.ui;

import android.content.Context;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.cache.PodcastItem;
import com.tornedex.lucidpod.feed.FeedListener;

public class PodcastAdapter extends RecyclerView.Adapter<PodcastViewHolder> implements FeedListener {

    final PodcastListFragment fragment;
    Context context;
    /**
     * Keys run from 0 to size-1 in insertion order, because addPodcast uses the current size as
     * the key, so valueAt(position) matches the adapter position.
     */
    private LongSparseArray<PodcastItem> podcasts = new LongSparseArray<>();

    public PodcastAdapter(PodcastListFragment fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    /**
     * Returns the index of the first row with that id, or -1 when none matches.
     */
    private int indexOfPodcastId(int podcastId) {
        int index = -1;
        for (int i = 0; i < podcasts.size(); i++) {
            if (podcasts.valueAt(i).id == podcastId) {
                index = i;
                break;
            }
        }
        return index;
    }

    public PodcastItem getPodcastById(int id) {
        for (int i = 0; i < podcasts.size(); i++) {
            PodcastItem podcast = podcasts.valueAt(i);
            if (podcast.id == id) {
                return podcast;
            }
        }
        return null;
    }

    public PodcastItem replacePodcast(int podcastId, PodcastItem newPodcast) {
        int index = indexOfPodcastId(podcastId);
        if (index >= 0) {
            PodcastItem old = podcasts.valueAt(index);
            podcasts.setValueAt(index, newPodcast);
            // The row keeps its position, so only that index is redrawn.
            notifyItemChanged(index);
            return old;
        }
        return null;
    }

    @Override
    public PodcastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View itemView = inflater.inflate(R.layout.podcast_list_item, parent, false);
        return new PodcastViewHolder(this, itemView);
    }

    public void clearPodcasts() {
        podcasts.clear();
        notifyDataSetChanged();
        fragment.updateEmptyView(false);
    }

    public void addPodcast(PodcastItem podcast) {
        // search results get temporary negative ids
        if (fragment.type == 1) {
            // Ids count down from the current size: with 0 rows the new id is -0-1 = -1; with 2
            // rows it is -3.
            podcast.id = -podcasts.size() - 1;
        }
        // The new key is larger than every existing key, so the row lands at the end, at index
        // size-1.
        podcasts.put(podcasts.size(), podcast);
        notifyItemInserted(podcasts.size() - 1);
        fragment.updateEmptyView(false);
    }

    /**
     * position is not used; only the empty view is refreshed.
     */
    public void notifyPodcastChanged(PodcastItem podcast, int position) {
        fragment.updateEmptyView(false);
    }

    @Override
    public void onBindViewHolder(PodcastViewHolder holder, int position) {
        holder.bind(podcasts.valueAt(position));
    }

    @Override
    public void onItemReady(Object item) {
        addPodcast((PodcastItem) item);
    }

    @Override
    public void onItemAt(Object item, int position) {
        notifyPodcastChanged((PodcastItem) item, position);
    }

    @Override
    public void onFinished(boolean cancelled, int podcastId) {
        fragment.setRefreshing(false);
        fragment.updateEmptyView(false);
        // Clearing the task lets a RefreshRunnable that runs later skip showing the spinner.
        fragment.loadTask = null;
    }

    public PodcastItem findSimilarPodcast(PodcastItem podcast) {
        for (int i = 0; i < podcasts.size(); i++) {
            PodcastItem test = podcasts.valueAt(i);
            // Returns the first duplicate in list order, or null if none is found.
            if (podcast.isDuplicateOf(test)) {
                return test;
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return podcasts.size();
    }

}
