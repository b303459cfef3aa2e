/*
 * Manages the player panel shown as a bottom sheet over a pager. It inflates the panel the first
 * time playback becomes visible, wires each button and the seek bar to its listener, and pads the
 * pager so its content stays above the sheet. A PlayerUpdateListener connected to the player
 * service drives it: state updates set playerState and call setPlayerVisible. The click listeners
 * later read playerState to decide whether seeking, rewinding or fast-forwarding is allowed.
 * register and unregister bind and unbind that connection and must follow the host's resume and
 * pause.
 */
package com.tornedex.lucidpod.ui;

import android.content.Context;
import android.support.design.widget.BottomSheetBehavior;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.service.PlaybackState;
import com.tornedex.lucidpod.service.PlayerService;
import com.tornedex.lucidpod.service.PlayerServiceConnection;

public class PlayerBottomSheet
{
  private final String logTag = "PlayerBottomSheet";
  private Context context;
  private ViewGroup container;
  /**
   * Built once in the constructor. register and unregister bind and unbind it repeatedly over the
   * host's lifetime.
   */
  private PlayerServiceConnection playerListener;
  private View pagerContainer;
  /**
   * Null until inflatePanel runs. PanelClickListener and SheetStateRestorer dereference it, and
   * they only exist once the panel has been inflated.
   */
  BottomSheetBehavior sheetBehavior;
  View panel;
  /**
   * Static, so it is shared by every sheet instance. SheetCallback updates it only on the expanded
   * and collapsed states, and a newly inflated sheet reopens in that state. It starts collapsed.
   */
  static int lastSheetState = BottomSheetBehavior.STATE_COLLAPSED;

  /**
   * These view references are filled by inflatePanel and stay null before it runs.
   * PlayerUpdateListener checks seekBar or panel before touching them.
   */
  SeekBar seekBar;
  ImageButton playPauseButton;
  ImageButton fullPlayPauseButton;
  TextView titleView;
  TextView statusView;
  TextView secondTitleView;
  TextView secondStatusView;
  /**
   * Null until the first state update from the service. Until then, seek, rewind and fast-forward
   * requests are ignored and play/pause calls pause.
   */
  PlaybackState playerState;

  public PlayerBottomSheet(ViewGroup container)
  {
    this.context = container.getContext();
    this.container = container;
    // The pager must be a descendant of the container. Otherwise pagerContainer is null and the
    // padding calls fail.
    this.pagerContainer = this.container.findViewById(R.id.pager_container);
    playerListener = new PlayerUpdateListener(this, context);
  }

  void onSeekRequested(int value)
  {
    Log.d(logTag, "onSeekChange: " + value);
    // Seeks requested while buffering, stopped or in error are dropped.
    if (playerState == PlaybackState.PLAYING ||
        playerState == PlaybackState.PAUSED) {
      PlayerService.seekTo(value);
    }
  }

  /**
   * Pads the pager by the sheet's current height so the content stays above the sheet. The offset
   * interpolates linearly from the peek height at 0 to the panel height at 1. Example: with a peek
   * height of 100, a height of 400 and slideOffset 0.5, the padding is 250.
   */
  void applySlideOffset(float slideOffset)
  {
    // Adjust the pager container according to the new panel
    // state/position so that the fragment underneath does not move
    if (panel != null) {
      float layoutHeight = panel.getHeight();
      float offset = sheetBehavior.getPeekHeight() +
        (slideOffset * (layoutHeight - sheetBehavior.getPeekHeight()));
      // Only the bottom padding changes, and the cast truncates, so an offset of 250.7 becomes 250
      // pixels.
      pagerContainer.setPadding(0, 0, 0, (int) (offset));
    }
  }

  private void bindClear(ImageButton btn)
  {
    btn.setOnClickListener(new ClearClickListener(this));
  }

  private void bindRewind(ImageButton btn)
  {
    btn.setOnClickListener(new RewindClickListener(this));
  }

  private void bindForward(ImageButton btn)
  {
    btn.setOnClickListener(new ForwardClickListener(this));
  }

