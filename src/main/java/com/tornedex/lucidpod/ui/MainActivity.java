/*
 * Builds the launcher screen: a tabbed pager, a player bottom sheet inside the root container, and
 * a phone call state listener, then starts the RSS sync scheduler. The sheet is registered only
 * while the screen is in the foreground, between onResume and onPause. The call listener is
 * detached in onDestroy so the telephony service stops calling into a finished activity.
 */
package com.tornedex.lucidpod.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.service.BackgroundService;

/**
 * The launcher screen: My podcasts and In progress in tabs, with the player sheet below them.
 */
public class MainActivity extends BaseActivity
{
  private PlayerBottomSheet playerSheet;
  private CallStateListener callStateListener;

  public static Intent createIntent(Context context)
  {
    return new Intent(context, MainActivity.class);
  }

  @Override protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Passing true hides the up arrow, because this is the top-level screen.
    setupToolbar(R.layout.main_activity, true);
    ViewPager viewPager = (ViewPager) findViewById(R.id.pager_container);
    viewPager.setAdapter(new MainPagerAdapter(this, getSupportFragmentManager()));
    TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
    tabLayout.setupWithViewPager(viewPager);
    playerSheet = new PlayerBottomSheet((ViewGroup) findViewById(R.id.root_container));

    callStateListener = new CallStateListener(this);
    // The same listener object must be passed again with LISTEN_NONE in onDestroy to stop these
    // callbacks.
    telephonyManager().listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    // Runs on every onCreate, so it is also reached whenever the activity is recreated.
    BackgroundService.startRssSyncScheduler();
  }

  private TelephonyManager telephonyManager()
  {
    return (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    playerSheet.unregister();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    playerSheet.register();
  }

  @Override
  protected void onDestroy()
  {
    telephonyManager().listen(callStateListener, PhoneStateListener.LISTEN_NONE);
    super.onDestroy();
  }
}
