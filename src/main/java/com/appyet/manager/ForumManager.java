/*
 * Keeps one ForumSession per module id, restores them from private shared preferences as JSON with
 * authentication cleared, and talks to each module's server through call, which sends a JSON body
 * and unpacks a success, message and data envelope into an ApiResult. getSession finds or creates
 * a session, refreshes its url from the application context and makes it current, so every
 * per-module method also marks its module as current. signIn takes no module id, so a per-module
 * call must come first to pick its session. Conversation results are read field by field from raw
 * JSON. Sessions are written back only when saveSessions is called.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.data.forum.ConversationPage;
import app.data.forum.ForumBoard;
import app.data.forum.ForumConversation;
import app.forum.data.model.ForumSession;
import app.forum.data.model.StatisticsResult;
import app.net.api.ApiResult;

/**
 * The forum client: one session per forum module, spoken to the module's forum server over HTTP
 * with JSON. signIn and isAuthenticated act on the session last used.
 */
public class ForumManager {
    /**
     * Name of the preferences file holding the saved session list.
     */
    public static final String PREFS = "forum_sessions";

    public final ApplicationContext appContext;
    /**
     * Keyed by module id; current is the session most recently returned by getSession.
     */
    public final Map<Long, ForumSession> sessions = new HashMap<>();
    public ForumSession current;
    private final Gson gson = new Gson();

    public ForumManager(ApplicationContext appContext) {
        this.appContext = appContext;
        String saved = prefs().getString("sessions", null);
        if (saved != null) {
            Type type = new TypeToken<List<ForumSession>>() { }.getType();
            List<ForumSession> list = gson.fromJson(saved, type);
            // Restored sessions keep their session id but start unauthenticated; loadForum,
            // loadAccount or signIn set the flag again.
            for (ForumSession s : list) {
                s.authenticated = false;
                sessions.put(s.moduleId, s);
            }
        }
    }

    /**
     * Synchronized together with saveSessions, so lookups and inserts do not overlap with
     * serialising the map.
     */
    public synchronized ForumSession getSession(long moduleId) {
        ForumSession session = sessions.get(moduleId);
        if (session == null) {
            session = new ForumSession();
            session.moduleId = moduleId;
            sessions.put(moduleId, session);
        }
        // The url is overwritten from the application context on every lookup, so a saved url
        // never outlives a changed module setting.
        session.url = appContext.getForumUrl(moduleId);
        current = session;
        return session;
    }

    public ApiResult<ForumSession.Forum> loadForum(long moduleId) {
        ForumSession session = getSession(moduleId);
        ApiResult<ForumSession.Forum> result = call(session, "GET", "api/forum", null, ForumSession.Forum.class);
        if (result.success && result.data != null) {
            // A different session id from the server means the earlier login no longer applies, so
            // the flag is cleared before the new id is adopted.
            if (!result.data.sessionId.equals(session.sessionId))
                session.authenticated = false;
            session.sessionId = result.data.sessionId;
            session.forum = result.data;
        }
        return result;
    }

    public boolean isAuthenticated() {
        return current != null && current.authenticated;
    }

    public ApiResult<ForumSession.Account> signIn(String userName, String password) {
        ForumSession session = current;
        JsonObject body = new JsonObject();
        body.addProperty("userName", userName);
        body.addProperty("password", password);
        ApiResult<ForumSession.Account> result = call(session, "POST", "api/signin", body, ForumSession.Account.class);
        // A failed sign-in also clears the flag, even if the session was signed in before.
        session.authenticated = result.success;
        if (result.success)
            session.account = result.data;
        return result;
    }

    public ApiResult<ForumSession.Account> loadAccount(long moduleId) {
        ForumSession session = getSession(moduleId);
        ApiResult<ForumSession.Account> result = call(session, "GET", "api/account", null, ForumSession.Account.class);
        // On failure the account is cleared and the session counts as signed out; on success the
        // avatar link is made absolute against the server url.
        session.account = result.success ? result.data : null;
        session.authenticated = result.success;
        if (session.account != null)
            session.account.avatarUrl = absolute(session, session.account.avatarUrl);
        return result;
    }

    /** Ends the server session; answers whether the server signed it out. */
    public boolean signOut(long moduleId) {
        ForumSession session = getSession(moduleId);
        ApiResult<Object> result = call(session, "POST", "api/signout", null, Object.class);
        // Local sign-in state is cleared whatever the server answered; only the return value
        // reports the server's result.
        session.account = null;
        session.authenticated = false;
        session.sessionId = null;
        return result.success;
    }

    public synchronized void saveSessions() {
        // Written as a JSON list under the same key the constructor reads back.
        prefs().edit().putString("sessions", gson.toJson(new ArrayList<>(sessions.values()))).apply();
    }

    public ApiResult<StatisticsResult> getStatistics(long moduleId) {
        return call(getSession(moduleId), "GET", "api/statistics", null, StatisticsResult.class);
    }

