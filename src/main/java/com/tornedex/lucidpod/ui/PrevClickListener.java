/*
 * Previous-track button handler for the player sheet. Each click calls
 * PlayerService.skipToPrevious whatever the sheet's playback state.
 */
package com.tornedex.lucidpod.ui;

import android.view.View;

import com.tornedex.lucidpod.service.PlayerService;

class PrevClickListener implements View.OnClickListener
{
  final PlayerBottomSheet owner;

  PrevClickListener(PlayerBottomSheet playerBottomSheet)
  {
    owner = playerBottomSheet;
  }

  @Override
  public void onClick(View v)
  {
    PlayerService.skipToPrevious();
  }
}
