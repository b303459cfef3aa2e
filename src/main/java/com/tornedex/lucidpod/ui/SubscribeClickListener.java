/*
 * Handles the subscribe button of a search row: it asks the fragment to toggle and store the
 * holder's current podcast, then redraws the button straight away from that podcast's updated
 * state.
 */
package com.tornedex.lucidpod.ui;

import android.view.View;
import android.widget.Button;

class SubscribeClickListener implements View.OnClickListener {
    final PodcastViewHolder holder;
    final PodcastAdapter adapter;
    final Button button;

    SubscribeClickListener(PodcastViewHolder holder, PodcastAdapter adapter, Button button) {
        this.holder = holder;
        this.adapter = adapter;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        holder.adapter.fragment.onSubscriptionToggled(holder.podcast);
        holder.updateSubscribeButton(button);
    }
}
