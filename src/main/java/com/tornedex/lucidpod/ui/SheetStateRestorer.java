/*
 * Runnable that PlayerBottomSheet posts on its panel after inflation. It applies the shared
 * lastSheetState to the sheet's behavior, so the sheet reopens expanded or collapsed as it was
 * last left.
 */
package com.tornedex.lucidpod.ui;

import android.util.Log;

class SheetStateRestorer implements Runnable
{
  final PlayerBottomSheet owner;

  SheetStateRestorer(PlayerBottomSheet playerBottomSheet)
  {
    owner = playerBottomSheet;
  }

  @Override
  public void run()
  {
    Log.d("PlayerBottomSheet", "lastSheetState=" + PlayerBottomSheet.lastSheetState);
    owner.sheetBehavior.setState(PlayerBottomSheet.lastSheetState);
  }
}
