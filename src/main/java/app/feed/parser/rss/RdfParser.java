/*
 * Reads RSS 1.0 through the base fetcher's hooks: feedElement takes the feed's title and image,
 * and itemElement fills each item's title, link and description.
 */
package app.feed.parser.rss;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * Fetches and parses an RSS 1.0 feed (root element rdf:RDF); items carry their date in dc:date.
 */
public class RdfParser extends FeedFetcher {
    public RdfParser(Context context) {
        super("RDF", "item", Feed.FeedTypeEnum.RDF);
    }

    @Override
    void feedElement(XmlPullParser p, Feed feed) throws Exception {
        // With the root at depth 1, the title must be a child of a depth-2 element such as
        // channel, while image is matched at depth 2, beside channel.
        if (p.getDepth() == 3 && p.getName().equals("title"))
            feed.setTitle(text(p));
        else if (p.getDepth() == 2 && p.getName().equals("image"))
            feed.setImageLink(resolve(child(p, "url")));
    }

    @Override
    void itemElement(XmlPullParser p, FeedItem item) throws Exception {
        switch (p.getName()) {
            case "title": item.setTitle(text(p)); break;
            case "link": item.setLink(resolve(text(p))); break;
            case "description":
                // The description is read even when it is then discarded; only the first one an
                // item meets is kept.
                String description = text(p);
                if (item.getDescription() == null)
                    item.setDescription(description);
                break;
            default: break;
        }
    }
}
