/*
 * Whole-row click handler that asks the list fragment to play the holder's current episode,
 * passing it on even when it is null.
 */
package com.tornedex.lucidpod.ui;

import android.view.View;

class ItemClickListener implements View.OnClickListener {

    final EpisodeViewHolder holder;
    final EpisodeAdapter adapter;

    ItemClickListener(EpisodeViewHolder holder, EpisodeAdapter adapter) {
        super();
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {

        this.holder.adapter.fragment.playEpisode(this.holder.episode);
    }
}
