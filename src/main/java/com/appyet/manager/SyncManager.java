package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import java.util.List;

/**
 * SKELETON (to be written): fetches the modules' feeds and stores their new items.
 */
public class SyncManager {
    public SyncManager(ApplicationContext appContext) { }
    public void syncModule(Long moduleId, boolean force) { throw new UnsupportedOperationException(); }
    public void syncAll(boolean force) { throw new UnsupportedOperationException(); }
    public void prepareItem(Feed feed, FeedItem item) { throw new UnsupportedOperationException(); }
    public void cacheItems(List<FeedItem> items, boolean persist) { throw new UnsupportedOperationException(); }
    public int getActiveSyncCount() { throw new UnsupportedOperationException(); }
}
