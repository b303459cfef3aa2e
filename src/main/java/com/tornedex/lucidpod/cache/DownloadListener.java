/*
 * Callback receiving an episode together with its new download state.
 */
package com.tornedex.lucidpod.cache;

public interface DownloadListener
{
    void onStateChanged(EpisodeItem episode, DownloadState state);
}
