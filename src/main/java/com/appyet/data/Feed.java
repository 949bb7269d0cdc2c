/*
 * Holds one row of the Feed table as Repository reads it, plus the items a fetch parsed.
 * Repository fills every field except feedItems from the database, and resolves link against the
 * feed base URL setting. updateFeed writes back the title, image link, ETag, Last-Modified and
 * type, but never the link.
 */
package com.appyet.data;

import java.util.List;

/**
 * A feed of a module (Feed table); after a fetch, feedItems holds the items parsed from it.
 */
public class Feed {
    /**
     * Stored by name in the FeedType column and read back with valueOf, so renaming a constant
     * makes rows already stored fail to load.
     */
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    private Long feedId;
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    private FeedTypeEnum feedType;
    /**
     * The ETag and Last-Modified values from the last fetch; they are kept in the Feed row through
     * updateFeed.
     */
    private String etag;
    private String lastModified;
    /**
     * Not stored by Repository; null until a fetch sets it.
     */
    private List<FeedItem> feedItems;

    public Long getFeedId() { return feedId; }
    public void setFeedId(Long feedId) { this.feedId = feedId; }
    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public FeedTypeEnum getFeedType() { return feedType; }
    public void setFeedType(FeedTypeEnum feedType) { this.feedType = feedType; }
    public String getETag() { return etag; }
    public void setETag(String etag) { this.etag = etag; }
    public String getLastModified() { return lastModified; }
    public void setLastModified(String lastModified) { this.lastModified = lastModified; }
    public List<FeedItem> getFeedItems() { return feedItems; }
    public void setFeedItems(List<FeedItem> feedItems) { this.feedItems = feedItems; }
}
