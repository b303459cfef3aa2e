/*
 * Click handler for a row's download button: when the holder currently has an episode bound, asks
 * the list fragment to download that episode.
 */
package com.tornedex.lucidpod.ui;

import android.view.View;

class DownloadClickListener implements View.OnClickListener {

    final EpisodeViewHolder holder;
    final EpisodeAdapter adapter;

    DownloadClickListener(EpisodeViewHolder holder, EpisodeAdapter adapter) {
        super();
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {

        if (this.holder.episode != null) {
            this.holder.adapter.fragment.downloadEpisode(this.holder.episode);
        }
    }
}
