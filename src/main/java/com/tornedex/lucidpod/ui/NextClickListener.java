/*
 * Next-track button handler for the player sheet. Each click calls PlayerService.skipToNext
 * whatever the sheet's playback state.
 */
package com.tornedex.lucidpod.ui;

import android.view.View;

import com.tornedex.lucidpod.service.PlayerService;

class NextClickListener implements View.OnClickListener
{
  final PlayerBottomSheet owner;

  NextClickListener(PlayerBottomSheet playerBottomSheet)
  {
    owner = playerBottomSheet;
  }

  @Override
  public void onClick(View v)
  {
    PlayerService.skipToNext();
  }
}
