/*
 * Reads RSS 2.0 through the base fetcher's hooks: channel children set the feed's title and image,
 * and each item element sets one field of the current item.
 */
package app.feed.parser.rss;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * Fetches and parses an RSS 2.0 feed (root element rss).
 */
public class RssParser extends FeedFetcher {
    public RssParser(Context context) {
        super("rss", "item", Feed.FeedTypeEnum.RSS);
    }

    @Override
    void feedElement(XmlPullParser p, Feed feed) throws Exception {
        // rss is depth 1 and channel depth 2, so only channel's children pass; a deeper title,
        // such as the image's own, never becomes the feed title.
        if (p.getDepth() != 3)
            return;
        switch (p.getNamespace() + p.getName()) {
            case "title": feed.setTitle(text(p)); break;
            case "image": feed.setImageLink(resolve(child(p, "url"))); break;
            // The iTunes image is used only when no image is set yet, while the plain image always
            // overwrites, so with both present the plain one wins in either order.
            case ITUNES + "image":
                if (feed.getImageLink() == null)
                    feed.setImageLink(resolve(p.getAttributeValue(null, "href")));
                break;
            default: break;
        }
    }

    @Override
    void itemElement(XmlPullParser p, FeedItem item) throws Exception {
        switch (p.getName()) {
            case "title": item.setTitle(text(p)); break;
            case "link": item.setLink(resolve(text(p))); break;
            case "guid": item.setGuid(text(p)); break;
            case "author": item.setAuthor(text(p)); break;
            case "pubDate": item.setPubDate(date(text(p))); break;
            case "description":
                String description = text(p);
                if (item.getDescription() == null)
                    item.setDescription(description);
                break;
            case "enclosure":
                enclosure(item, p.getAttributeValue(null, "url"), p.getAttributeValue(null, "type"));
                break;
            default: break;
        }
    }
}
