/*
 * Checks on the app executor whether a podcast is already subscribed by looking for a duplicate in
 * the PodcastCache. The lookup runs in the background and its result goes through publishProgress.
 * onProgressUpdate then passes the original podcast, the match and a status to the callback on the
 * main thread.
 */
package com.tornedex.lucidpod.cache;

import android.os.AsyncTask;
import android.util.Log;

import com.tornedex.lucidpod.AppConfig;

public class PodcastSubscriptionTask extends AsyncTask<Void, PodcastItem, Void> {
  private SubscriptionAction action;
  private PodcastItem podcast = null;
  private SubscriptionCallback callback = null;

  private PodcastSubscriptionTask(SubscriptionAction action, PodcastItem podcast) {
    this.action = action;
    this.podcast = podcast;
  }

  public static void syncPodcastSubscription(PodcastItem podcast, SubscriptionCallback listener) {
    assert podcast != null && listener != null;

    PodcastSubscriptionTask task = new PodcastSubscriptionTask(SubscriptionAction.SYNC_PODCAST_SUBSCRIPTION, podcast);
    task.setCallback(listener);
    task.executeOnExecutor(AppConfig.getExecutor());
  }

  private void setCallback(SubscriptionCallback listener) {
    callback = listener;
  }

  protected Void runTask(Void... params) {
    Log.d("PodcastDbTask", "Started: action=" + action + " podcastId=" + podcast.id);
    // Publishes a single value, possibly null, which reportSubscription reads as podcasts[0].
    publishProgress(PodcastCache.getInstance().findDuplicate(podcast));
    return null;
  }

  protected void reportSubscription(PodcastItem... podcasts) {
    switch (action) {
      case SYNC_PODCAST_SUBSCRIPTION:
        // A found duplicate means subscribed, and null means not subscribed.
        callback.onDbTaskFinished(podcast, podcasts[0], podcasts[0] != null ? SubscriptionStatus.PODCAST_SUBSCRIBED : SubscriptionStatus.PODCAST_NOT_SUBSCRIBED);
        break;
    }
  }

  @Override
  protected Void doInBackground(Void... params) {
    return runTask(params);
  }

  @Override
  protected void onProgressUpdate(PodcastItem... podcasts) {
    reportSubscription(podcasts);
  }

}
