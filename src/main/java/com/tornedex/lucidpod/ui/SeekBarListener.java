/*
 * Sends a seek only when the user lifts their finger from the player sheet's seek bar, passing the
 * bar's final progress to onSeekRequested. Progress changes while dragging, and changes set from
 * code, send nothing.
 */
package com.tornedex.lucidpod.ui;

import android.widget.SeekBar;

class SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
  final PlayerBottomSheet owner;

  SeekBarListener(PlayerBottomSheet playerBottomSheet)
  {
    owner = playerBottomSheet;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress,
                                boolean fromUser)
  {
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar)
  {
    owner.onSeekRequested(owner.seekBar.getProgress());
  }
}
