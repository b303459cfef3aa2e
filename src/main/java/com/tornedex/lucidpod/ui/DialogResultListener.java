/*
 * Callback that receives the OK or CANCEL outcome of a dialog.
 */
package com.tornedex.lucidpod.ui;

public interface DialogResultListener
{
	void onResult(DialogResult result);
}
