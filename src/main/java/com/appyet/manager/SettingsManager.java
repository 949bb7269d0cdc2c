package com.appyet.manager;

import com.appyet.context.ApplicationContext;

/**
 * SKELETON (to be written): the user's list settings.
 */
public class SettingsManager {
    public SettingsManager(ApplicationContext appContext) { }
    public void setDefaultValues() { throw new UnsupportedOperationException(); }
    public boolean isHideRead() { throw new UnsupportedOperationException(); }
    public void setHideRead(boolean hideRead) { throw new UnsupportedOperationException(); }
    public int getSortOrder() { throw new UnsupportedOperationException(); }
    public void setSortOrder(int sortOrder) { throw new UnsupportedOperationException(); }
    public String getDefaultLayout() { throw new UnsupportedOperationException(); }
    public boolean isConfirmMarkAllRead() { throw new UnsupportedOperationException(); }
    public boolean isMarkUnreadOnStar() { throw new UnsupportedOperationException(); }
}
