/*
 * Downloads a feed over HTTP and walks its XML with a pull parser, filling a new Feed with
 * FeedItems. fetch sends the stored ETag and Last-Modified for a conditional request and checks
 * the root element. parse then sends each start tag outside an item to feedElement. Inside an
 * item, a start tag goes first to the shared namespace handlers and then, for direct children
 * only, to itemElement. base holds the feed URL set at the start of fetch, and resolve uses it to
 * make links absolute.
 */
package app.feed.parser.rss;

import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.util.ErrorLogger;

/**
 * The common part of the feed parsers: a conditional HTTP download, the walk over the items, and
 * the extension elements (dc, content, media, itunes) that all three formats carry.
 */
abstract class FeedFetcher {
    static final String DC = "http://purl.org/dc/elements/1.1/";
    static final String CONTENT = "http://purl.org/rss/1.0/modules/content/";
    static final String MEDIA = "http://search.yahoo.com/mrss/";
    static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";
    /**
     * Tried in order after date() normalises the string; the first pattern that parses is used.
     */
    private static final String[] DATES = {"d MMM yyyy HH:mm:ss Z", "d MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};

    private final String root;
    private final String itemName;
    private final Feed.FeedTypeEnum type;
    private String base;

    FeedFetcher(String root, String itemName, Feed.FeedTypeEnum type) {
        this.root = root;
        this.itemName = itemName;
        this.type = type;
    }

    /** Reads an element outside the items; the parser stands on its start tag. */
    abstract void feedElement(XmlPullParser p, Feed feed) throws Exception;

    /** Reads a direct child element of an item. */
    abstract void itemElement(XmlPullParser p, FeedItem item) throws Exception;

    public FetchResult fetch(Feed feed) {
        HttpURLConnection conn = null;
        try {
            base = feed.getLink();
            conn = (HttpURLConnection) new URL(base).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (feed.getETag() != null)
                conn.setRequestProperty("If-None-Match", feed.getETag());
            if (feed.getLastModified() != null)
                conn.setRequestProperty("If-Modified-Since", feed.getLastModified());
            int code = conn.getResponseCode();
            // 304 means the server's copy matches the stored validators, so nothing is parsed.
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED)
                return new FetchResult(FetchResult.Status.NoChange, null);
            if (code != HttpURLConnection.HTTP_OK)
                return new FetchResult(FetchResult.Status.Failed, null);
            Feed result = new Feed();
            // The result keeps the stored feed's identity but takes the response's ETag and
            // Last-Modified for the next conditional request; a header missing from the response
            // becomes null.
            result.setFeedId(feed.getFeedId());
            result.setModuleId(feed.getModuleId());
            result.setGuid(feed.getGuid());
            result.setLink(base);
            result.setFeedType(type);
            result.setETag(conn.getHeaderField("ETag"));
            result.setLastModified(conn.getHeaderField("Last-Modified"));
            result.setFeedItems(new ArrayList<>());
            try (InputStream in = conn.getInputStream()) {
                XmlPullParser p = Xml.newPullParser();
                // Namespace processing makes getNamespace return the URIs that extension compares
                // against.
                p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                p.setInput(in, null);
                // nextTag moves past the prolog; any other root means the document is not in this
                // parser's format.
                if (p.nextTag() != XmlPullParser.START_TAG || !p.getName().equals(root))
                    return new FetchResult(FetchResult.Status.Failed, null);
                parse(p, result);
            }
            return new FetchResult(FetchResult.Status.Success, result);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return new FetchResult(FetchResult.Status.Failed, null);
        } finally {
            // The connection is released on every path, including the early returns.
            if (conn != null)
                conn.disconnect();
        }
    }

