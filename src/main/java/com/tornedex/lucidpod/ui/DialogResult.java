/*
 * The two outcomes a dialog reports to a DialogResultListener.
 */
package com.tornedex.lucidpod.ui;

public enum DialogResult
{
	OK,
	CANCEL
}
