/*
 * Holds one row of the FeedItem table, together with state the item list shows but the table does
 * not hold: download state and progress, and playing state. Repository fills the stored fields and
 * attaches the Feed the item belongs to. compare and applyChange work as a pair on the same six
 * fields: read, star, deleted, title, position and duration. A shown item can thus be checked
 * against a fresh copy and updated in place without losing its download or play state. When a
 * stored field shown in the list is added, both methods must change together.
 */
package com.appyet.data;

import android.net.Uri;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/**
 * An article of a feed (FeedItem table), with the download and playing state the list shows.
 */
public class FeedItem {
    /**
     * Not written by Repository's values or set by readItems, so the flag lives only in memory and
     * starts as None.
     */
    public enum FlagEnum { None, New, Updated }

    private Long feedItemId;
    private Long feedId;
    private String guid;
    private String title;
    private String link;
    private String description;
    private String author;
    /**
     * Stored as epoch milliseconds in PubDate and rebuilt from them on read.
     */
    private Date pubDate;
    private String thumbnailLink;
    private String enclosureLink;
    private String enclosureType;
    /**
     * Boxed so that a NULL column stays null and is not read as 0.
     */
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    /**
     * Set by Repository.readItems from the item's FeedId; items whose feed row is missing are left
     * out there, so read items carry a feed.
     */
    private Feed feed;
    private FlagEnum flag = FlagEnum.None;

    /** ExoPlayer Download.STATE_* of the enclosure, -1 for none. */
    public int DownloadState = -1;
    /**
     * Not stored in the table; kept in step with the enclosure's download elsewhere.
     */
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() { return feedItemId; }
    public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
    public Long getFeedId() { return feedId; }
    public void setFeedId(Long feedId) { this.feedId = feedId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public Date getPubDate() { return pubDate; }
    public void setPubDate(Date pubDate) { this.pubDate = pubDate; }
    public String getThumbnailLink() { return thumbnailLink; }
    public void setThumbnailLink(String thumbnailLink) { this.thumbnailLink = thumbnailLink; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
    public String getEnclosureType() { return enclosureType; }
    public void setEnclosureType(String enclosureType) { this.enclosureType = enclosureType; }
    public Integer getEnclosureDuration() { return enclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { this.enclosureDuration = enclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer position) { this.enclosureCurrentPosition = position; }
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }
    public boolean getIsStar() { return isStar; }
    public void setIsStar(boolean isStar) { this.isStar = isStar; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    public FlagEnum getFlag() { return flag; }
    public void setFlag(FlagEnum flag) { this.flag = flag; }

    /** The enclosure as a Uri (the key of its download), or null. */
    public Uri getMediaUrl() {
        // Uri.parse checks nothing, so any non-null link gives a Uri.
        return enclosureLink == null ? null : Uri.parse(enclosureLink);
    }

    /** True when nothing the list shows differs between this stored copy and the shown item. */
    public boolean compare(FeedItem shown, ApplicationContext appContext) {
        // Objects.equals treats two nulls as equal, so a title missing on both sides counts as
        // unchanged; fields outside these six, such as description or pubDate, do not affect the
        // result.
        return isRead == shown.isRead && isStar == shown.isStar && isDeleted == shown.isDeleted
                && Objects.equals(title, shown.title)
                && Objects.equals(enclosureCurrentPosition, shown.enclosureCurrentPosition)
                && Objects.equals(enclosureDuration, shown.enclosureDuration);
    }

    /** Takes the stored state of newItem into this shown item. */
    public void applyChange(FeedItem newItem) {
        // Copies exactly the fields compare checks, so DownloadState, PercentDownloaded, isPlaying
        // and playState on this item survive.
        isRead = newItem.isRead;
        isStar = newItem.isStar;
        isDeleted = newItem.isDeleted;
        title = newItem.title;
        enclosureCurrentPosition = newItem.enclosureCurrentPosition;
        enclosureDuration = newItem.enclosureDuration;
    }
}
