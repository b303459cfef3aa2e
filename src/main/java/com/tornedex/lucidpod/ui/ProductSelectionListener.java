/*
 * Callback for a product choice; a negative index means the choice was cancelled.
 */
package com.tornedex.lucidpod.ui;

public interface ProductSelectionListener
{
	void onProductSelected(int index);
}
