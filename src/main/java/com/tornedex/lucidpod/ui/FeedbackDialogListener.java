/*
 * Acts on the feedback dialog's answer by starting an e-mail compose intent whose subject is the
 * missing-feature text.
 */
package com.tornedex.lucidpod.ui;

import android.content.Intent;
import android.net.Uri;

import com.tornedex.lucidpod.MediaUtils;
import com.tornedex.lucidpod.R;

/**
 * On OK opens an e-mail draft about the missing feature; CANCEL does nothing.
 */
class FeedbackDialogListener implements DialogResultListener
{
  final BaseActivity activity;

  FeedbackDialogListener(BaseActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onResult(DialogResult result)
  {
    if (result == DialogResult.OK) {
      // ACTION_SENDTO with a bare mailto URI limits the choice to e-mail apps and leaves the
      // recipient empty.
      Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
      intent.putExtra(Intent.EXTRA_SUBJECT, MediaUtils.getString(R.string.miss_feature));
      activity.startActivity(intent);
    }
  }
}
