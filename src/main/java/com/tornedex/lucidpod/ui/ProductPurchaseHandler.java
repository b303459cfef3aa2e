/*
 * Turns a chosen product index into a billing purchase made for the activity.
 */
package com.tornedex.lucidpod.ui;

import android.util.Log;

import com.tornedex.lucidpod.AppConfig;
import com.tornedex.lucidpod.billing.Product;

class ProductPurchaseHandler implements ProductSelectionListener
{
	final BaseActivity activity;

	ProductPurchaseHandler(BaseActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onProductSelected(int index)
	{
		// A negative index, such as the -1 from PurchaseCancelClickListener, means no purchase.
		// Otherwise the product is looked up by index and bought by its sku, and an unknown index
		// is logged.
		if (index >= 0) {
			Product product = AppConfig.getBillingManager().getProduct(index);
			if (product != null) AppConfig.getBillingManager().purchase(activity, product.sku);
			else Log.e("BaseMenuActivity", "Can't buy unknown product!");
		}
	}
}
