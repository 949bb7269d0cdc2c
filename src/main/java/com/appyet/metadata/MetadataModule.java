package com.appyet.metadata;

/**
 * One module of the app: Type is Feed, Media, FeedQuery, FeedGroup or Forum. Data is a FeedGroup's
 * JSON data or a Forum's server URL.
 */
public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Data;
}
