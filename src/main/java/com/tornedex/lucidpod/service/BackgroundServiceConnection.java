package com.tornedex.lucidpod.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.tornedex.lucidpod.cache.DownloadListener;
import com.tornedex.lucidpod.cache.DownloadState;
import com.tornedex.lucidpod.cache.EpisodeItem;
import com.tornedex.lucidpod.cache.PodcastItem;
import com.tornedex.lucidpod.cache.SubscriptionCallback;
import com.tornedex.lucidpod.cache.SubscriptionStatus;
import com.tornedex.lucidpod.feed.FeedListener;

/**
 * Binds a context to BackgroundService and registers for download, subscription and feed events
 * while bound. The event handlers here are empty hooks.
 */
public class BackgroundServiceConnection implements ServiceConnection, FeedListener, DownloadListener, SubscriptionCallback {
    private final String logTag = "BackgroundServiceConn";
    private Context context = null;
    private BackgroundService service = null;

    public BackgroundServiceConnection(Context context) {
        this.context = context;
    }

    /**
     * service must be non-null here. Both callers only reach this while connected.
     */
    private void detachListeners() {
        service.removeDownloadListener(this);
        service.removeDbTaskListener(this);
        service.removeRssFeedListener(this);
    }

    public void bind() {
        Intent intent = new Intent(context, BackgroundService.class);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDbTaskFinished(PodcastItem fakeItem, PodcastItem realItem, SubscriptionStatus status) {

    }

    public void addEpisode(EpisodeItem item) {

    }

    public void insertEpisode(EpisodeItem item, int position) {

    }

    @Override
    public void onStateChanged(EpisodeItem item, DownloadState state) {

    }

    @Override
    public void onItemReady(Object item) {
        addEpisode((EpisodeItem)item);
    }

    @Override
    public void onItemAt(Object item, int position) {
        insertEpisode((EpisodeItem)item, position);
    }

    @Override
    public void onFinished(boolean cancelled, int podcastId) {

    }

    /**
     * Does nothing when not connected, so a second call or a call before connection is ignored.
     */
    public void unbind() {
        if (service != null) {
            detachListeners();
            context.unbindService(this);
            service = null;

            Log.d(logTag, "BackgroundServiceConnection unbound");
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast holds only for a LocalBinder, that is, an in-process bind to BackgroundService.
        this.service = ((LocalBinder) service).getService();

        // Listen for download status changes
        this.service.addDownloadListener(this);
        this.service.addDbTaskListener(this);
        this.service.addRssFeedListener(this);

        Log.d(logTag, "BackgroundServiceConnection connected");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing service here makes a later unbind() do nothing.
        detachListeners();
        service = null;

        Log.d(logTag, "BackgroundServiceConnection disconnected");
    }
}
