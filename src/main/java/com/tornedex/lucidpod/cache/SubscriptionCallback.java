/*
 * Receives the outcome of a PodcastSubscriptionTask subscription check.
 */
package com.tornedex.lucidpod.cache;

public interface SubscriptionCallback {
  void onDbTaskFinished(PodcastItem oldPodcast, PodcastItem newPodcast, SubscriptionStatus status);
}