    public ApiResult<List<ForumBoard>> getBoards(long moduleId) {
        // The anonymous TypeToken subclass keeps the generic List<ForumBoard> type, which Gson
        // needs to build board objects rather than maps.
        return call(getSession(moduleId), "GET", "api/boards", null, new TypeToken<List<ForumBoard>>() { }.getType());
    }

    public ApiResult<ConversationPage> getConversationPage(long moduleId, int page, int pageSize) {
        ApiResult<JsonObject> raw = call(getSession(moduleId), "GET",
                "api/conversations?page=" + page + "&size=" + pageSize, null, JsonObject.class);
        ApiResult<ConversationPage> result = new ApiResult<>();
        result.success = raw.success;
        result.message = raw.message;
        if (raw.success && raw.data != null) {
            result.data = new ConversationPage();
            // total and conversations must be present; their absence throws here, outside call's
            // catch.
            result.data.total = raw.data.get("total").getAsInt();
            result.data.conversations = new ArrayList<>();
            for (JsonElement e : raw.data.getAsJsonArray("conversations"))
                result.data.conversations.add(toConversation(e.getAsJsonObject()));
        }
        return result;
    }

    public ApiResult<ForumConversation> sendConversation(long moduleId, String title, List<String> recipients, String body) {
        JsonObject request = new JsonObject();
        request.addProperty("title", title);
        request.add("recipients", gson.toJsonTree(recipients));
        request.addProperty("body", body);
        ApiResult<JsonObject> raw = call(getSession(moduleId), "POST", "api/conversations", request, JsonObject.class);
        ApiResult<ForumConversation> result = new ApiResult<>();
        result.success = raw.success;
        result.message = raw.message;
        if (raw.success && raw.data != null)
            result.data = toConversation(raw.data);
        return result;
    }

    private ForumConversation toConversation(JsonObject o) {
        ForumConversation c = new ForumConversation();
        c.id = o.get("id").getAsString();
        c.title = o.get("title").getAsString();
        c.authorName = o.get("authorName").getAsString();
        // The date is read as a number and passed to Date as milliseconds since the epoch.
        c.date = new Date(o.get("date").getAsLong());
        c.lastMessage = o.has("lastMessage") ? o.get("lastMessage").getAsString() : null;
        c.extras = new HashMap<>();
        JsonArray participants = o.getAsJsonArray("participants");
        // extras maps each participant's user name to a map holding the name under "username" and,
        // when an avatar is given, its absolute link under "icon_url".
        for (JsonElement p : participants) {
            JsonObject user = p.getAsJsonObject();
            String name = user.get("userName").getAsString();
            HashMap<String, Object> info = new HashMap<>();
            info.put("username", name.getBytes());
            if (user.has("avatarUrl") && !user.get("avatarUrl").isJsonNull())
                info.put("icon_url", absolute(current, user.get("avatarUrl").getAsString()));
            c.extras.put(name, info);
        }
        return c;
    }

    /** A server-relative link made absolute against the session's server. */
    public static String absolute(ForumSession session, String link) {
        // Empty or null links and links containing "://" come back unchanged. Otherwise trailing
        // slashes of the url and leading slashes of the link are stripped so exactly one joins
        // them: "x/" and "/y" give "x/y".
        if (TextUtils.isEmpty(link) || link.contains("://"))
            return link;
        return session.url.replaceAll("/+$", "") + "/" + link.replaceAll("^/+", "");
    }

    private <T> ApiResult<T> call(ForumSession session, String method, String path, JsonObject body, Type dataType) {
        ApiResult<T> result = new ApiResult<>();
        try {
            // new URL(base, path) resolves like a relative link: a base ending in "/forum/" with
            // "api/forum" gives ".../forum/api/forum", while a base ending in "/forum" gives
            // ".../api/forum".
            HttpURLConnection c = (HttpURLConnection) new URL(new URL(session.url), path).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            // The known session id goes in the X-Session header; without one the request carries
            // none.
            if (session.sessionId != null)
                c.setRequestProperty("X-Session", session.sessionId);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                }
            }
            // Status 400 and above is read from the error stream, so the server's error envelope
            // is still parsed into success and message.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns -1; a null stream leaves the body empty.
            for (int n; in != null && (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            JsonObject envelope = gson.fromJson(bytes.toString("UTF-8"), JsonObject.class);
            // A missing success field counts as failure; message and data stay null when absent or
            // JSON null.
            result.success = envelope.has("success") && envelope.get("success").getAsBoolean();
            result.message = envelope.has("message") && !envelope.get("message").isJsonNull()
                    ? envelope.get("message").getAsString() : null;
            if (envelope.has("data") && !envelope.get("data").isJsonNull())
                result.data = gson.fromJson(envelope.get("data"), dataType);
        } catch (Exception ex) {
            result.success = false;
            result.message = ex.getMessage();
        }
        return result;
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
