/*
 * Long-press handler that opens the fragment's episode menu, anchored to the pressed view, for a
 * bound episode stored in the database.
 */
package com.tornedex.lucidpod.ui;

import android.view.View;

class ItemLongClickListener implements View.OnLongClickListener {

    final EpisodeViewHolder holder;
    final EpisodeAdapter adapter;

    ItemLongClickListener(EpisodeViewHolder holder, EpisodeAdapter adapter) {
        super();
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public boolean onLongClick(View view) {

        if (this.holder.episode != null && this.holder.episode.isInDatabase()) {
            this.holder.adapter.fragment.showEpisodeMenu(this.holder.episode, view);
        }

        // Always reports the long press as consumed, even when no menu was opened.
        return true;
    }
}
