package com.tornedex.lucidpod.feed;

/*
    Interface for loading feed items
 */
public interface FeedListener {
    // Called back when an item is loaded into the feed
    void onItemReady(Object item);
    // Called back when an item is loaded into the feed at some index
    void onItemAt(Object item, int pos);
    // Called back after the load is completed. The flag indicates if it was cancelled.
    void onFinished(boolean cancelled, int podcastId);
}
