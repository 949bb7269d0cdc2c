package app.forum.data.model;

/**
 * The forum's counters; a counter the server did not send stays null.
 */
public class StatisticsResult {
    public Long totalThreads;
    public Long totalPosts;
    public Long totalMembers;
    public Long activeMembers;
    public Long totalOnline;
    public Long guestOnline;
}
