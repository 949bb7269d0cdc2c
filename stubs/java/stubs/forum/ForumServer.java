/*
 * ForumServer: a small stand-in for the forum server that the app's forum client
 * (com.appyet) talks to. It serves the HTTP/JSON protocol described in the forum protocol
 * spec from a JSON data file (stubs/forum-data.json) held in memory, and the avatar images its
 * users name from beside that file (stubs/avatars/). It is not the real product: no storage, no
 * sign-up, nothing beyond the protocol.
 */
package stubs.forum;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.*;
import java.util.stream.Collectors;

public class ForumServer {
    // ---- data file model (field names match the JSON) ----
    static class Forum { String name, iconUrl;
        boolean signUpEnabled, guestSearch, peopleEnabled, statisticsEnabled, messageEnabled, conversationEnabled; }
    static class User { String id, userName, password, avatarUrl; }
    static class Board { String id, name, description; }
    static class Topic { String id, boardId, title, author; }
    static class Post { String id, threadId, author, date, body; }
    static class Message { String author, date, body; }
    static class Conversation { String id, title; List<String> participants; List<Message> messages; }
    static class Presence { String user, guest; }
    static class Data { Forum forum; List<User> users; List<Board> boards; List<Topic> threads;
        List<Post> posts; List<Conversation> conversations; List<Presence> online; }

    static class Session { String user; long lastSeen; }
    /** Result of a call: the envelope's fields. */
    record Reply(boolean success, String message, Object data) {
        static Reply ok(Object data) { return new Reply(true, "", data); }
        static Reply fail(String message) { return new Reply(false, message, null); }
    }

    private static final long ONLINE_MS = 15 * 60 * 1000L;
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private final Path dataFile;
    private final Map<String, Session> sessions = new HashMap<>();
    private Data data;
    private HttpServer server;

    public ForumServer(Path dataFile) { this.dataFile = dataFile; }

