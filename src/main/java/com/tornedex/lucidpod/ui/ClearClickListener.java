/*
 * Click handler for the player sheet's clear button, which logs the click and calls
 * PlayerService.stop without checking the current playback state.
 */
package com.tornedex.lucidpod.ui;

import android.util.Log;
import android.view.View;

import com.tornedex.lucidpod.service.PlayerService;

class ClearClickListener implements View.OnClickListener
{
  final PlayerBottomSheet owner;

  ClearClickListener(PlayerBottomSheet playerBottomSheet)
  {
    owner = playerBottomSheet;
  }

  @Override
  public void onClick(View v)
  {
    Log.d("PlayerBottomSheet", "onClickClear");
    PlayerService.stop();
  }
}
