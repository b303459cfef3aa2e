/*
 * Forwards each finished subscription task's old podcast, new podcast and status straight to
 * BackgroundService.dispatchDbTaskResult, which notifies every registered database-task listener.
 */
package com.tornedex.lucidpod.service;

import com.tornedex.lucidpod.cache.PodcastItem;
import com.tornedex.lucidpod.cache.SubscriptionCallback;
import com.tornedex.lucidpod.cache.SubscriptionStatus;

class DbTaskListenerAdapter implements SubscriptionCallback {
  final BackgroundService service;

  DbTaskListenerAdapter(BackgroundService service) {
    this.service = service;
  }

  @Override
  public void onDbTaskFinished(PodcastItem oldPodcast, PodcastItem newPodcast, SubscriptionStatus status) {
    service.dispatchDbTaskResult(oldPodcast, newPodcast, status);
  }
}
