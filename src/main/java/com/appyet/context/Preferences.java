/*
 * Keeps each forum module's user name and password in the private forum_credentials preferences
 * file. Entries are keyed by the session's module id, e.g. user_7 and password_7 for module 7.
 */
package com.appyet.context;

import android.content.Context;
import android.content.SharedPreferences;

import app.forum.data.model.ForumSession;

/**
 * Stored forum credentials, per forum module.
 */
public class Preferences {
    public final SharedPreferences prefs;

    public Preferences(Context context) {
        prefs = context.getSharedPreferences("forum_credentials", Context.MODE_PRIVATE);
    }

    public String getUserName(ForumSession session) {
        // Null until a sign-in has stored a name for this module.
        return prefs.getString("user_" + session.moduleId, null);
    }

    public void setUserName(ForumSession session, String userName) {
        // apply() writes to disk in the background, but the in-memory value is visible to the
        // getters at once.
        prefs.edit().putString("user_" + session.moduleId, userName).apply();
    }

    public String getPassword(ForumSession session) {
        return prefs.getString("password_" + session.moduleId, null);
    }

    public void setPassword(ForumSession session, String password) {
        prefs.edit().putString("password_" + session.moduleId, password).apply();
    }
}
