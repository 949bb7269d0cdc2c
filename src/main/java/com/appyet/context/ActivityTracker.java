package com.appyet.context;

import app.feed.model.AppEnums.ScreenType;

/**
 * Which screen the user is on.
 */
public class ActivityTracker {
    public ScreenType currentScreen;

    public void setCurrentScreen(ScreenType screen) {
        currentScreen = screen;
    }
}
