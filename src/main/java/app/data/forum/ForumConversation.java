package app.data.forum;

import java.util.Date;
import java.util.HashMap;

/**
 * One conversation of the signed-in user. extras holds, per participant's name, a map with
 * "icon_url" (String) and "username" (the name as bytes).
 */
public class ForumConversation {
    public String id;
    public String title;
    public String authorName;
    public Date date;
    public String lastMessage;
    public HashMap<String, Object> extras;
}
