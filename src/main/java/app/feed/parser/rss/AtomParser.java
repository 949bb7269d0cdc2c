/*
 * Fills a Feed and its FeedItems from an Atom document, with FeedFetcher doing the download and
 * the walk over the entries. Feed-level elements count only as direct children of the root, and
 * the entry elements are mapped onto FeedItem fields.
 */
package app.feed.parser.rss;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * Fetches and parses an Atom feed (root element feed).
 */
public class AtomParser extends FeedFetcher {
    public AtomParser(Context context) {
        super("feed", "entry", Feed.FeedTypeEnum.ATOM);
    }

    @Override
    void feedElement(XmlPullParser p, Feed feed) throws Exception {
        // Depth 2 is a direct child of the root feed element, so nested elements with the same
        // names are skipped.
        if (p.getDepth() != 2)
            return;
        // && binds tighter than ||, so a logo always sets the image, while an icon sets it only if
        // no image is set yet.
        if (p.getName().equals("title"))
            feed.setTitle(text(p));
        else if (p.getName().equals("logo") || p.getName().equals("icon") && feed.getImageLink() == null)
            feed.setImageLink(resolve(text(p)));
    }

    @Override
    void itemElement(XmlPullParser p, FeedItem item) throws Exception {
        switch (p.getName()) {
            case "id": item.setGuid(text(p)); break;
            case "title": item.setTitle(text(p)); break;
            case "author": item.setAuthor(child(p, "name")); break;
            case "published": item.setPubDate(date(text(p))); break;
            case "content": item.setDescription(text(p)); break;
            case "updated":
                String updated = text(p);
                // updated becomes the date only if no published came before it; the text is read
                // first so the parser still moves past the element.
                if (item.getPubDate() == null)
                    item.setPubDate(date(updated));
                break;
            case "summary":
                String summary = text(p);
                if (item.getDescription() == null)
                    item.setDescription(summary);
                break;
            case "link":
                String rel = p.getAttributeValue(null, "rel");
                String href = p.getAttributeValue(null, "href");
                if ("enclosure".equals(rel))
                    enclosure(item, href, p.getAttributeValue(null, "type"));
                else if (rel == null || rel.equals("alternate"))
                    item.setLink(resolve(href));
                break;
            default: break;
        }
    }
}
