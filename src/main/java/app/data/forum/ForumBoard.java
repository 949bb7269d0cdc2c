package app.data.forum;

/**
 * One board of the forum, with its counts.
 */
public class ForumBoard {
    public String id;
    public String name;
    public String description;
    public int threadCount;
    public int postCount;
}
