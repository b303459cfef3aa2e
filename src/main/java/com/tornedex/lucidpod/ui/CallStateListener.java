/*
 * Listens for telephony call-state changes: when the phone rings it calls
 * PlayerService.pauseForFocusLoss, and when the line returns to idle it calls
 * PlayerService.resumeAfterFocusGain.
 */
package com.tornedex.lucidpod.ui;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.tornedex.lucidpod.service.PlayerService;

class CallStateListener extends PhoneStateListener
{
  final MainActivity owner;

  CallStateListener(MainActivity mainActivity)
  {
    owner = mainActivity;
  }

  @Override
  public void onCallStateChanged(int state, String incomingNumber)
  {
    // CALL_STATE_OFFHOOK matches neither branch, so answering a call leaves playback as the
    // ringing branch left it.
    if (state == TelephonyManager.CALL_STATE_RINGING) {
      // Phone ringing
      PlayerService.pauseForFocusLoss();
    } else if (state == TelephonyManager.CALL_STATE_IDLE) {
      // Phone idle / Not ringing or in call
      PlayerService.resumeAfterFocusGain();
    }
    super.onCallStateChanged(state, incomingNumber);
  }
}
