/*
 * Stores the tapped dialog item's index in Icons.dialogChoice, where PurchaseConfirmClickListener
 * reads it.
 */
package com.tornedex.lucidpod.ui;

import android.content.DialogInterface;

final class ProductSelectionClickListener implements DialogInterface.OnClickListener
{
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		Icons.dialogChoice = which;
	}
}
