package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.List;

import app.feed.json.FeedGroupData;

/**
 * SKELETON (to be written): the app's SQLite store of modules, feeds and items.
 */
public class Repository {
    public Repository(ApplicationContext appContext) { }
    public List<Module> getModules() { throw new UnsupportedOperationException(); }
    public List<Feed> getFeeds() { throw new UnsupportedOperationException(); }
    public Module getModule(Long moduleId) { throw new UnsupportedOperationException(); }
    public List<FeedItem> getModuleItems(Long moduleId, long limit, long offset) { throw new UnsupportedOperationException(); }
    public List<FeedItem> getFeedGroupItems(FeedGroupData data, long limit, long offset) { throw new UnsupportedOperationException(); }
    public List<FeedItem> getAllItems(long limit, long offset) { throw new UnsupportedOperationException(); }
    public List<FeedItem> searchItems(String term, long limit, long offset) { throw new UnsupportedOperationException(); }
    public List<FeedItem> getDownloadItems(String where, List<Long> feedItemIds, long limit, long offset) { throw new UnsupportedOperationException(); }
    public int deleteItems(List<FeedItem> items, boolean deleted) { throw new UnsupportedOperationException(); }
    public void deleteItem(FeedItem item, boolean deleted) { throw new UnsupportedOperationException(); }
    public void setSubscribed(Long moduleId, boolean subscribed) { throw new UnsupportedOperationException(); }
    public void cleanUp() { throw new UnsupportedOperationException(); }
    public void setStar(Long feedItemId, boolean star) { throw new UnsupportedOperationException(); }
    public void setRead(FeedItem item, boolean read) { throw new UnsupportedOperationException(); }
    public void setEnclosurePosition(Long feedItemId, Integer position) { throw new UnsupportedOperationException(); }
    public void markModuleRead(Long moduleId) { throw new UnsupportedOperationException(); }
    public void markQueryRead(String sql) { throw new UnsupportedOperationException(); }
    public void markItemsRead(List<FeedItem> items) { throw new UnsupportedOperationException(); }
    public List<FeedItem> refreshItems(List<FeedItem> items) { throw new UnsupportedOperationException(); }
}
