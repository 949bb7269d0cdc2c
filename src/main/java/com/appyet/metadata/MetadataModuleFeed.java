package com.appyet.metadata;

/**
 * One feed of a module; a relative Link is resolved against the feed_base_url setting.
 */
public class MetadataModuleFeed {
    public long ModuleId;
    public String Guid;
    public String Name;
    public String Link;
    public boolean IsAllowDelete;
}
