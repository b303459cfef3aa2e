/*
 * Shared base for screens. setupToolbar installs a layout and its toolbar as the action bar, and
 * the options menu routes donate, feedback, search and up to their handlers. The donate dialog
 * reads the billing manager's product list and hands the chosen option to ProductPurchaseHandler.
 * Every activity result is passed back to the billing manager so that a purchase begun from that
 * dialog can finish. The feedback dialog hands its answer to FeedbackDialogListener.
 */
package com.tornedex.lucidpod.ui;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.tornedex.lucidpod.AppConfig;
import com.tornedex.lucidpod.MediaUtils;
import com.tornedex.lucidpod.R;
import com.tornedex.lucidpod.billing.Product;

import java.util.List;

/**
 * Base activity that supplies the shared toolbar and the main menu: donate, feedback, search and
 * up.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The listener opens the e-mail draft only when the user confirms.
     */
    private void showFeedbackDialog() {
        Icons.showOptionDialog(this,
                MediaUtils.getString(R.string.miss_feature), MediaUtils.getString(R.string.miss_feature_details),
                MediaUtils.getString(R.string.feedback), new FeedbackDialogListener(this));
    }

    /**
     * Lists one option per product and marks purchased ones. The middle option is preselected: 5
     * products give index 2, and 4 give 2. With no product list, it only logs.
     */
    private void showDonateDialog() {
        // Each call asks AppConfig for the billing manager, which creates it on first use.
        final List products = AppConfig.getBillingManager().getProducts();
        if (products != null) {
            final String[] options = new String[products.size()];
            for (int i = 0; i < products.size(); i++) {
                // Assumes getProduct(i) uses the same order as getProducts.
                Product product = AppConfig.getBillingManager().getProduct(i);
                // A purchased product keeps its title with the localized paid label appended in
                // parentheses.
                options[i] = product.title + (product.purchased ? " (" + MediaUtils.getString(R.string.payed) + ")" : "");
            }
            Icons.showChoiceDialog(this,
                    MediaUtils.getString(R.string.donate_title),
                    "", options, options.length / 2,
                    new ProductPurchaseHandler(this));
        } else {
            Log.e("BaseMenuActivity", "No known products to buy!");
        }
    }

    /**
     * The content view is set first because the toolbar lives in that layout. The up arrow shows
     * unless suppressed.
     */
    protected void setupToolbar(int id, boolean suppressBackArrow) {
        setContentView(id);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Passing suppressBackArrow as true, as MainActivity does, keeps the up arrow hidden on
        // the top-level screen.
        if (actionBar != null && !suppressBackArrow) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result to the billing manager so the purchase flow can complete.
        AppConfig.getBillingManager().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to end dispatch; any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_donate:
                showDonateDialog();
                return true;
            case R.id.action_miss_feature:
                showFeedbackDialog();
                return true;
            case R.id.action_search:
                SearchActivity.openSearch(this);
                return true;
            // The up arrow enabled in setupToolbar acts like the back key, returning to the
            // previous screen.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
