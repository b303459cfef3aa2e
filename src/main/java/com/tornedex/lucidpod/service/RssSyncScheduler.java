package com.tornedex.lucidpod.service;

import android.util.Log;

import com.tornedex.lucidpod.MediaUtils;
import com.tornedex.lucidpod.Preferences;
import com.tornedex.lucidpod.cache.PodcastCache;
import com.tornedex.lucidpod.cache.PodcastItem;

import java.util.Date;
import java.util.List;

/**
 * Self-rescheduling task: each pass re-posts itself on the service's RSS handler, so a single
 * initial post keeps checks running every interval milliseconds.
 */
class RssSyncScheduler implements Runnable {
    private static final String TAG = "BackgroundService";

    final BackgroundService service;
    final int interval;

    RssSyncScheduler(BackgroundService service, int interval) {
        this.service = service;
        this.interval = interval;
    }

    @Override
    public void run() {
        Log.d(TAG, "RssSyncScheduler tick");

        final List<PodcastItem> podcasts = PodcastCache.getInstance().getAllPodcasts();
        final Date now = new Date();

        for (PodcastItem podcast : podcasts) {
            // Hours since the podcast's last update. With the 12-hour threshold below, a podcast
            // updated 13 hours ago is checked on this tick.
            long hoursDiff = MediaUtils.hoursBetween(podcast.lastUpdate, now);

            Preferences.getInstance();

            // Podcasts not refreshed for 12 hours or more are checked again
            if (hoursDiff >= 12) {
                service.startRssFeed(podcast);
            }
        }

        // The delay counts from the end of this pass, so slow passes push the next one back.
        service.rssSyncHandler.postDelayed(this, interval);
    }
}
