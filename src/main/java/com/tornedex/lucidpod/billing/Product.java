/*
 * Pairs a display title with its store sku. The purchased flag is the only mutable field and
 * starts false.
 */
package com.tornedex.lucidpod.billing;

/**
 * A product offered in the donate dialog.
 */
public class Product
{
    public final String title;
    public final String sku;
    public boolean purchased = false;

    public Product(String title, String sku)
    {
        this.title = title;
        this.sku = sku;
    }
}
