/*
 * Cancel button handler that reports -1, which ProductPurchaseHandler treats as no purchase.
 */
package com.tornedex.lucidpod.ui;

import android.content.DialogInterface;

final class PurchaseCancelClickListener implements DialogInterface.OnClickListener
{
	final ProductSelectionListener callback;

	PurchaseCancelClickListener(ProductSelectionListener listener)
	{
		callback = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		callback.onProductSelected(-1);
	}
}
