package com.appyet.context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModuleFeed;

import java.util.Hashtable;
import java.util.List;

/**
 * SKELETON (to be written): lookups shared by the screens.
 */
public class MetadataCache {
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById;
    public Hashtable<Long, Feed> feedsById;
    public List<Feed> feeds;

    public MetadataCache(ApplicationContext appContext) { }
    public List<FeedItem> queryItems(Module module, long limit, long offset) { throw new UnsupportedOperationException(); }
}
