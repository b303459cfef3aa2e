package com.tornedex.lucidpod.service;

import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.cache.EpisodeNavigator;
import com.tornedex.lucidpod.cache.EpisodeItem;
import com.tornedex.lucidpod.cache.PodcastItem;
import com.tornedex.lucidpod.ui.Icons;

/**
 * Maps media session transport controls onto the static Player and keeps the notification's play
 * or pause action in step.
 */
class MediaSessionCallback extends MediaSessionCompat.Callback {
    private static final String TAG = "PlayerService";
    private static final String ACTION_PLAY = "action_play";
    private static final String ACTION_PAUSE = "action_pause";

    final PlayerService service;

    MediaSessionCallback(PlayerService service) {
        super();
        this.service = service;
    }

    @Override
    public void onFastForward() {
        super.onFastForward();

        Log.d(TAG, "MediaSessionCallback.onFastForward");

        // The notification offers the opposite of the state being entered: Pause while playing,
        // Play while paused.
        service.showNotification(service.createNotificationAction(Icons.resolveThemeResource(R.attr.ic_pause_big), "Pause", ACTION_PAUSE));
        // Forward skips 30 seconds and rewind 10. seekBy clamps to the episode bounds, and resume
        // restarts playback if it was paused.
        Player.seekBy(30000);
        Player.resume();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "MediaSessionCallback.onPause");

        service.showNotification(service.createNotificationAction(Icons.resolveThemeResource(R.attr.ic_play_big), "Play", ACTION_PLAY));
        Player.pause();
    }

    @Override
    public void onPlay() {
        super.onPlay();

        Log.d(TAG, "MediaSessionCallback.onPlay");

        service.showNotification(service.createNotificationAction(Icons.resolveThemeResource(R.attr.ic_pause_big), "Pause", ACTION_PAUSE));
        Player.resume();
    }

    @Override
    public void onRewind() {
        super.onRewind();

        Log.d(TAG, "MediaSessionCallback.onRewind");

        service.showNotification(service.createNotificationAction(Icons.resolveThemeResource(R.attr.ic_pause_big), "Pause", ACTION_PAUSE));
        Player.seekBy(-10000);
        Player.resume();
    }

    @Override
    public void onSeekTo(long pos) {
        super.onSeekTo(pos);

        Log.d(TAG, "MediaSessionCallback.onSeekTo");

        Player.seekTo((int) pos);
    }

    @Override
    public void onSetRating(RatingCompat rating) {
        super.onSetRating(rating);
        //Nothing to do here...
    }

    @Override
    public void onSkipToNext() {
        super.onSkipToNext();

        Log.d(TAG, "MediaSessionCallback.onSkipToNext");

        // When playNextEpisode returns false, playback pauses instead.
        if (!service.playNextEpisode()) {
            onPause();
        }
    }

    @Override
    public void onSkipToPrevious() {
        super.onSkipToPrevious();

        Log.d(TAG, "MediaSessionCallback.onSkipToPrevious");

        EpisodeItem prevEpisode = EpisodeNavigator.getInstance().findPreviousEpisode(service.episode);

        if (prevEpisode != null) {
            service.episode = prevEpisode;
            // If no podcast is found, the service already points at the previous episode but
            // nothing is played.
            service.podcast = PodcastItem.findById(prevEpisode.getPodcastId());

            if (service.podcast != null) {
                Player.play(service.episode);
                service.showNotification(service.createNotificationAction(Icons.resolveThemeResource(R.attr.ic_pause_big), "Pause", ACTION_PAUSE));
            }
        } else {
            onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d(TAG, "MediaSessionCallback.onStop");

        // The player stops first, then the notification is removed and the episode and podcast
        // references are cleared.
        Player.stop();
        service.cancelNotification();

        service.episode = null;
        service.podcast = null;
    }
}
