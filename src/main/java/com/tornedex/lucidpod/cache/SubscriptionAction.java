/*
 * Names the single job a PodcastSubscriptionTask can run.
 */
package com.tornedex.lucidpod.cache;

enum SubscriptionAction {
  SYNC_PODCAST_SUBSCRIPTION;
}
