/*
 * Wraps the bundled theme so callers can ask whether screens are dark and can colour a snackbar to
 * match the action bar.
 */
package com.appyet.manager;

import android.graphics.Color;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

import app.util.ColorUtils;

/**
 * The app's theme, from the bundled metadata.
 */
public class ThemeManager {
    public final MetadataTheme theme;

    public ThemeManager(MetadataTheme theme) {
        this.theme = theme;
    }

    public MetadataTheme getTheme() {
        return theme;
    }

    public boolean isDarkTheme() {
        return theme.IsDark;
    }

    /** Gives a snackbar the action bar's colours. */
    public void styleSnackbar(Snackbar snackbar) {
        // Text and action share one colour derived from the action bar colour; a colour string
        // Color.parseColor cannot read makes it throw.
        int foreground = ColorUtils.getForegroundColor(theme.ActionBarBgColor);
        snackbar.getView().setBackgroundColor(Color.parseColor(theme.ActionBarBgColor));
        snackbar.setTextColor(foreground);
        snackbar.setActionTextColor(foreground);
    }
}
