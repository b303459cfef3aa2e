/*
 * Expands the player sheet when its panel is tapped, by setting the owner's BottomSheetBehavior to
 * STATE_EXPANDED. The panel only exists after inflatePanel, which also sets sheetBehavior.
 */
package com.tornedex.lucidpod.ui;

import android.support.design.widget.BottomSheetBehavior;
import android.view.View;

class PanelClickListener implements View.OnClickListener
{
  final PlayerBottomSheet owner;

  PanelClickListener(PlayerBottomSheet playerBottomSheet)
  {
    this.owner = playerBottomSheet;
  }

  @Override
  public void onClick(View v)
  {
    owner.sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
  }
}
