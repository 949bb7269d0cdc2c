package app.feed.json;

import java.util.List;

/**
 * A FeedGroup module's JSON data: the modules it groups.
 */
public class FeedGroupData {
    public List<Long> moduleIds;
}
