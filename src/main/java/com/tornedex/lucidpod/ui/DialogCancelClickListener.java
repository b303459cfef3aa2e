/*
 * Adapts a dialog button click to the DialogResultListener callback. It always reports CANCEL and
 * ignores which dialog or button index fired it.
 */
package com.tornedex.lucidpod.ui;

import android.content.DialogInterface;

/**
 * Negative button handler; reports CANCEL to the callback whichever button label was used.
 */
final class DialogCancelClickListener implements DialogInterface.OnClickListener {

    final DialogResultListener callback;

    DialogCancelClickListener(DialogResultListener callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        callback.onResult(DialogResult.CANCEL);
    }
}
