/*
 * Click handler for a row's play button: when the holder currently has an episode bound, asks the
 * list fragment to play that episode.
 */
package com.tornedex.lucidpod.ui;

import android.view.View;

class PlayClickListener implements View.OnClickListener {

    final EpisodeViewHolder holder;
    final EpisodeAdapter adapter;

    PlayClickListener(EpisodeViewHolder holder, EpisodeAdapter adapter) {
        super();
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {

        if (this.holder.episode != null) {
            this.holder.adapter.fragment.playEpisode(this.holder.episode);
        }
    }
}
