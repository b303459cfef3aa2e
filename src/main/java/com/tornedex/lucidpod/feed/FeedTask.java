package com.tornedex.lucidpod.feed;

import android.os.AsyncTask;

/*
    Base class for future request tasks that single-publish values from an RSS feed
 */
public abstract class FeedTask extends AsyncTask<String,ProgressUpdate,Void> {

    private FeedListener listener = null;

    // Creates a generic feed that can be later can be loaded positionally
    public FeedTask(FeedListener listener) {
        this.listener = listener;
    }

    // The listener passed in to this task
    public FeedListener getListener() {
        return listener;
    }

    // The async task to load an episode into cache from a feed
    protected abstract Void load(String... params);

    // Publishes the given item as it is loaded
    protected void publishValue(Object item) {
        // Items are dropped once cancelled, so the listener gets no updates after cancel.
        if (!isCancelled()) {
            // Position -1 means no position, and deliverProgress routes it to onItemReady.
            ProgressUpdate pu = new ProgressUpdate(this, item, -1);
            publishProgress(pu);
        }
    }

    // Publishes the given item as it is loaded at the given position
    protected void publishValue(Object item, int pos) {
        if (!isCancelled()) {
            ProgressUpdate pu = new ProgressUpdate(this, item, pos);
            publishProgress(pu);
        }
    }

    // Complete the execution
    protected void complete(Void result) {
        notifyListener(-1);
    }

    // Called back from load(), to update single value, within UI thread
    protected void deliverProgress(ProgressUpdate... pu) {
        // Only the first update is used. publishValue always passes exactly one.
        ProgressUpdate p = pu[0];
        // Position 0 is a valid index, so the split is between -1 and 0.
        if (p.position >= 0)
            listener.onItemAt(p.value, p.position);
        else
            listener.onItemReady(p.value);
    }

    // Notify listener when the operation completes
    protected void notifyListener(int podcastId) {
        // The listener is dereferenced without a check, so it must be non-null.
        listener.onFinished(isCancelled(), podcastId);
    }

    @Override
    protected Void doInBackground(String... params) {
        // This runs on a background thread, while onPostExecute and onProgressUpdate run on the UI
        // thread.
        return load(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        // AsyncTask calls onCancelled instead of this after cancel().
        complete(result);
    }

    @Override
    protected void onProgressUpdate(ProgressUpdate... values) {
        deliverProgress(values);
    }

}
