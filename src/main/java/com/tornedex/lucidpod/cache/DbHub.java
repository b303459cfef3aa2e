/*
 * Carries podcast and episode change notices from any thread to listeners on the main thread. The
 * post methods pack the item, change type and flag into a Message for a NotifyHandler bound to the
 * main looper. That handler decodes the message and calls notifyPodcastUi or notifyEpisodeUi,
 * which walk the matching listener list. The hub is a lazily created singleton, and listeners stay
 * registered until removed explicitly.
 */
package com.tornedex.lucidpod.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.tornedex.lucidpod.AppConfig;

import java.util.Vector;

// Distributes podcast/episode updates. Callbacks are performed
// in UI thread.
public class DbHub
{
    public synchronized void postPodcastUpdate(PodcastItem item, ChangeType type, UpdateFlag flag)
    {
        // Enum ordinals travel in arg1 and arg2 and are turned back into constants by
        // NotifyHandler in the same process.
        Message msg = handler.obtainMessage(podcastMessage, item);
        msg.arg1 = type.ordinal();
        msg.arg2 = flag.ordinal();
        msg.sendToTarget();
    }

    public synchronized void postEpisodeUpdate(EpisodeItem item, ChangeType type, UpdateFlag flag)
    {
        Message msg = handler.obtainMessage(episodeMessage, item);
        msg.arg1 = type.ordinal();
        msg.arg2 = flag.ordinal();
        msg.sendToTarget();
    }

    public void addEpisodeListener(EpisodeListener listener)
    {
        assert(listener != null);
        // A listener already present is not added again, so it is never called twice for one
        // change.
        if (!episodeListeners.contains(listener))
            episodeListeners.add(listener);
        else
            Log.w(LOGTAG, "setEpisodeListener: attempt to add duplicated.");
    }

    public void removeEpisodeListener(EpisodeListener listener)
    {
        episodeListeners.remove(listener);
    }

    public void addPodcastListener(PodcastListener listener)
    {
        assert(listener != null);
        if (!podcastListeners.contains(listener))
            podcastListeners.add(listener);
        else
            Log.w(LOGTAG, "setPodcastListener: attempt to add duplicated.");
    }

    public void removePodcastListener(PodcastListener listener)
    {
        podcastListeners.remove(listener);
    }

    public static synchronized DbHub getInstance()
    {
        if (instance == null)
            instance = new DbHub();
        return instance;
    }

    void notifyPodcastUi(PodcastItem item, ChangeType type, UpdateFlag flag)
    {
        // Called only from NotifyHandler on the main looper; the assert checks that rule when
        // assertions are enabled.
        assert(AppConfig.isMainThread());
        Log.v(LOGTAG, "notifyPodcastUpdateUiThread: " + item.details.title);
        // Vector's iterator is fail-fast, so adding or removing a podcast listener from inside
        // this loop throws ConcurrentModificationException.
        for (PodcastListener listener : podcastListeners)
            listener.onPodcastChanged(item, type, flag);
    }

    void notifyEpisodeUi(EpisodeItem item, ChangeType type, UpdateFlag flag)
    {
        assert(AppConfig.isMainThread());
        Log.v(LOGTAG, "notifyEpisodeUpdateUiThread: " + item.getInfo().title);
        for (EpisodeListener listener : episodeListeners)
            listener.onEpisodeChanged(item, type, flag);
    }

    private DbHub()
    {
        // Binding to the main looper is what puts every listener callback on the UI thread.
        handler = new NotifyHandler(this, Looper.getMainLooper());
    }

    private Handler handler;
    private Vector<PodcastListener> podcastListeners = new Vector<>();
    private Vector<EpisodeListener> episodeListeners = new Vector<>();
    /**
     * The message codes NotifyHandler.handleMessage tells apart.
     */
    static final int podcastMessage = 0;
    static final int episodeMessage = 1;

    private static DbHub instance = null;
    private static final String LOGTAG = "DbHub";
}
