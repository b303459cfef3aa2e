/*
 * Feeds player service callbacks into a PlayerBottomSheet. An episode change sets the seek bar's
 * range and position. A state change records playerState, shows or hides the panel, and then
 * updates the status line, title line limits, play/pause icons and episode title in both the brief
 * and full layouts.
 */
package com.tornedex.lucidpod.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.tornedex.lucidpod.MediaUtils;
import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.cache.EpisodeItem;
import com.tornedex.lucidpod.service.PlaybackState;
import com.tornedex.lucidpod.service.PlayerServiceConnection;

class PlayerUpdateListener extends PlayerServiceConnection
{
  final PlayerBottomSheet owner;

  PlayerUpdateListener(PlayerBottomSheet playerBottomSheet, Context context)
  {
    super(context);
    owner = playerBottomSheet;
  }

  @Override
  public void onEpisodeChanged(EpisodeItem episode)
  {
    // seekBar stays null until the panel is inflated. Episode changes that arrive before then are
    // dropped, not replayed.
    if (owner.seekBar != null) {
      // The bar's range and progress use whatever unit getDuration and getPlayPosition return.
      // SeekBarListener passes values in that same unit back to seekTo.
      owner.seekBar.setMax(episode.getDuration());
      owner.seekBar.setProgress(episode.getPlayPosition());
      Log.d("PlayerBottomSheet", "position = " + episode.getPlayPosition());
    }
  }

  @Override
  public void onStateChanged(EpisodeItem episode, PlaybackState state)
  {
    Log.d("PlayerBottomSheet", "onStateUpdate: " + state);
    owner.playerState = state;
    // STOPPED and FINISHED hide the panel, and every other state shows it, inflating it on the
    // first visible state. This call comes before the panel check below, so a freshly inflated
    // panel is updated at once.
    owner.setPlayerVisible(state != PlaybackState.STOPPED &&
      state != PlaybackState.FINISHED);
    // The panel is null here only when the state is hidden and no panel was ever inflated, and
    // then nothing below runs.
    if (owner.panel != null) {
      String statusLine;
      // The pause icon is the default. Only PAUSED switches to the play icon, matching
      // PlayPauseClickListener, which plays only from PAUSED.
      int iconAttr = R.attr.ic_pause_big;
      switch (state) {
        case BUFFERING:
          statusLine = MediaUtils.getString(R.string.buffering);
          // While buffering the bar shows indeterminate progress, and every other state turns that
          // off again.
          owner.seekBar.setIndeterminate(true);
          break;
        case ERROR:
          statusLine = MediaUtils.getString(R.string.corrupted);
          owner.seekBar.setIndeterminate(false);
          break;
        case PLAYING:
          statusLine = null;
          owner.seekBar.setIndeterminate(false);
          break;
        case PAUSED:
          iconAttr = R.attr.ic_play_big;
          statusLine = null;
          owner.seekBar.setIndeterminate(false);
          break;
        default:
          statusLine = null;
          owner.seekBar.setIndeterminate(false);
      }
      // When there is a status line (BUFFERING or ERROR), titles are limited to one line to make
      // room for it in both layouts.
      if (statusLine != null) {
        owner.titleView.setMaxLines(1);
        owner.secondTitleView.setMaxLines(1);
        owner.statusView.setText(statusLine);
        owner.statusView.setVisibility(View.VISIBLE);
        owner.secondStatusView.setText(statusLine);
        owner.secondStatusView.setVisibility(View.VISIBLE);
      } else {
        // Default is two lines max
        owner.titleView.setMaxLines(2);
        owner.secondTitleView.setMaxLines(2);
        owner.statusView.setVisibility(View.GONE);
        owner.secondStatusView.setVisibility(View.GONE);
      }
      owner.playPauseButton.setImageResource(Icons.resolveThemeResource(iconAttr));
      owner.fullPlayPauseButton.setImageResource(Icons.resolveThemeResource(iconAttr));
      // A null episode keeps the previously shown title.
      if (episode != null) {
        owner.titleView.setText(episode.getInfo().title);
        owner.secondTitleView.setText(episode.getInfo().title);
      }
    }
  }
}
