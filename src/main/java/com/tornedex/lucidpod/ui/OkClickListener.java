/*
 * Adapts a dialog's positive-button click to a DialogResultListener, always reporting
 * DialogResult.OK whatever button index arrives.
 */
package com.tornedex.lucidpod.ui;

import android.content.DialogInterface;

final class OkClickListener implements DialogInterface.OnClickListener {
    final DialogResultListener callback;

    OkClickListener(DialogResultListener callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.onResult(DialogResult.OK);
    }
}
