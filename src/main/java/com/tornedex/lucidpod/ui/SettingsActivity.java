/*
 * Settings screen that only inflates its layout with a toolbar through setupToolbar and adds no
 * logic of its own.
 */
package com.tornedex.lucidpod.ui;

import android.os.Bundle;

import com.tornedex.lucidpod.R;

public class SettingsActivity extends BaseActivity
{
  @Override
  protected void onCreate(Bundle b)
  {
    super.onCreate(b);
    setupToolbar(R.layout.settings_activity, false);
  }
}
