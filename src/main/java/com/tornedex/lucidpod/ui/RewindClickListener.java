/*
 * Rewind button handler for the player sheet. It calls PlayerService.rewind only while the owner's
 * playerState is PLAYING or PAUSED, and ignores clicks in every other state, including before any
 * state arrives.
 */
package com.tornedex.lucidpod.ui;

import android.util.Log;
import android.view.View;

import com.tornedex.lucidpod.service.PlaybackState;
import com.tornedex.lucidpod.service.PlayerService;

class RewindClickListener implements View.OnClickListener
{
  final PlayerBottomSheet owner;

  RewindClickListener(PlayerBottomSheet playerBottomSheet)
  {
    owner = playerBottomSheet;
  }

  @Override
  public void onClick(View v)
  {
    Log.d("PlayerBottomSheet", "onClickRewind");
    if (owner.playerState == PlaybackState.PLAYING ||
      owner.playerState == PlaybackState.PAUSED) {
      PlayerService.rewind();
    }
  }
}
