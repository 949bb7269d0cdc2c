package com.appyet.metadata;

import java.util.List;

/**
 * The app's bundled description (assets/metadata.json): settings, theme, modules, their feeds and
 * the SQL of query modules.
 */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public MetadataTheme MetadataTheme;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
}
