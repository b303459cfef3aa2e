/*
 * Static UI helpers that tint drawables, resolve theme attributes, decode bitmaps, show toasts and
 * build two-button alert dialogs, all reading resources through the shared AppConfig.context. The
 * dialog helpers wrap the caller's listener in click adapters, so both buttons report back to it.
 * The choice dialog first stores the preselected index in dialogChoice, package-visible state that
 * its row and confirm listeners can read. showToastResource keeps the last toast it made, so each
 * new one cancels the one before.
 */
package com.tornedex.lucidpod.ui;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.Toast;

import com.tornedex.lucidpod.AppConfig;
import com.tornedex.lucidpod.MediaUtils;
import com.tornedex.lucidpod.R;

/**
 * Static UI helpers built on the application context. Those that assert require
 * AppConfig.context to be set.
 */
public class Icons {

    /**
     * Selection for the choice dialog; -1 until showChoiceDialog first runs, then reset to its
     * initial choice on every call.
     */
    static int dialogChoice = -1;

    /**
     * Set only by showToastResource; toasts from showToast are not stored here and so are never
     * cancelled by it.
     */
    private static Toast currentToast = null;

    public static int getColor(int id) {
        assert AppConfig.context != null;
        return AppConfig.context.getResources().getColor(id);
    }

    public static Drawable getTintedDrawable(int iconId, int colorId) {
        // iconId is resolved as a theme attribute first, so callers pass an attribute id, not a
        // drawable id.
        return tintDrawable(ContextCompat.getDrawable(AppConfig.context, Icons.resolveThemeResource(iconId)), colorId);
    }

    public static Drawable tintDrawable(Drawable icon, int colorId) {
        assert AppConfig.context != null;
        // Wrapping and then mutating gives this drawable its own state, so the tint does not
        // spread to other drawables loaded from the same resource.
        Drawable wrapped = DrawableCompat.wrap(icon);
        Drawable copy = wrapped.mutate();
        DrawableCompat.setTint(copy, AppConfig.context.getResources().getColor(colorId));
        return copy;
    }

    public static void showConfirmDialog(AppCompatActivity activity, String title, String details, DialogResultListener callback) {
        // Same as showOptionDialog, with the positive button labelled by R.string.ok.
        showOptionDialog(activity, title, details, MediaUtils.getString(R.string.ok), callback);
    }


    public static void showOptionDialog(AppCompatActivity activity, String title, String details, String choice, DialogResultListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
                .setMessage(details)
                .setPositiveButton(choice, new OkClickListener(callback))
                .setNegativeButton(R.string.cancel, new DialogCancelClickListener(callback));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showChoiceDialog(AppCompatActivity activity, String title, String details, String[] items, int choice, ProductSelectionListener callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Stored before the dialog opens, so confirming without touching a row still leaves the
        // preselected index in place.
        dialogChoice = choice;
        builder.setTitle(title)
                .setSingleChoiceItems(items, choice, new ProductSelectionClickListener())
                .setPositiveButton(R.string.ok, new PurchaseConfirmClickListener(callback))
                .setNegativeButton(R.string.cancel, new PurchaseCancelClickListener(callback));
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * index follows compound drawable order: 0 left, 1 top, 2 right, 3 bottom. The other three
     * sides are set to null, not kept.
     */
    public static void tintCompoundDrawable(Button view, int index, int colorId) {
        Drawable[] original = view.getCompoundDrawables();
        Drawable tinted = tintDrawable(original[index], colorId);
        switch (index) {
            case 0:
                view.setCompoundDrawablesWithIntrinsicBounds(tinted, null, null, null);
                break;
            case 1:
                view.setCompoundDrawablesWithIntrinsicBounds(null, tinted, null, null);
                break;
            case 2:
                view.setCompoundDrawablesWithIntrinsicBounds(null, null, tinted, null);
                break;
            case 3:
                view.setCompoundDrawablesWithIntrinsicBounds(null, null, null, tinted);
                break;
            default:
                break;
        }
    }

    public static void showToast(CharSequence text) {
        assert AppConfig.context != null;
        Toast.makeText(AppConfig.context, text, Toast.LENGTH_SHORT).show();
    }

    public static int resolveThemeResource(int resId) {
        assert AppConfig.context != null;
        final Resources.Theme theme = AppConfig.context.getTheme();
        // Reads the attribute from the R.style.AppTheme style, not only the context's current
        // theme; out is 0 when the style does not define it.
        final TypedArray ta = theme.obtainStyledAttributes(R.style.AppTheme, new int[]{resId});
        final int out = ta.getResourceId(0, 0);
        // Returns the TypedArray to its pool; this has to come after the value is read.
        ta.recycle();
        return out;
    }

    public static Bitmap decodeBitmap(int resid) {
        assert AppConfig.context != null;
        return BitmapFactory.decodeResource(AppConfig.context.getResources(), resid);
    }

    public static void showToastResource(int resId) {
        assert AppConfig.context != null;
        // Cancelling the previous toast makes rapid calls replace each other instead of queueing
        // one after another.
        if (currentToast != null) {
            currentToast.cancel();
        }
        currentToast = Toast.makeText(AppConfig.context, MediaUtils.getString(resId), Toast.LENGTH_SHORT);
        currentToast.show();
    }

}
