/*
 * Sets up process-wide state when the app starts. onCreate stores the application context in a
 * static field and initialises the database helper with it. The static helpers here and in other
 * classes then read that field, so none of them may run before onCreate. The billing manager is
 * built lazily on first request and then shared by every screen.
 */
package com.tornedex.lucidpod;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.tornedex.lucidpod.billing.BillingManager;
import com.tornedex.lucidpod.cache.DbHelper;

import java.util.concurrent.Executor;

/**
 * The app's Application: holds the application context and the services shared by every screen.
 */
public class AppConfig extends Application
{
    /**
     * Null until onCreate runs. MediaUtils, Preferences and the helpers below all read it through
     * this field.
     */
    public static Context context = null;
    private static BillingManager billingManager = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = getApplicationContext();
        DbHelper.init(context);
    }

    public static boolean isMainThread()
    {
        // Returns false on a thread that has no looper, since myLooper gives null there.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Synchronized so that concurrent first calls still create only one manager, built from the
     * stored application context.
     */
    public static synchronized BillingManager getBillingManager()
    {
        if (billingManager == null)
            billingManager = new BillingManager(context);
        return billingManager;
    }

    /**
     * Every background task of the app runs on this executor.
     */
    public static Executor getExecutor()
    {
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }

    public static boolean isNetworkAvailable()
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Returns false both when there is no active network and when one exists but is not
        // connected.
        return info != null && info.isConnected();
    }
}
