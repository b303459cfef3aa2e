/*
 * Binds one podcast row and opens its episode list when the row is tapped. bind reloads the icon
 * only when the row shows a different podcast. For search lists it also starts a background
 * subscription check for each row not yet loaded. The subscribe button appears only in search
 * lists and the episode counters only in the subscribed list.
 */
package com.tornedex.lucidpod.ui;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tornedex.lucidpod.MediaUtils;
import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.cache.PodcastItem;
import com.tornedex.lucidpod.service.BackgroundService;

public class PodcastViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    final PodcastAdapter adapter;
    /**
     * The podcast currently bound; null before the first bind, which onClick checks for.
     */
    PodcastItem podcast;

    public PodcastViewHolder(PodcastAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        itemView.setOnClickListener(this);
        Button btn = (Button) itemView.findViewById(R.id.btn_subscribe);
        // In type 0 lists updateSubscribeButton hides the button, so it gets no listener.
        if (adapter.fragment.type == 1) {
            btn.setOnClickListener(new SubscribeClickListener(this, adapter, btn));
        }
    }

    void updateSubscribeButton(Button button) {
        // isInDb decides the label: subscribed rows get the secondary inverse color, unsubscribed
        // rows the highlight color.
        if (adapter.fragment.type == 1 && podcast != null) {
            if (podcast.isInDb()) {
                button.setText(MediaUtils.getString(R.string.btn_subscribed));
                button.setTextColor(ContextCompat.getColor(adapter.fragment.getContext(), R.color.textSecondaryInverse));
            } else {
                button.setText(MediaUtils.getString(R.string.btn_subscribe));
                button.setTextColor(ContextCompat.getColor(adapter.fragment.getContext(), R.color.textHighlight));
            }
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    private void updateEpisodeCounts(TextView newEpisodesView, TextView downloadedEpisodesView) {
        if (adapter.fragment.type == 0) {
            // Each counter is shown only when above zero; with unfinishedCount 0 the text is set
            // to "0" but the view is hidden.
            newEpisodesView.setText(Integer.toString(podcast.unfinishedCount));
            newEpisodesView.setVisibility(podcast.unfinishedCount > 0 ? View.VISIBLE : View.GONE);
            downloadedEpisodesView.setText(Integer.toString(podcast.downloadedCount));
            downloadedEpisodesView.setVisibility(podcast.downloadedCount > 0 ? View.VISIBLE : View.GONE);
        } else {
            newEpisodesView.setVisibility(View.GONE);
            downloadedEpisodesView.setVisibility(View.GONE);
        }
    }

    public void bind(PodcastItem curPodcast) {
        // Compared with hasSameId, so rebinding the same podcast after replacePodcast keeps the
        // current icon and skips reloading it.
        final boolean isNewPodcast = podcast == null || !podcast.hasSameId(curPodcast);
        podcast = curPodcast;
        if (adapter.fragment.type == 1) {
            // A check starts on each bind while loaded is false.
            if (!podcast.loaded) {
                BackgroundService.startPodcastSubscriptionCheck(podcast);
            }
        }
        if (isNewPodcast) {
            final ImageView icon = (ImageView) itemView.findViewById(R.id.podcast_icon);
            icon.setImageResource(R.drawable.ic_menu_settings);
            final int iconSize = MediaUtils.getDimensionPixelSize(R.dimen.podcast_icon);
            icon.setImageBitmap(null);
            // Search icons are cached in memory only and subscribed ones also on disk. The title's
            // first character is passed too, so an empty title throws here.
            ImageLoader.getInstance().loadImage(podcast.details.imageUrl, icon, iconSize, iconSize,
                    (adapter.fragment.type == 1) ? CacheLevel.MEMORY_ONLY : CacheLevel.MEMORY_AND_DISK, podcast.details.title.charAt(0));
        }
        ((TextView) itemView.findViewById(R.id.title)).setText(podcast.details.title);
        ((TextView) itemView.findViewById(R.id.author)).setText(podcast.details.author);
        final Button btn = (Button) itemView.findViewById(R.id.btn_subscribe);
        updateSubscribeButton(btn);
        final TextView newEpisodesView = (TextView) itemView.findViewById(R.id.new_episodes_count);
        final TextView downloadedEpisodesView = (TextView) itemView.findViewById(R.id.downloaded_episodes_count);
        updateEpisodeCounts(newEpisodesView, downloadedEpisodesView);
    }

    @Override
    public void onClick(View view) {
        if (podcast != null) {
            // Uses the context the adapter was built with.
            EpisodeListActivity.launch(adapter.context, podcast);
        }
    }

}
