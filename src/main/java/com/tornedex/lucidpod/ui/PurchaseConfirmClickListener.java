/*
 * Confirm button handler that passes on the index last stored in Icons.dialogChoice by
 * ProductSelectionClickListener.
 */
package com.tornedex.lucidpod.ui;

import android.content.DialogInterface;

final class PurchaseConfirmClickListener implements DialogInterface.OnClickListener
{
	final ProductSelectionListener callback;

	PurchaseConfirmClickListener(ProductSelectionListener listener)
	{
		callback = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		callback.onProductSelected(Icons.dialogChoice);
	}
}
