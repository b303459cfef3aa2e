/*
 * Shows either subscribed podcasts (type 0) or search results (type 1) in a RecyclerView backed by
 * PodcastAdapter. onCreateView reads the type and query from the arguments and builds the views.
 * It then registers a PodcastUpdateListener with DbHub and, for searches, binds a
 * PodcastUpdateObserver. Last it calls refresh, which cancels any running FeedTask, clears the
 * list and starts a database or search feed on the shared executor. DbHub changes come back
 * through onPodcastChanged, and onDestroyView cancels the task and undoes both registrations. The
 * adapter, view holders and RefreshRunnable use package-visible fields such as type, loadTask and
 * refreshLayout.
 */
package com.tornedex.lucidpod.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornedex.lucidpod.AppConfig;
import com.tornedex.lucidpod.MediaUtils;
import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.cache.ChangeType;
import com.tornedex.lucidpod.cache.DbHub;
import com.tornedex.lucidpod.cache.PodcastItem;
import com.tornedex.lucidpod.cache.PodcastListener;
import com.tornedex.lucidpod.cache.UpdateFlag;
import com.tornedex.lucidpod.feed.FeedTask;
import com.tornedex.lucidpod.feed.PodcastDbFeed;
import com.tornedex.lucidpod.feed.PodcastSearchFeed;
import com.tornedex.lucidpod.service.BackgroundService;

public class PodcastListFragment extends Fragment {

    private final String logTag = "PodcastListFragment";

    // 0 = subscribed podcasts, 1 = search results
    int type;
    private String query;

    private ViewGroup container;
    private TextView emptyText;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    SwipeRefreshLayout refreshLayout;
    FeedTask loadTask;
    PodcastAdapter adapter;
    private PodcastUpdateObserver updateObserver = null;
    private PodcastListener listener = null;

    public PodcastListFragment() {
    }

    /**
     * For type 1 at least one query string is required, or query[0] throws; for other types query
     * is ignored.
     */
    public static PodcastListFragment newInstance(int type, String... query) {
        PodcastListFragment fragment = new PodcastListFragment();
        Bundle args = new Bundle();
        args.putInt("arg_type", type);
        if (type == 1) {
            args.putString("search_query", query[0]);
        }
        fragment.setArguments(args);
        return fragment;
    }

    private void refresh() {
        Log.d(logTag, "refresh type=" + type);
        // Only one feed task is kept; the old one is cancelled and dropped before the list is
        // cleared and a new one starts.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        adapter.clearPodcasts();
        emptyText.setVisibility(View.GONE);
        if (type == 1) {
            loadTask = new PodcastSearchFeed(query, adapter);
            loadTask.executeOnExecutor(AppConfig.getExecutor());
            // Only the search feed shows the spinner; the database load hides it.
            setRefreshing(true);
        } else {
            loadTask = new PodcastDbFeed(adapter);
            loadTask.executeOnExecutor(AppConfig.getExecutor());
            setRefreshing(false);
        }
    }

    private void refreshSubscription(PodcastItem podcast) {
        Log.d(logTag, "refreshPodcastSubscription: " + podcast.details.title);
        // Search rows carry temporary negative ids, so the changed podcast is matched with
        // isDuplicateOf, not by id. Setting loaded to false marks the match as unchecked before a
        // new subscription check starts.
        PodcastItem match = adapter.findSimilarPodcast(podcast);
        if (match != null) {
            match.loaded = false;
            BackgroundService.startPodcastSubscriptionCheck(match);
        }
    }

    void onPodcastChanged(PodcastItem podcast, ChangeType type, UpdateFlag flag) {
        switch (type) {
            case ADDED:
            case REMOVED:
                // A search list keeps its rows and rechecks only the matching one, while the
                // subscribed list is reloaded in full because a row was added or removed.
                if (this.type == 1) {
                    refreshSubscription(podcast);
                } else {
                    refresh();
                }
                break;
            case UPDATED:
                // Matches by id, so nothing changes when no row has that id.
                adapter.replacePodcast(podcast.id, podcast);
                break;
        }
    }

    /**
     * atEnd forces the message even when rows exist.
     */
    void updateEmptyView(boolean atEnd) {
        if (emptyText != null) {
            if (adapter.getItemCount() == 0 || atEnd) {
                // -1 means no message for other types; the view then keeps its current visibility.
                int resourceId = -1;
                if (type == 0) {
                    resourceId = R.string.empty_podcasts_default;
                } else if (type == 1) {
                    resourceId = R.string.empty_podcasts_search;
                }
                if (resourceId >= 0) {
                    emptyText.setText(resourceId);
                    emptyText.setVisibility(View.VISIBLE);
                }
            } else {
                emptyText.setVisibility(View.GONE);
            }
        }
    }

    void onSubscriptionToggled(PodcastItem podcast) {
        // The toast and the broadcast happen only when store returns true. isInDb afterwards picks
        // the subscribed or unsubscribed message and ADDED or REMOVED, and the broadcast reaches
        // this fragment again through onPodcastChanged.
        if (podcast != null && PodcastItem.store(podcast)) {
            Icons.showToast(podcast.isInDb() ? MediaUtils.getString(R.string.msg_subscribed) : MediaUtils.getString(R.string.msg_unsubscribed));
            DbHub.getInstance().postPodcastUpdate(podcast, podcast.isInDb() ? ChangeType.ADDED : ChangeType.REMOVED, UpdateFlag.DEFAULT);
        }
    }

    void setRefreshing(boolean refreshing) {
        // Showing is posted, and RefreshRunnable checks loadTask again when it runs. Hiding
        // happens at once and disables the swipe gesture again.
        if (refreshing && !refreshLayout.isRefreshing()) {
            refreshLayout.post(new RefreshRunnable(this));
        } else if (!refreshing && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
            refreshLayout.setEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(logTag, "onCreateView");
        this.container = container;

        // get the type of content
        final Bundle args = getArguments();
        type = args.getInt("arg_type");
        if (type == 1) {
            query = args.getString("search_query");
        }

        // inflate UI and prepare views
        final View rootView = inflater.inflate(R.layout.podcast_list_fragment, container, false);
        emptyText = (TextView) rootView.findViewById(R.id.empty_list_text);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        // Swipe is off, so the layout serves only as a spinner; it is enabled just while
        // RefreshRunnable shows it.
        refreshLayout.setEnabled(false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_list);
        recyclerView.setHasFixedSize(true);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        layoutManager = new LinearLayoutManager(rootView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new PodcastAdapter(this, rootView.getContext());
        recyclerView.setAdapter(adapter);

        // initially check subscription status
        if (type == 1) {
            // The observer and listener are fields that outlive the view, so they are reused when
            // the view is created again.
            if (updateObserver == null) {
                updateObserver = new PodcastUpdateObserver(this);
            }
            updateObserver.bind();
        }

        // subscribe for changes
        if (listener == null) {
            listener = new PodcastUpdateListener(this);
        }
        // Added on every onCreateView and removed in onDestroyView, keeping exactly one
        // registration per view.
        DbHub.getInstance().addPodcastListener(listener);

        // Has to come after the adapter and emptyText are set, since refresh uses both.
        refresh();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(logTag, "onDestroyView");
        // Cancelling stops the feed from adding rows after the view is gone.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (updateObserver != null) {
            // Only unbinds; the observer object is kept for the next onCreateView.
            updateObserver.unbind();
        }
        if (listener != null) {
            DbHub.getInstance().removePodcastListener(listener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(logTag, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag, "onResume");
    }

}
