package com.tornedex.lucidpod.service;

import com.tornedex.lucidpod.cache.EpisodeItem;

/**
 * Registered with Player for PlayerService. Passes each event on to the service's own listeners.
 */
class PlayerServiceListener implements PlayerListener {

    final PlayerService service;

    PlayerServiceListener(PlayerService service) {
        this.service = service;
    }

    @Override
    public void onEpisodeChanged(EpisodeItem episode) {
        for (PlayerListener listener : PlayerService.listeners) {
            listener.onEpisodeChanged(episode);
        }
    }

    @Override
    public void onStateChanged(EpisodeItem episode, PlaybackState state) {
        for (PlayerListener listener : PlayerService.listeners) {
            listener.onStateChanged(episode, state);
        }

        // On a finished episode the service tries to continue. If it cannot, the notification is
        // removed.
        if (state == PlaybackState.FINISHED) {
            if (!service.playNextEpisode()) {
                service.cancelNotification();
            }
        }
    }
}
