package app.forum.data.model;

/**
 * The app's state for one forum module: its server, its server session, what the forum offers, and
 * the signed-in account (null while signed out).
 */
public class ForumSession {
    public long moduleId;
    public String url;
    public String sessionId;
    /** True once the server session is signed in. */
    public boolean authenticated;
    public transient Forum forum;
    public transient Account account;

    public boolean isSignedIn() {
        return account != null;
    }

    public boolean canSearchAsGuest() {
        return forum != null && forum.guestSearch;
    }

    public boolean isSignUpEnabled() {
        return forum != null && forum.signUpEnabled;
    }

    public boolean isMessageEnabled() {
        return forum != null && forum.messageEnabled;
    }

    public boolean isConversationEnabled() {
        return forum != null && forum.conversationEnabled;
    }

    public boolean isPeopleEnabled() {
        return forum != null && forum.peopleEnabled;
    }

    public boolean isStatisticsEnabled() {
        return forum != null && forum.statisticsEnabled;
    }

    /** What the forum server says of itself. */
    public static class Forum {
        public String sessionId;
        public String name;
        public String iconUrl;
        public boolean signUpEnabled;
        public boolean guestSearch;
        public boolean peopleEnabled;
        public boolean statisticsEnabled;
        public boolean messageEnabled;
        public boolean conversationEnabled;
    }

    /** The signed-in user. */
    public static class Account {
        public String userId;
        public String userName;
        public String avatarUrl;
    }
}
