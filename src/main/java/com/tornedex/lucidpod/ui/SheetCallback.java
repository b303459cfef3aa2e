/*
 * Cross-fades the brief and full layouts of the player sheet as it slides, and records where it
 * settles. The full layout's alpha equals the slide offset and the brief layout's alpha is one
 * minus it, so at 0.25 the brief layout is 0.75 opaque and the full one 0.25. Once the sheet
 * settles expanded or collapsed, the unused layout is set INVISIBLE and lastSheetState is updated
 * for the next sheet to restore.
 */
package com.tornedex.lucidpod.ui;

import android.support.design.widget.BottomSheetBehavior;
import android.view.View;

class SheetCallback extends BottomSheetBehavior.BottomSheetCallback
{
  final PlayerBottomSheet owner;
  final View briefView;
  final View fullView;

  SheetCallback(PlayerBottomSheet playerBottomSheet, View brief, View full)
  {
    owner = playerBottomSheet;
    briefView = brief;
    fullView = full;
  }

  @Override
  public void onSlide(View bottomSheet, float slideOffset) {
    float alpha = 1 - slideOffset;
    // While sliding, layouts are only made visible, never hidden. Hiding waits for onStateChanged,
    // so neither layout disappears mid-drag.
    if (alpha > 0 && (briefView
      .getVisibility() != View.VISIBLE)) {
      briefView.setVisibility(View.VISIBLE);
    }
    if (slideOffset > 0 && (fullView
      .getVisibility() != View.VISIBLE)) {
      fullView.setVisibility(View.VISIBLE);
    }
    briefView.setAlpha(alpha);
    fullView.setAlpha(slideOffset);
    // Keeps the pager padding in step with the sheet's position on every slide.
    owner.applySlideOffset(slideOffset);
  }

  @Override
  public void onStateChanged(View bottomSheet, int newState) {
    switch (newState) {
      case BottomSheetBehavior.STATE_EXPANDED:
        PlayerBottomSheet.lastSheetState = newState;
        if (briefView
          .getVisibility() == View.VISIBLE) {
          briefView.setVisibility(View.INVISIBLE);
        }
        if (fullView.getVisibility() != View.VISIBLE) {
          fullView.setVisibility(View.VISIBLE);
        }
        break;
      case BottomSheetBehavior.STATE_COLLAPSED:
        PlayerBottomSheet.lastSheetState = newState;
        if (briefView.getVisibility() != View.VISIBLE) {
          briefView.setVisibility(View.VISIBLE);
        }
        if (fullView.getVisibility() == View.VISIBLE) {
          fullView.setVisibility(View.INVISIBLE);
        }
        break;
      // Dragging, settling and other states leave both the visibility and lastSheetState
      // unchanged.
      default:
        return;
    }
  }
}
