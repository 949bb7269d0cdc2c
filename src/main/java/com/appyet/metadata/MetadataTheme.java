package com.appyet.metadata;

/**
 * The app's theme: dark or light screens and the action bar colour ("#RRGGBB").
 */
public class MetadataTheme {
    public boolean IsDark;
    public String ActionBarBgColor;
}
