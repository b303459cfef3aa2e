/*
 * Fills one episode row: a date badge or podcast icon, the title, a play-progress label, the play
 * and download buttons and the download progress, using the global player state to choose between
 * play and pause icons. The constructor attaches the row's click listeners once. Each listener
 * reads the holder's current episode when clicked, so a recycled holder forwards clicks for
 * whatever item was bound last. bind can run again for the same episode when the adapter reports a
 * change, and it compares the new item with the previous one so the podcast icon is not reloaded.
 */
package com.tornedex.lucidpod.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tornedex.lucidpod.MediaUtils;
import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.cache.EpisodeItem;
import com.tornedex.lucidpod.cache.PodcastCache;
import com.tornedex.lucidpod.cache.PodcastItem;
import com.tornedex.lucidpod.service.BackgroundService;
import com.tornedex.lucidpod.service.Player;
import com.tornedex.lucidpod.service.PlaybackState;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class EpisodeViewHolder extends RecyclerView.ViewHolder {

    final EpisodeAdapter adapter;
    /**
     * Null until the first bind; the listeners read it at click time.
     */
    EpisodeItem episode;
    private View itemView;
    /**
     * Month abbreviation above day number on two lines, in the default locale.
     */
    private DateFormat dateFormat = new SimpleDateFormat("MMM\nd", Locale.getDefault());

    public EpisodeViewHolder(EpisodeAdapter adapter, View itemView) {
        super(itemView);

        this.adapter = adapter;
        this.itemView = itemView;

        this.itemView.setOnClickListener(new ItemClickListener(this, adapter));
        this.itemView.setOnLongClickListener(new ItemLongClickListener(this, adapter));
        this.itemView.findViewById(R.id.btn_download).
                setOnClickListener(new DownloadClickListener(this, adapter));
        this.itemView.findViewById(R.id.btn_play).
                setOnClickListener(new PlayClickListener(this, adapter));
        this.itemView.findViewById(R.id.btn_cancel).
                setOnClickListener(new CancelClickListener(this, adapter));

        this.episode = null;
    }

    public void bind(EpisodeItem item) {

        // Computed before the field is replaced, so it compares with the previously bound episode;
        // true on the first bind.
        boolean isDifferent = this.episode == null || !this.episode.isSameEpisode(item);
        boolean isFinished = item.isPlayFinished();
        // Finished episodes get a date badge at about half opacity, 125 out of 255.
        int alpha = (isFinished) ? 125 : 255;

        this.episode = item;

        EpisodeItem curEpisode = Player.getCurrentEpisode();
        PlaybackState state = Player.getState();

        // Pause shows only while the player is buffering or playing and its current episode is
        // this row's episode.
        boolean isPlaying =
                (state == PlaybackState.BUFFERING || state == PlaybackState.PLAYING)
                        && this.episode.isSameEpisode(curEpisode);

        Log.d("EpisodeListFragment", "bind: type= " + adapter.fragment.type + "; " + this.episode.getInfo().title + "; " +
                "playFinished=" + this.episode.isPlayFinished() + "; item=" + this.episode);

        // check if episode is downloaded

        if (this.episode.hasDownloadFile()) {
            // Asks the background service to check the download file each time a row that has one
            // is bound, including a rebind of the same episode.
            BackgroundService.startEpisodeDownloadCheck(
                    this.episode.getPodcastId(), this.episode.getEpisodeId());
        }

        // Fill pubdate block

        TextView pubDateView = (TextView) itemView.findViewById(R.id.pub_date);
        ImageView iconView = (ImageView) itemView.findViewById(R.id.podcast_icon);

        // Type 2 lists show the podcast icon in place of the date badge; every other type shows
        // the badge and hides the icon.
        if (adapter.fragment.type != 2) {

            iconView.setVisibility(View.GONE);
            String header;

            if (this.episode.getInfo().pubDate != null) {
                header = dateFormat.format(this.episode.getInfo().pubDate);
            } else { // no publication date
                // With no publication date, the badge shows the first letter of the title,
                // upper-cased.
                header = this.episode.getInfo().title.toUpperCase().charAt(0) + "";
            }

            // mutate gives this row its own drawable state, so setting its color and alpha leaves
            // other views that share the background unchanged; the color is derived from the
            // header text.
            GradientDrawable bg = (GradientDrawable) pubDateView.getBackground().mutate();
            bg.setColor(MediaUtils.getColor(header, 0.5F, 0.4F, 3));
            bg.setAlpha(alpha);
            pubDateView.setText(header);
        } else { // show podcast icon
            // Skipped when the same episode is rebound, so progress updates do not restart the
            // icon load.
            if (isDifferent) {
                PodcastItem podcast =
                        PodcastCache.getInstance().getPodcast(this.episode.getPodcastId());

                if (podcast != null) {
                    pubDateView.setVisibility(View.GONE);

                    int iconSize = MediaUtils.getDimensionPixelSize(R.dimen.podcast_icon);
                    // Clears the recycled view's old icon before the asynchronous load starts.
                    iconView.setImageBitmap(null);

                    ImageLoader.getInstance().loadImage(
                            podcast.details.imageUrl, iconView, iconSize, iconSize, CacheLevel.MEMORY_AND_DISK,
                            podcast.details.title.charAt(0));
                }
            }
        }

        // Show episode name

        TextView nameView = (TextView) itemView.findViewById(R.id.name);
        nameView.setText(this.episode.getInfo().title);
        int txtColor = isFinished ? R.color.textSecondary : R.color.textPrimary;
        nameView.setTextColor(Icons.getColor(txtColor));

        // Set play/download button labels

        String formattedProgress;

        // Label is done, new when not resumable, otherwise a percentage: a position of 30000 with
        // a duration of 120000 gives 3000000 / 120000 = 25%.
        if (this.episode.isPlayFinished()) {
            formattedProgress = MediaUtils.getString(R.string.play_progress_done);
        } else if (!this.episode.isResumable()) {
            formattedProgress = MediaUtils.getString(R.string.play_progress_new);
        } else {
            long percents = this.episode.getPlayPosition() * 100 / this.episode.getDuration();
            formattedProgress = Integer.toString((int) percents) + "%";
        }

        // Buttons use the accent color only for unfinished episodes of a podcast stored in the
        // database.
        int buttonColor = (!this.episode.isPlayFinished() && adapter.fragment.podcast.isInDb()) ?
                R.color.accent : R.color.textSecondary;

        Button btn = (Button) itemView.findViewById(R.id.btn_play);
        // Play is hidden when a stored podcast's episode has no download file; for a podcast not
        // in the database it is always shown.
        if (!this.episode.hasDownloadFile() && adapter.fragment.podcast.isInDb()) {
            btn.setVisibility(View.INVISIBLE);
        } else {
            btn.setText(formattedProgress);

            Drawable icon =
                    (isPlaying) ? Icons.getTintedDrawable(R.attr.ic_pause, buttonColor) :
                    Icons.getTintedDrawable(R.attr.ic_play, buttonColor);

            btn.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            Icons.tintCompoundDrawable(btn, 1, buttonColor);
            btn.setVisibility(View.VISIBLE);
        }

        btn = (Button) itemView.findViewById(R.id.btn_download);
        // Download is hidden on the download tab and for podcasts not in the database.
        if (this.episode.isDownloadTab() || !adapter.fragment.podcast.isInDb()) {
            btn.setVisibility(View.INVISIBLE);
        } else {
            Icons.tintCompoundDrawable(btn, 1, buttonColor);
            btn.setText(formattedProgress);
            btn.setVisibility(View.VISIBLE);
        }

        // Show download progress

        btn = (Button) itemView.findViewById(R.id.btn_cancel);
        ProgressBar progress = (ProgressBar) itemView.findViewById(R.id.progress_bar);

        // While a download is pending, the cancel button shows the bytes received so far. The bar
        // becomes determinate once any bytes have arrived, with the episode's size as its maximum,
        // and both values are cast to int.
        if (this.episode.isDownloadPending()) {
            Icons.tintCompoundDrawable(btn, 1, R.color.textSecondary);
            btn.setVisibility(View.VISIBLE);
            btn.setText(MediaUtils.formatFileSize(this.episode.getDownloadedSize()));

            progress.setVisibility(View.VISIBLE);

            if (this.episode.getDownloadedSize() > 0) {
                progress.setIndeterminate(false);
                progress.setMax((int) this.episode.getInfo().size);
                progress.setProgress((int) this.episode.getDownloadedSize());
            } else {
                progress.setIndeterminate(true);
            }
        } else {
            btn.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.GONE);
        }
    }
}
