package com.appyet.metadata;

/**
 * One feed of a module.
 */
public class MetadataModuleFeed {
    public long ModuleId;
    public String Guid;
    public String Name;
    public String Link;
}
