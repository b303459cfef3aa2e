/*
 * Outcome of a subscription check: whether a duplicate was found.
 */
package com.tornedex.lucidpod.cache;

public enum SubscriptionStatus { PODCAST_SUBSCRIBED, PODCAST_NOT_SUBSCRIBED; }
