package com.tornedex.lucidpod.service;

import com.tornedex.lucidpod.cache.EpisodeItem;

/**
 * Callbacks from Player for state changes and for episode snapshots with position and duration.
 */
public interface PlayerListener {
    void onStateChanged(EpisodeItem item, PlaybackState state);
    void onEpisodeChanged(EpisodeItem item);
}