    private void parse(XmlPullParser p, Feed feed) throws Exception {
        FeedItem item = null;
        int itemDepth = 0;
        for (int event = p.next(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
            // The end tag at the depth where the item opened closes it; an item without a guid
            // falls back to its link.
            if (event == XmlPullParser.END_TAG && item != null && p.getDepth() == itemDepth) {
                if (item.getGuid() == null)
                    item.setGuid(item.getLink());
                feed.getFeedItems().add(item);
                item = null;
            } else if (event != XmlPullParser.START_TAG) {
                continue;
            } else if (item == null && p.getName().equals(itemName)) {
                item = new FeedItem();
                itemDepth = p.getDepth();
            } else if (item == null) {
                feedElement(p, feed);
            } else if (!extension(p, item) && p.getDepth() == itemDepth + 1) {
                itemElement(p, item);
            }
        }
    }

    /** Reads the dc, content, media and itunes elements of an item; true if p is one of them. */
    private boolean extension(XmlPullParser p, FeedItem item) throws Exception {
        String name = p.getName();
        // Each matched namespace returns true even for names it does not read, so those elements
        // never reach itemElement.
        switch (p.getNamespace()) {
            case DC:
                // dc:date replaces any earlier date, while dc:creator only fills an empty author.
                if (name.equals("date"))
                    item.setPubDate(date(text(p)));
                else if (name.equals("creator") && item.getAuthor() == null)
                    item.setAuthor(text(p));
                return true;
            case CONTENT:
                if (name.equals("encoded"))
                    item.setDescription(text(p));
                return true;
            case MEDIA:
                String medium = p.getAttributeValue(null, "medium");
                // A thumbnail always counts, but content counts only when its medium or its image/
                // type marks it as an image. String.valueOf turns a missing type into the text
                // null, so startsWith cannot fail.
                if (name.equals("thumbnail") || name.equals("content") && ("image".equals(medium)
                        || String.valueOf(p.getAttributeValue(null, "type")).startsWith("image/")))
                    thumbnail(item, p.getAttributeValue(null, "url"));
                return true;
            case ITUNES:
                if (name.equals("image"))
                    thumbnail(item, p.getAttributeValue(null, "href"));
                else if (name.equals("duration"))
                    item.setEnclosureDuration(seconds(text(p)));
                else if (name.equals("author") && item.getAuthor() == null)
                    item.setAuthor(text(p));
                return true;
            default:
                return false;
        }
    }

    /** An enclosure: an image one becomes the thumbnail, the first other one the media. */
    void enclosure(FeedItem item, String url, String type) {
        // Image enclosures go to the thumbnail; once a media link is set, later non-image
        // enclosures are ignored.
        if (type != null && type.startsWith("image/")) {
            thumbnail(item, url);
        } else if (item.getEnclosureLink() == null && url != null) {
            item.setEnclosureLink(resolve(url));
            item.setEnclosureType(type);
        }
    }

    private void thumbnail(FeedItem item, String url) {
        // The first thumbnail source wins, so element order decides which image is kept.
        if (item.getThumbnailLink() == null)
            item.setThumbnailLink(resolve(url));
    }

    /** The link resolved against the feed's URL. */
    String resolve(String link) {
        if (link == null || link.isEmpty())
            return null;
        try {
            // A relative link is resolved against the feed URL; e.g. a path starting with a slash
            // keeps the feed's scheme and host but replaces its path. A link that cannot be
            // resolved is returned as given.
            return new URL(new URL(base), link.trim()).toString();
        } catch (Exception ex) {
            return link;
        }
    }

    /** The text inside the current element (markup of children dropped), trimmed. */
    static String text(XmlPullParser p) throws Exception {
        StringBuilder text = new StringBuilder();
        int depth = p.getDepth();
        // Loops until the END_TAG at the starting depth, so text of nested elements is gathered
        // and the parser stops on this element's end tag.
        while (p.next() != XmlPullParser.END_TAG || p.getDepth() > depth) {
            if (p.getEventType() == XmlPullParser.TEXT)
                text.append(p.getText());
        }
        return text.toString().trim();
    }

    /** The text of the current element's child named name, or null; reads to the element's end. */
    static String child(XmlPullParser p, String name) throws Exception {
        String value = null;
        int depth = p.getDepth();
        while (p.next() != XmlPullParser.END_TAG || p.getDepth() > depth) {
            // Only direct children with that name are read; if there are several, the last one
            // wins.
            if (p.getEventType() == XmlPullParser.START_TAG && p.getDepth() == depth + 1 && p.getName().equals(name))
                value = text(p);
        }
        return value;
    }

    /** An RFC-822 or ISO-8601 date, or null. */
    static Date date(String value) {
        // The weekday prefix and fractional seconds are removed, a trailing Z becomes +0000, and
        // an offset written with a colon loses it, so the Z patterns can read it.
        String s = value.replaceFirst("^[A-Za-z]+,\\s*", "").replaceFirst("\\.\\d+", "")
                .replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : DATES) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(s);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /** An itunes:duration (seconds, MM:SS or HH:MM:SS) in seconds, or null. */
    static Integer seconds(String value) {
        // Each colon-separated part multiplies the running total by 60; e.g. 1:02:03 gives
        // (1*60+2)*60+3 = 3723, and any non-numeric part gives null.
        int total = 0;
        try {
            for (String part : value.split(":"))
                total = total * 60 + Integer.parseInt(part.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
        return total;
    }
}
