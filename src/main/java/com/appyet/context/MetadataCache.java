package com.appyet.context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Lookups shared by the screens, and the items of FeedQuery modules.
 */
public class MetadataCache {
    public Hashtable<Long, MetadataModuleFeed> metadataFeedsById;
    public Hashtable<Long, Feed> feedsById;
    public List<Feed> feeds;

    private final ApplicationContext appContext;

    public MetadataCache(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    /** Runs the SQL of the FeedQuery module (linked through its metadata module's Guid), one page of it. */
    public List<FeedItem> queryItems(Module module, long limit, long offset) {
        for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
            MetadataModule metadataModule = appContext.getMetadataModule(sql.ModuleId);
            if (metadataModule != null && metadataModule.Guid.equals(module.getGuid()))
                return appContext.repository.queryItems(sql.Query, limit, offset);
        }
        return new ArrayList<>();
    }
}
