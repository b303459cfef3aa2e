/*
 * Receives podcast changes that DbHub delivers on the main thread.
 */
package com.tornedex.lucidpod.cache;

public interface PodcastListener
{
    void onPodcastChanged(PodcastItem item, ChangeType type, UpdateFlag flag);
}
