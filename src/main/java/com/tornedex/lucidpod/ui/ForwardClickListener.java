/*
 * Fast-forward button handler for the player sheet. It reads the owner's playerState and calls
 * PlayerService.fastForward only while PLAYING or PAUSED, so clicks in any other state do nothing.
 */
package com.tornedex.lucidpod.ui;

import android.util.Log;
import android.view.View;

import com.tornedex.lucidpod.service.PlaybackState;
import com.tornedex.lucidpod.service.PlayerService;

class ForwardClickListener implements View.OnClickListener
{
  final PlayerBottomSheet owner;

  ForwardClickListener(PlayerBottomSheet playerBottomSheet)
  {
    owner = playerBottomSheet;
  }

  @Override
  public void onClick(View v)
  {
    Log.d("PlayerBottomSheet", "onClickForward");
    if (owner.playerState == PlaybackState.PLAYING ||
      owner.playerState == PlaybackState.PAUSED) {
      PlayerService.fastForward();
    }
  }
}
