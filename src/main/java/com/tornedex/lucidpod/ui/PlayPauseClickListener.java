/*
 * Play/pause handler shared by both play buttons of the player sheet. Only the PAUSED state leads
 * to PlayerService.play. Every other state, including a null state before any update arrives,
 * calls PlayerService.pause.
 */
package com.tornedex.lucidpod.ui;

import android.util.Log;
import android.view.View;

import com.tornedex.lucidpod.service.PlaybackState;
import com.tornedex.lucidpod.service.PlayerService;

class PlayPauseClickListener implements View.OnClickListener
{
  final PlayerBottomSheet owner;

  PlayPauseClickListener(PlayerBottomSheet playerBottomSheet)
  {
    owner = playerBottomSheet;
  }

  @Override
  public void onClick(View v)
  {
    Log.d("PlayerBottomSheet", "onClickPlayPause");
    if (owner.playerState == PlaybackState.PAUSED) {
      PlayerService.play();
    } else {
      PlayerService.pause();
    }
  }
}
