/*
 * Keeps the ordered episode rows of a list fragment and feeds them to a RecyclerView, receiving
 * rows from a feed loader through the FeedListener callbacks. Rows are held in a SparseArray whose
 * keys are kept as 0 to size-1, so the array index, the key and the adapter position are the same
 * number. Every mutator finds a row by podcast id and episode id, sends the matching RecyclerView
 * notification and, where the count changes, updates the fragment's empty view. When a load
 * finishes, the adapter decides whether to start a background RSS sync.
 */
package com.tornedex.lucidpod.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornedex.lucidpod.MediaUtils;
import com.tornedex.lucidpod.Preferences;
import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.cache.EpisodeItem;
import com.tornedex.lucidpod.feed.FeedListener;
import com.tornedex.lucidpod.service.BackgroundService;

import java.util.Date;

class EpisodeAdapter extends RecyclerView.Adapter<EpisodeViewHolder> implements FeedListener {

    final EpisodeListFragment fragment;
    private Context context;
    private SparseArray<EpisodeItem> items = new SparseArray<>();

    public EpisodeAdapter(EpisodeListFragment fragment, Context context) {
        super();
        this.fragment = fragment;
        this.context = context;
    }

    /**
     * Linear scan that must match both ids; returns the array index, which is also the row
     * position, or -1 when the episode is not listed.
     */
    private int indexOf(int podcastId, int episodeId) {

        for (int i = 0; i < items.size(); i++) {
            EpisodeItem item = items.valueAt(i);
            if (item.getPodcastId() == podcastId && item.getEpisodeId() == episodeId) return i;
        }

        return -1;
    }

    /**
     * Returns the stored instance itself, so a caller can change it in place and then call
     * refreshItem to redraw the row.
     */
    public EpisodeItem getItem(int podcastId, int episodeId) {

        int idx = indexOf(podcastId, episodeId);
        return (idx >= 0)? items.valueAt(idx) : null;
    }

    public EpisodeViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.episode_list_item, parent, false);
        return new EpisodeViewHolder(this, itemView);
    }

    public void clear() {

        items.clear();
        notifyDataSetChanged();
        fragment.updateEmptyView(false);
    }

    /**
     * Appends under key size(), which keeps the keys contiguous; an item whose two ids are already
     * listed is ignored, with no notification.
     */
    public void addItem(EpisodeItem item) {

        if (indexOf(item.getPodcastId(), item.getEpisodeId()) < 0) {
            items.put(items.size(), item);
            notifyItemInserted(items.size() - 1);
            fragment.updateEmptyView(false);
        }
    }

    /**
     * Expects idx between 0 and the current size, and ignores duplicates like addItem. Each row
     * from the end down to idx is copied one key higher, working downward so no row is overwritten
     * before it is copied: for A,B,C and idx 1 this gives A,B,C,C, then A,B,B,C, and the final put
     * gives A,X,B,C.
     */
    public void insertItem(EpisodeItem item, int idx) {

        if (indexOf(item.getPodcastId(), item.getEpisodeId()) < 0) {
            for (int i = items.size() - 1; i >= idx; i--) {
                items.put(i+1, items.valueAt(i));
            }
            items.put(idx, item);
            notifyItemInserted(idx);
            fragment.updateEmptyView(false);
        }
    }

    public void bindItemView(EpisodeViewHolder holder, int idx) {

        Log.d("EpisodeListFragment", "onBindViewHolder: idx=" + idx);
        holder.bind(items.valueAt(idx));
    }

    // FeedListener

    @Override
    public void onItemReady(Object o) {

        addItem((EpisodeItem) o);
    }
    @Override
    public void onItemAt(Object o, int idx) {

        insertItem((EpisodeItem) o, idx);
    }

    @Override
    public void onFinished(boolean cancelled, int podcastId) {

        // Runs after every finished load, cancelled or not, and first drops the fragment's
        // reference to the load task.
        fragment.loadTask = null;
        fragment.updateEmptyView(false);
        // Whole hours since the podcast's last update; with an interval preference of 6, a podcast
        // updated 7 hours ago starts a sync and one updated 5 hours ago does not.
        long updatedHoursAgo = MediaUtils.hoursBetween(fragment.podcast.lastUpdate, new Date());
        Log.d("EpisodeListFragment", "onFeedCompleted: type=" + fragment.type + " updatedHoursAgo=" + updatedHoursAgo);

        // A sync may start only for type 0 lists of a podcast stored in the database while no feed
        // load is flagged; each branch that starts one leaves the refresh indicator on and returns
        // early.
        if (fragment.type == 0 && fragment.podcast.isInDb() && !fragment.feedLoading) {

            // An empty list after loading means nothing is stored for this podcast yet, so a sync
            // starts regardless of how recent the last update was.
            if (fragment.adapter.getItemCount() == 0) { // no cached items
                BackgroundService.startPodcastRssSync(fragment.podcast.id);
                fragment.setRefreshing(true);
                return;
            } else if (updatedHoursAgo >= Preferences.getInstance().epLoadCacheInterval) {
                // time to check for new episodes
                BackgroundService.startPodcastRssSync(fragment.podcast.id);
                fragment.setRefreshing(true);
                return;
            }
        }

        // Reached only when no sync was started, so the refresh indicator is turned off.
        fragment.setRefreshing(false);
    }

    /**
     * Puts the new instance at the existing position; an episode that is not already listed is not
     * added.
     */
    public void replaceItem(EpisodeItem newItem) {

        int idx = indexOf(newItem.getPodcastId(), newItem.getEpisodeId());

        if (idx >= 0) {
            items.setValueAt(idx, newItem);
            notifyItemChanged(idx);

            Log.d("EpisodeListFragment", "replaceItem: type=" + fragment.type + "; idx=" + idx + "; "
                    + newItem.getInfo().title + " : " + newItem.isPlayFinished() + "; item=" + newItem);
        }
    }

    /**
     * Returns at once when the item is absent (-1) or already first (0). Otherwise the rows above
     * it move down one place: moving C in A,B,C,D gives A,B,B,D, then A,A,B,D, then C,A,B,D, which
     * one move notification describes.
     */
    public void moveToTop(EpisodeItem item) {

        int idx = indexOf(item.getPodcastId(), item.getEpisodeId());
        if (idx <= 0) return;

        EpisodeItem topItem = items.valueAt(idx);

        for (int i = idx; i > 0; i--) {
            items.setValueAt(i, items.valueAt(i - 1));
        }
        items.setValueAt(0, topItem);
        notifyItemMoved(idx, 0);
    }

    public void removeItem(EpisodeItem item) {

        int idx = indexOf(item.getPodcastId(), item.getEpisodeId());

        if (idx >= 0) {
            // Moves the items below it up by one and drops the last key, so keys stay 0 upward.
            for (int i = idx; i < items.size() - 1; i++) {
                items.setValueAt(i, items.valueAt(i + 1));
            }
            items.removeAt(items.size() - 1);
            notifyItemRemoved(idx);
            fragment.updateEmptyView(false);
        }
    }

    /**
     * Redraws the row without replacing the stored instance, for callers that changed that
     * instance in place.
     */
    public void refreshItem(EpisodeItem item) {

        int idx = indexOf(item.getPodcastId(), item.getEpisodeId());
        if (idx >= 0) notifyItemChanged(idx);
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {

        bindItemView(holder, position);
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateViewHolder(parent, viewType);
    }
}