  private void bindPrevious(ImageButton btn)
  {
    btn.setOnClickListener(new PrevClickListener(this));
  }

  private void bindNext(ImageButton btn)
  {
    btn.setOnClickListener(new NextClickListener(this));
  }

  private void bindPlayPause(ImageButton btn)
  {
    btn.setOnClickListener(new PlayPauseClickListener(this));
  }

  private void inflatePanel()
  {
    // Inflation happens once per sheet. Later visibility changes only toggle the existing panel.
    if (panel == null) {
      // The layout is attached directly to the container, so the panel is found afterwards by its
      // id.
      View.inflate(context, R.layout.player_bottom_sheet, container);
      panel = container.findViewById(R.id.player_bottom_panel);
      sheetBehavior = BottomSheetBehavior.from(panel);
      // Posting defers setting the restored state until after inflation finishes, instead of
      // changing the sheet state in the middle of setting it up.
      panel.post(new SheetStateRestorer(this));

      final View briefPanel = container.findViewById(R.id.brief_panel);
      final View fullPanel = container.findViewById(R.id.full_panel);
      // The starting layout follows the last settled state: COLLAPSED shows the brief panel and
      // any other value shows the full panel. For example, EXPANDED makes brief INVISIBLE and full
      // VISIBLE.
      boolean useBriefLayout = lastSheetState == BottomSheetBehavior.STATE_COLLAPSED;
      briefPanel.setVisibility(useBriefLayout ? View.VISIBLE : View.INVISIBLE);
      fullPanel.setVisibility(useBriefLayout ? View.INVISIBLE : View.VISIBLE);

      sheetBehavior.setBottomSheetCallback(new SheetCallback(this, briefPanel, fullPanel));

      panel.setOnClickListener(new PanelClickListener(this));
      seekBar = (SeekBar) panel.findViewById(R.id.player_seekbar);
      playPauseButton = (ImageButton) panel.findViewById(R.id.btn_play_pause);
      fullPlayPauseButton = (ImageButton) panel.findViewById(R.id.btn_play_pause2);
      titleView = (TextView) panel.findViewById(R.id.episode_title);
      statusView = (TextView) panel.findViewById(R.id.status_line);
      secondTitleView = (TextView) panel.findViewById(R.id.episode_title2);
      secondStatusView = (TextView) panel.findViewById(R.id.status_line2);

      seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
      // The brief and full layouts each have their own play/pause, rewind and forward buttons,
      // bound to the same listener types. Next, previous and clear are bound once.
      bindPlayPause(playPauseButton);
      bindPlayPause(fullPlayPauseButton);
      bindClear((ImageButton) panel.findViewById(R.id.btn_clear));
      bindRewind((ImageButton) panel.findViewById(R.id.btn_replay));
      bindRewind((ImageButton) panel.findViewById(R.id.btn_replay2));
      bindForward((ImageButton) panel.findViewById(R.id.btn_forward));
      bindForward((ImageButton) panel.findViewById(R.id.btn_forward2));
      bindNext((ImageButton) panel.findViewById(R.id.btn_next));
      bindPrevious((ImageButton) panel.findViewById(R.id.btn_prev));
    }
  }

  void setPlayerVisible(boolean visible)
  {
    Log.d(logTag, "setPlayerPanelEnabled: " + visible);
    if (visible) {
      if (panel == null) {
        inflatePanel();
      } else {
        panel.setVisibility(View.VISIBLE);
      }
      // The padding matches the last settled state: EXPANDED gives offset 1, the full panel
      // height, and anything else gives 0, the peek height.
      applySlideOffset(lastSheetState ==
        BottomSheetBehavior.STATE_EXPANDED ? 1f : 0f);
    } else if (panel != null) {
      // Hiding also removes the padding, so the pager regains the full height.
      panel.setVisibility(View.GONE);
      pagerContainer.setPadding(0, 0, 0, 0);
    }
  }

  public void register()
  {
    playerListener.bind();
  }

  public void unregister()
  {
    playerListener.unbind();
  }
}
