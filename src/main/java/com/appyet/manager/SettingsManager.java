/*
 * Reads and writes list settings as keys in the default SharedPreferences of the application
 * context. Each getter falls back to the same value setDefaultValues writes, so results agree
 * whether or not the defaults were ever stored. Setters commit with apply, which updates memory at
 * once and writes to disk in the background.
 */
package com.appyet.manager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.appyet.context.ApplicationContext;

/**
 * The user's list settings, kept in the default shared preferences.
 */
public class SettingsManager {
    /** Sort orders: indexes into R.array.sortarticleby_entries. */
    public static final int SORT_NEWEST = 0, SORT_OLDEST = 1, SORT_TITLE = 2;

    private final SharedPreferences prefs;

    public SettingsManager(ApplicationContext appContext) {
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public void setDefaultValues() {
        // Only absent keys are written, so stored user choices survive; all defaults go through
        // one editor and a single apply.
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("hide_read")) editor.putBoolean("hide_read", false);
        if (!prefs.contains("sort_order")) editor.putInt("sort_order", SORT_NEWEST);
        if (!prefs.contains("default_layout")) editor.putString("default_layout", "LIST");
        if (!prefs.contains("confirm_mark_all_read")) editor.putBoolean("confirm_mark_all_read", true);
        if (!prefs.contains("mark_unread_on_star")) editor.putBoolean("mark_unread_on_star", false);
        editor.apply();
    }

    public boolean isHideRead() { return prefs.getBoolean("hide_read", false); }
    public void setHideRead(boolean hideRead) { prefs.edit().putBoolean("hide_read", hideRead).apply(); }
    /**
     * The stored int is returned as is; nothing here limits it to the three sort constants.
     */
    public int getSortOrder() { return prefs.getInt("sort_order", SORT_NEWEST); }
    public void setSortOrder(int sortOrder) { prefs.edit().putInt("sort_order", sortOrder).apply(); }
    /**
     * A string key, compared by callers; "LIST" is the fallback.
     */
    public String getDefaultLayout() { return prefs.getString("default_layout", "LIST"); }
    public boolean isConfirmMarkAllRead() { return prefs.getBoolean("confirm_mark_all_read", true); }
    public boolean isMarkUnreadOnStar() { return prefs.getBoolean("mark_unread_on_star", false); }

    /** Base of the metadata's relative feed links. */
    public String getFeedBaseUrl() { return prefs.getString("feed_base_url", "http://localhost:8090/"); }
    /**
     * Stored exactly as given; nothing here checks the url or adds a trailing slash.
     */
    public void setFeedBaseUrl(String url) { prefs.edit().putString("feed_base_url", url).apply(); }
}