    /** Loads the data file, binds 127.0.0.1:port (0 = any free port) and returns the port. */
    public synchronized int start(int port) {
        try {
            data = GSON.fromJson(Files.readString(dataFile, StandardCharsets.UTF_8), Data.class);
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** Not synchronized: HttpServer.stop waits for a request in flight, which may wait for this lock in dispatch. */
    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/forum-data.json");
        ForumServer fs = new ForumServer(file);
        fs.start(port);
        System.out.println(fs.baseUrl());
    }

    // ---- HTTP plumbing ----
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Path image = dataFile.resolveSibling(path.substring(1));
        if (data.users.stream().anyMatch(u -> path.equals(u.avatarUrl)) && Files.isRegularFile(image)) {
            byte[] bytes = Files.readAllBytes(image);
            ex.getResponseHeaders().set("Content-Type", URLConnection.guessContentTypeFromName(path));
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
            return;
        }
        int status = 200;
        Reply reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = dispatch(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()),
                    ex.getRequestHeaders().getFirst("X-Session"), body);
            if (reply == null) { status = 404; reply = Reply.fail("Not found."); }
        } catch (RuntimeException e) {
            status = 500;
            reply = Reply.fail("Server error: " + e);
        }
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("success", reply.success());
        envelope.put("message", reply.message());
        envelope.put("data", reply.data());
        byte[] out = GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** Returns the reply, or null when method + path is not part of the protocol (404). */
    synchronized Reply dispatch(String method, String path, Map<String, String> query, String sessionId, String body) {
        Session session = sessionId == null ? null : sessions.get(sessionId);
        if (session != null) session.lastSeen = System.currentTimeMillis();
        switch (method + " " + path) {
            case "GET /api/forum": return forum(session == null ? null : sessionId);
            case "POST /api/signin": return signIn(session, json(body));
            case "GET /api/account": return account(session);
            case "POST /api/signout": return signOut(session, sessionId);
            case "GET /api/statistics": return statistics();
            case "GET /api/boards": return boards();
            case "GET /api/conversations": return conversations(session, query);
            case "POST /api/conversations": return newConversation(session, json(body));
            default: return null;
        }
    }

    // ---- endpoints ----
    private Reply forum(String sessionId) {
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
            Session s = new Session();
            s.lastSeen = System.currentTimeMillis();
            sessions.put(sessionId, s);
        }
        Forum f = data.forum;
        return Reply.ok(map("sessionId", sessionId, "name", f.name, "iconUrl", f.iconUrl,
                "signUpEnabled", f.signUpEnabled, "guestSearch", f.guestSearch, "peopleEnabled", f.peopleEnabled,
                "statisticsEnabled", f.statisticsEnabled, "messageEnabled", f.messageEnabled,
                "conversationEnabled", f.conversationEnabled));
    }

    private Reply signIn(Session session, JsonObject req) {
        String name = str(req, "userName"), password = str(req, "password");
        if (name.isBlank()) return Reply.fail("User name is required.");
        User u = user(name);
        if (u == null || !u.password.equals(password)) return Reply.fail("Incorrect user name or password.");
        if (session == null) return Reply.fail("No session.");
        session.user = u.userName;
        return Reply.ok(map("userId", u.id, "userName", u.userName, "avatarUrl", u.avatarUrl));
    }

    private Reply account(Session session) {
        if (session == null || session.user == null) return Reply.fail("Not signed in.");
        User u = user(session.user);
        long postCount = data.posts.stream().filter(p -> p.author.equals(u.userName)).count();
        return Reply.ok(map("userId", u.id, "userName", u.userName, "avatarUrl", u.avatarUrl, "postCount", postCount));
    }

    private Reply signOut(Session session, String sessionId) {
        if (session == null || session.user == null) return Reply.fail("Not signed in.");
        sessions.remove(sessionId);
        return Reply.ok(null);
    }

    private Reply statistics() {
        if (!data.forum.statisticsEnabled) return Reply.fail("Statistics are disabled.");
        long active = data.users.stream()
                .filter(u -> data.posts.stream().anyMatch(p -> p.author.equals(u.userName))).count();
        Set<String> onlineUsers = new HashSet<>();
        int guests = 0;
        for (Presence p : data.online) {
            if (p.user != null) onlineUsers.add(p.user); else guests++;
        }
        long since = System.currentTimeMillis() - ONLINE_MS;
        for (Session s : sessions.values()) {
            if (s.lastSeen < since) continue;
            if (s.user != null) onlineUsers.add(s.user); else guests++;
        }
        return Reply.ok(map("totalThreads", data.threads.size(), "totalPosts", data.posts.size(),
                "totalMembers", data.users.size(), "activeMembers", active,
                "totalOnline", onlineUsers.size() + guests, "guestOnline", guests));
    }

    private Reply boards() {
        List<Object> list = new ArrayList<>();
        for (Board b : data.boards) {
            Set<String> threadIds = data.threads.stream().filter(t -> t.boardId.equals(b.id))
                    .map(t -> t.id).collect(Collectors.toSet());
            long posts = data.posts.stream().filter(p -> threadIds.contains(p.threadId)).count();
            list.add(map("id", b.id, "name", b.name, "description", b.description,
                    "threadCount", threadIds.size(), "postCount", posts));
        }
        return Reply.ok(list);
    }

    private Reply conversations(Session session, Map<String, String> query) {
        if (session == null || session.user == null) return Reply.fail("Not signed in.");
        int page, size;
        try {
            page = Integer.parseInt(query.getOrDefault("page", "0"));
            size = Integer.parseInt(query.getOrDefault("size", "20"));
        } catch (NumberFormatException e) {
            return Reply.fail("Invalid page.");
        }
        if (page < 0 || size <= 0) return Reply.fail("Invalid page.");
        List<Conversation> mine = data.conversations.stream()
                .filter(c -> c.participants.contains(session.user))
                .sorted(Comparator.comparingLong(ForumServer::lastDate).reversed())
                .collect(Collectors.toList());
        long from = Math.min((long) page * size, mine.size()), to = Math.min(from + size, mine.size());
        List<Object> slice = mine.subList((int) from, (int) to).stream().map(this::view).collect(Collectors.toList());
        return Reply.ok(map("total", mine.size(), "conversations", slice));
    }

    private Reply newConversation(Session session, JsonObject req) {
        if (session == null || session.user == null) return Reply.fail("Not signed in.");
        String title = str(req, "title"), body = str(req, "body");
        if (title.isBlank()) return Reply.fail("Title is required.");
        if (body.isBlank()) return Reply.fail("Message is required.");
        List<String> participants = new ArrayList<>(List.of(session.user));
        if (req.has("recipients") && req.get("recipients").isJsonArray()) {
            for (var r : req.getAsJsonArray("recipients")) {
                String name = r.isJsonPrimitive() ? r.getAsString() : r.toString();
                if (user(name) == null) return Reply.fail("Unknown user: " + name);
                if (!participants.contains(name)) participants.add(name);
            }
        }
        int next = data.conversations.stream().mapToInt(c -> Integer.parseInt(c.id)).max().orElse(0) + 1;
        Message m = new Message();
        m.author = session.user;
        m.date = Instant.now().toString();
        m.body = body;
        Conversation c = new Conversation();
        c.id = String.valueOf(next);
        c.title = title;
        c.participants = participants;
        c.messages = new ArrayList<>(List.of(m));
        data.conversations.add(c);
        return Reply.ok(view(c));
    }

    // ---- helpers ----
    private Map<String, Object> view(Conversation c) {
        List<Object> people = c.participants.stream().map(n -> {
            User u = user(n);
            return map("userName", n, "avatarUrl", u == null ? null : u.avatarUrl);
        }).collect(Collectors.toList());
        Message last = c.messages.get(c.messages.size() - 1);
        return map("id", c.id, "title", c.title, "authorName", c.messages.get(0).author, "date", lastDate(c),
                "participants", people, "lastMessage", last.body);
    }

    private static long lastDate(Conversation c) {
        return Instant.parse(c.messages.get(c.messages.size() - 1).date).toEpochMilli();
    }

    private User user(String name) {
        return data.users.stream().filter(u -> u.userName.equals(name)).findFirst().orElse(null);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Request body as a JSON object; a missing or malformed body counts as {}. */
    private static JsonObject json(String body) {
        try {
            var e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
