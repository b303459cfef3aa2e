/*
 * Holds three fixed donation products by index and SKU. purchase only logs, activity results are
 * never handled, and only markPurchased sets a product's purchased flag.
 */
package com.tornedex.lucidpod.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the app store's billing service, which is not rebuilt here. It lists a fixed set of
 * donation products and answers every purchase as unpaid: the product stays unpurchased. Only a
 * test's own call to markPurchased may mark one purchased.
 */
public class BillingManager
{
    private final List<Product> products = new ArrayList<>();

    public BillingManager(Context context)
    {
        products.add(new Product("Small donation", "donate_small"));
        products.add(new Product("Medium donation", "donate_medium"));
        products.add(new Product("Large donation", "donate_large"));
    }

    public List<Product> getProducts()
    {
        return products;
    }

    public Product getProduct(int index)
    {
        return index >= 0 && index < products.size() ? products.get(index) : null;
    }

    /**
     * The store is not reached: the purchase is refused and nothing is bought.
     */
    public void purchase(Activity activity, String sku)
    {
        Log.d("BillingManager", "purchase refused (stand-in): " + sku);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    /**
     * For tests only.
     */
    public void markPurchased(String sku)
    {
        for (Product product : products)
            if (product.sku.equals(sku))
                product.purchased = true;
    }
}
