/*
 * Applies player service callbacks to the rows of the list fragment on the main thread. Each
 * callback finds the listed copy of the player's episode by its two ids, updates that copy in
 * place and has the adapter redraw it. In type 2 lists the callbacks also change which rows appear
 * and their order: a resumable episode is inserted at the top, one no longer resumable is removed,
 * and one that starts playing or buffering moves to the top.
 */
package com.tornedex.lucidpod.ui;

import android.util.Log;

import com.tornedex.lucidpod.AppConfig;
import com.tornedex.lucidpod.cache.EpisodeItem;
import com.tornedex.lucidpod.service.PlaybackState;
import com.tornedex.lucidpod.service.PlayerServiceConnection;

class PlayerListener extends PlayerServiceConnection {

    final EpisodeListFragment fragment;

    PlayerListener(EpisodeListFragment frag) {
        super(AppConfig.context);
        this.fragment = frag;
    }

    @Override
    public void onEpisodeChanged(EpisodeItem curEpisode) {

        assert AppConfig.isMainThread();
        Log.d("EpisodeListFragment", "onPositionUpdate: " + curEpisode.getPlayPosition());

        EpisodeItem listedItem = this.fragment.adapter.getItem(
                curEpisode.getPodcastId(), curEpisode.getEpisodeId());

        // insert on top if not played fully, remove once played fully

        if (this.fragment.type == 2 && curEpisode.isInDatabase()) {

            // Inserts the player's own instance, so the updates below go to that object.
            if (listedItem == null && curEpisode.isResumable()) {
                this.fragment.adapter.insertItem(curEpisode, 0);
                listedItem = curEpisode;

            } else if (listedItem != null && !curEpisode.isResumable()) { // remove played fully
                // Clears the reference afterwards so no refresh is attempted for a row that is
                // gone.
                this.fragment.adapter.removeItem(listedItem);
                listedItem = null;
            }
        }

        if (listedItem != null) {
            // Copies duration and position into the listed instance, because bind computes the
            // percent label from them.
            listedItem.setDuration(curEpisode.getDuration());
            listedItem.setPlayPosition(curEpisode.getPlayPosition());
            this.fragment.adapter.refreshItem(listedItem);
        }
    }

    @Override
    public void onStateChanged(EpisodeItem curEpisode, PlaybackState state) {

        assert AppConfig.isMainThread();

        if (curEpisode != null) {
            EpisodeItem listedItem =
                    this.fragment.adapter.getItem(curEpisode.getPodcastId(), curEpisode.getEpisodeId());

            if (listedItem != null) {
                Log.d("EpisodeListFragment", "onStateUpdate: " + state + " : " + listedItem.getInfo().title);

                // Any other state only redraws the row.
                switch (state) {
                    case PLAYING: // no break
                        case BUFFERING:
                        if (this.fragment.type == 2) {
                            this.fragment.adapter.moveToTop(listedItem);
                        }
                        break;
                    case FINISHED:
                        // Marks the row finished, so its next bind shows the done label and faded
                        // styling.
                        listedItem.setPlayFinished(true);
                        break;
                }

                this.fragment.adapter.refreshItem(listedItem);
            }
        }
    }
}
