/*
 * Click handler for a row's cancel button: when the holder currently has an episode bound, asks
 * the list fragment to delete that episode's download.
 */
package com.tornedex.lucidpod.ui;

import android.view.View;

class CancelClickListener implements View.OnClickListener {

    final EpisodeViewHolder holder;
    final EpisodeAdapter adapter;

    CancelClickListener(EpisodeViewHolder holder, EpisodeAdapter adapter) {
        super();
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {

        if (this.holder.episode != null) {
            this.holder.adapter.fragment.deleteDownload(this.holder.episode);
        }
    }
}
