package com.appyet.context;

import app.data.forum.ForumConversation;

/**
 * The conversation last chosen in a conversation list.
 */
public class ConversationSelection {
    public ForumConversation conversation;
}
