package app.data.forum;

import java.util.List;

/**
 * One page of conversations and the total the server holds.
 */
public class ConversationPage {
    public int total;
    public List<ForumConversation> conversations;
}
