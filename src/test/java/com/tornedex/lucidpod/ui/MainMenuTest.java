/*
 * Robolectric tests for the main screen's menu entries: the donate choice dialog, the
 * missing-feature dialog, search and the settings screen's up arrow. A new MainActivity is set up
 * before each test. Purchase requests are detected only through log messages under the
 * "BillingManager" tag, and started activities through the shadow's next started intent.
 */
package com.tornedex.lucidpod.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.tornedex.lucidpod.AppConfig;
import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest
{
    private AndroidHost host;
    private MainActivity activity;

    @Before
    public void start()
    {
        host = new AndroidHost(RuntimeEnvironment.getApplication());
        activity = Robolectric.setupActivity(MainActivity.class);
        host.settle();
    }

    /**
     * Fails unless the menu item was handled and its dialog is showing, then returns that dialog.
     */
    private AlertDialog openDialog(int menuId)
    {
        assertTrue(shadowOf(activity).clickMenuItem(menuId));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /**
     * True when any message logged under the "BillingManager" tag ends with the given text.
     */
    private boolean purchaseRequested(String sku)
    {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BillingManager"))
            if (item.msg.endsWith(sku))
                return true;
        return false;
    }

    @Test
    public void donateBuysTheChosenProductAndStaysUnpaid()
    {
        AlertDialog dialog = openDialog(R.id.action_donate);
        ListView list = dialog.getListView();
        // The list offers three products, and item 1 is preselected.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Small donation", list.getAdapter().getItem(0));
        assertEquals(1, list.getCheckedItemPosition());

        // After choosing item 2 and confirming, the log shows a request for "donate_large", but
        // product 2 is not marked purchased.
        shadowOf(list).performItemClick(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(purchaseRequested("donate_large"));
        assertFalse(AppConfig.getBillingManager().getProduct(2).purchased);
    }

    @Test
    public void donateCancelBuysNothingAndPurchasedProductIsMarked()
    {
        // A product marked purchased is labelled with " (paid)" in the list.
        AppConfig.getBillingManager().markPurchased("donate_small");
        AlertDialog dialog = openDialog(R.id.action_donate);
        assertEquals("Small donation (paid)", dialog.getListView().getAdapter().getItem(0));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertFalse(purchaseRequested("donate_"));
    }

    @Test
    public void missingFeatureOpensMailDraftOnOkOnly()
    {
        AlertDialog dialog = openDialog(R.id.action_miss_feature);
        // Cancelling the dialog starts no activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        dialog = openDialog(R.id.action_miss_feature);
        assertEquals("Send feedback", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Confirming starts an ACTION_SENDTO intent with a mailto URI and the dialog's subject.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Missing a feature?", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void searchOpensSearchScreenAndUpGoesBack()
    {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_search));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());

        // The search screen is built from the intent the menu started. Its up button finishes it.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        assertTrue(shadowOf(search).clickMenuItem(android.R.id.home));
        assertTrue(search.isFinishing());
    }

    @Test
    public void settingsShowsToolbarWithUpArrow()
    {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ActionBar bar = settings.getSupportActionBar();
        // The settings action bar has the DISPLAY_HOME_AS_UP bit set, and pressing home finishes
        // the screen.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
    }
}
