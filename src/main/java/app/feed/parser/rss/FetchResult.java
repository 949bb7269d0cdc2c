package app.feed.parser.rss;

import com.appyet.data.Feed;

/**
 * The outcome of fetching a feed: Success with the parsed feed, Failed, or NoChange since the
 * last fetch.
 */
public class FetchResult {
    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    public FetchResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() { return status; }
    public Feed getFeed() { return feed; }
}
