package com.appyet.manager;

import com.appyet.metadata.MetadataTheme;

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
}
