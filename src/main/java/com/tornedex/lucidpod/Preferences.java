/*
 * Reads the user's settings from the default shared preferences into final fields. Each
 * getInstance call builds a fresh snapshot, so a value written later is seen by the next call but
 * not by an instance already held.
 */
package com.tornedex.lucidpod;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's settings, read from the app's default shared preferences.
 */
public class Preferences
{
    /**
     * Hours after which an opened podcast's episode list syncs its feed again.
     */
    public final int epLoadCacheInterval;
    /**
     * Address of the podcast directory's search service.
     */
    public final String searchUrl;

    private Preferences(SharedPreferences prefs)
    {
        epLoadCacheInterval = prefs.getInt("ep_load_cache_interval", 1);
        searchUrl = prefs.getString("search_url", "https://itunes.apple.com/search");
    }

    public static Preferences getInstance()
    {
        return new Preferences(PreferenceManager.getDefaultSharedPreferences(AppConfig.context));
    }
}
