package com.appyet.context;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's navigation mode: 1 puts search in the toolbar menu, 2 shows the app-bar search field.
 */
public class Navigation {
    public static final String PREF_MODE = "navigation_mode";

    public final Context context;

    public Navigation(Context context) {
        this.context = context;
    }

    public int getMode() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_MODE, 1);
    }
}
