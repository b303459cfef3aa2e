/*
 * Receives episode changes that DbHub delivers on the main thread.
 */
package com.tornedex.lucidpod.cache;

public interface EpisodeListener
{
    void onEpisodeChanged(EpisodeItem item, ChangeType type, UpdateFlag flag);
}
