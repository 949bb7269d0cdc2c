package com.appyet.metadata;

/**
 * The SQL of a FeedQuery module.
 */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
