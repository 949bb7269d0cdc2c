/*
 * Keeps modules, feeds and items in the SQLite file feeds.db. On first open the helper's onCreate
 * runs the statements of assets/schema.sql and seeds Module and Feed rows from the metadata. Item
 * lists go through listItems, which adds the not-deleted filter, the hide-read and sort settings
 * and paging. readItems then builds FeedItem objects and attaches their Feed. Feeds come back with
 * links resolved against the feed base URL setting. Writes that touch many items run in one
 * transaction through inTransaction.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.manager.SettingsManager;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import app.feed.json.FeedGroupData;

/**
 * The app's SQLite store of modules, feeds and items: schema in assets/schema.sql, seeded from the
 * metadata when the database is created. Item lists follow the hide-read and sort-order settings.
 */
public class Repository {
    private final ApplicationContext appContext;
    private final SQLiteOpenHelper helper;

    public Repository(ApplicationContext appContext) {
        this.appContext = appContext;
        // With version 1 and an empty onUpgrade, onCreate runs only when feeds.db does not exist,
        // so changes to schema.sql or the seed reach only newly created databases.
        helper = new SQLiteOpenHelper(appContext, "feeds.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                create(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
        };
    }

    /**
     * Runs from the helper's onCreate, which SQLiteOpenHelper wraps in a transaction, so a failure
     * here leaves no half-built database.
     */
    private void create(SQLiteDatabase db) {
        try (InputStream in = appContext.getAssets().open("schema.sql")) {
            // Statements are split on every ';', so schema.sql can hold no semicolon inside a
            // statement, such as in a string literal or a trigger body.
            Scanner statements = new Scanner(in, "UTF-8").useDelimiter(";");
            while (statements.hasNext()) {
                String sql = statements.next().trim();
                // Skips the blank piece after the last ';' and any empty stretches.
                if (!sql.isEmpty()) db.execSQL(sql);
            }
        } catch (IOException ex) {
            throw new IllegalStateException("assets/schema.sql", ex);
        }
        // Each metadata module becomes a row whose ModuleId is its metadata Id, so stored ids
        // match getMetadataModule lookups.
        for (MetadataModule m : appContext.metadata.MetadataModules) {
            ContentValues v = new ContentValues();
            v.put("ModuleId", m.Id);
            v.put("Guid", m.Guid);
            v.put("Name", m.Name);
            v.put("Type", m.Type);
            // Only FeedGroup modules keep their Data, as JsonData; markModuleRead and
            // getUnreadCount parse it for the member module ids.
            if ("FeedGroup".equals(m.Type)) v.put("JsonData", m.Data);
            db.insert("Module", null, v);
        }
        for (MetadataModuleFeed f : appContext.metadata.MetadataModuleFeeds) {
            ContentValues v = new ContentValues();
            v.put("ModuleId", f.ModuleId);
            v.put("Guid", f.Guid);
            v.put("Title", f.Name);
            v.put("Link", f.Link);
            // Feed rows start with the metadata link only; a fetch later fills in the title, type
            // and caching values through updateFeed.
            db.insert("Feed", null, v);
        }
    }

    private SQLiteDatabase db() {
        // getWritableDatabase creates the database through onCreate on first use, and the helper
        // keeps it open for later calls.
        return helper.getWritableDatabase();
    }

    public List<Module> getModules() {
        // Only subscribed modules; getModule also finds unsubscribed ones.
        return readModules("SELECT * FROM Module WHERE IsSubscribed = 1 ORDER BY ModuleId");
    }

    public Module getModule(Long moduleId) {
        List<Module> modules = readModules("SELECT * FROM Module WHERE ModuleId = ?", moduleId.toString());
        // Null when no row has the id.
        return modules.isEmpty() ? null : modules.get(0);
    }

    public void setLayout(Long moduleId, String layout) {
        ContentValues v = new ContentValues();
        v.put("Layout", layout);
        db().update("Module", v, "ModuleId = ?", new String[]{String.valueOf(moduleId)});
    }

    public void setSubscribed(Long moduleId, boolean subscribed) {
        ContentValues v = new ContentValues();
        // The boolean is stored as 1 or 0, matching the IsSubscribed = 1 and = 0 filters used
        // here.
        v.put("IsSubscribed", subscribed);
        db().update("Module", v, "ModuleId = ?", new String[]{moduleId.toString()});
    }

    /** Removes the feeds and items of unsubscribed modules. */
    public void cleanUp() {
        // The same subquery text is used by both statements; items are deleted first, because once
        // the Feed rows are gone it would no longer find their FeedIds.
        String feeds = "SELECT FeedId FROM Feed WHERE ModuleId IN (SELECT ModuleId FROM Module WHERE IsSubscribed = 0)";
        db().execSQL("DELETE FROM FeedItem WHERE FeedId IN (" + feeds + ")");
        db().execSQL("DELETE FROM Feed WHERE FeedId IN (" + feeds + ")");
    }

    public List<Feed> getFeeds() {
        return readFeeds("SELECT * FROM Feed ORDER BY FeedId");
    }

    public List<Feed> getFeeds(Long moduleId) {
        return readFeeds("SELECT * FROM Feed WHERE ModuleId = ? ORDER BY FeedId", moduleId.toString());
    }

    /** Stores what a fetch learnt about the feed (not its link). */
    public void updateFeed(Feed feed) {
        // Link is left out: readFeeds hands out the link resolved against the base URL, and
        // writing it back would store the resolved form.
        ContentValues v = new ContentValues();
        v.put("Title", feed.getTitle());
        v.put("ImageLink", feed.getImageLink());
        v.put("ETag", feed.getETag());
        v.put("LastModified", feed.getLastModified());
        // Stored by name and read back with valueOf in readFeeds.
        v.put("FeedType", feed.getFeedType() == null ? null : feed.getFeedType().name());
        db().update("Feed", v, "FeedId = ?", new String[]{feed.getFeedId().toString()});
    }

    /** Stores the items whose Guid (else Link) the feed does not hold yet; returns how many. */
    public int insertNewItems(Feed feed, List<FeedItem> items) {
        // Existing keys of this feed: the Guid, or the Link for rows without a Guid.
        Set<String> keys = new HashSet<>();
        try (Cursor c = db().rawQuery("SELECT Guid, Link FROM FeedItem WHERE FeedId = ?", new String[]{feed.getFeedId().toString()})) {
            while (c.moveToNext()) keys.add(c.isNull(0) ? c.getString(1) : c.getString(0));
        }
        // Held in a one-element array so the lambda can add to it.
        int[] count = {0};
        inTransaction(() -> {
            for (FeedItem item : items) {
                // Set.add returns false for a key already seen, so items already stored and
                // repeats within this batch are both skipped. For example, two items with Guid g1
                // are inserted once. An item with neither Guid nor Link has key null, so only the
                // first such item goes in.
                if (!keys.add(item.getGuid() != null ? item.getGuid() : item.getLink())) continue;
                item.setFeedId(feed.getFeedId());
                // insert returns the new row id, or -1 on error, and that value becomes the item's
                // id.
                item.setFeedItemId(db().insert("FeedItem", null, values(item)));
                count[0]++;
            }
        });
        return count[0];
    }

    public List<FeedItem> getModuleItems(Long moduleId, long limit, long offset) {
        // The single module id is bound to the one placeholder that inModules makes.
        return listItems(inModules(Collections.singletonList(moduleId)), limit, offset, moduleId.toString());
    }

    public List<FeedItem> getFeedGroupItems(FeedGroupData data, long limit, long offset) {
        // One placeholder per member module; an empty moduleIds gives IN (), which SQLite accepts
        // and which matches nothing.
        return listItems(inModules(data.moduleIds), limit, offset, toArgs(data.moduleIds));
    }

    public List<FeedItem> getAllItems(long limit, long offset) {
        // A where clause that matches every row, so the shared builder still has a clause to join
        // with AND.
        return listItems("1 = 1", limit, offset);
    }

    public List<FeedItem> searchItems(String term, long limit, long offset) {
        // The term is bound, not inlined, but % and _ in it still act as LIKE wildcards; SQLite's
        // LIKE ignores case for ASCII letters.
        String like = "%" + term + "%";
        return listItems("(Title LIKE ? OR Description LIKE ?)", limit, offset, like, like);
    }

    /** Items that pass the given where clause and are among the given ids. */
    public List<FeedItem> getDownloadItems(String where, List<Long> feedItemIds, long limit, long offset) {
        // The where text is inlined as given, while the ids are bound with one placeholder each;
        // the deleted, hide-read, sort and paging rules of listItems still apply.
        return listItems("(" + where + ") AND FeedItemId IN (" + marks(feedItemIds.size()) + ")", limit, offset, toArgs(feedItemIds));
    }

    /** One page of the given SQL (a SELECT over FeedItem), run as given. */
    public List<FeedItem> queryItems(String sql, long limit, long offset) {
        // Wrapped as a subquery so paging works for any SELECT; listItems' deleted, hide-read and
        // sort rules are not added. Rows must carry every column readItems reads, or
        // getColumnIndexOrThrow throws.
        return readItems("SELECT * FROM (" + sql + ") LIMIT ? OFFSET ?", String.valueOf(limit), String.valueOf(offset));
    }

    /** Fresh copies of the given items (nulls skipped). */
    public List<FeedItem> refreshItems(List<FeedItem> items) {
        List<String> ids = new ArrayList<>();
        for (FeedItem item : items)
            if (item != null && item.getFeedItemId() != null) ids.add(item.getFeedItemId().toString());
        List<FeedItem> fresh = new ArrayList<>();
        // Chunks of 500 keep each query under SQLite's host parameter limit; for example, 1200 ids
        // run as queries of 500, 500 and 200.
        for (int i = 0; i < ids.size(); i += 500) {
            List<String> chunk = ids.subList(i, Math.min(ids.size(), i + 500));
            fresh.addAll(readItems("SELECT * FROM FeedItem WHERE FeedItemId IN (" + marks(chunk.size()) + ")", chunk.toArray(new String[0])));
        }
        // Items no longer in the table, or whose feed is gone, are missing from the result, and
        // its order follows the database, not the input.
        return fresh;
    }

    /** Sets IsDeleted on the items (false undoes a delete); returns how many rows changed. */
    public int deleteItems(List<FeedItem> items, boolean deleted) {
        int[] count = {0};
        inTransaction(() -> {
            // Each given object gets its IsDeleted changed as well as its row, and the counts add
            // up inside one transaction.
            for (FeedItem item : items) count[0] += deleteItemRow(item, deleted);
        });
        return count[0];
    }

    public void deleteItem(FeedItem item, boolean deleted) {
        deleteItemRow(item, deleted);
    }

    private int deleteItemRow(FeedItem item, boolean deleted) {
        item.setIsDeleted(deleted);
        // The object is changed even when no row matches, in which case 0 is returned.
        return update(item.getFeedItemId(), "IsDeleted", deleted ? 1 : 0);
    }

    public void setStar(Long feedItemId, boolean star) {
        update(feedItemId, "IsStar", star ? 1 : 0);
    }

    public void setRead(FeedItem item, boolean read) {
        update(item.getFeedItemId(), "IsRead", read ? 1 : 0);
    }

    public void setEnclosurePosition(Long feedItemId, Integer position) {
        update(feedItemId, "EnclosureCurrentPosition", position);
    }

    /** Marks read the items of the module, or of a FeedGroup's member modules. */
    public void markModuleRead(Long moduleId) {
        Module module = getModule(moduleId);
        List<Long> ids = Collections.singletonList(moduleId);
        // For a FeedGroup, the member ids from its JsonData replace the group's own id; any other
        // or unknown module is used as it is.
        if (module != null && "FeedGroup".equals(module.getType()))
            ids = new Gson().fromJson(module.getJsonData(), FeedGroupData.class).moduleIds;
        // Ids are bound; deleted items are marked read as well, and a group with no members
        // changes nothing.
        db().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE " + inModules(ids), toArgs(ids));
    }

    /** Unread, not deleted items of the module, or of a FeedGroup's member modules. */
    public int getUnreadCount(long moduleId) {
        Module module = getModule(moduleId);
        List<Long> ids = Collections.singletonList(moduleId);
        if (module != null && "FeedGroup".equals(module.getType()))
            ids = new Gson().fromJson(module.getJsonData(), FeedGroupData.class).moduleIds;
        return (int) DatabaseUtils.longForQuery(db(),
                "SELECT COUNT(*) FROM FeedItem WHERE IsRead = 0 AND IsDeleted = 0 AND " + inModules(ids), toArgs(ids));
    }

    /** Marks read every item the given SQL selects. */
    public void markQueryRead(String sql) {
        // The SQL is inlined as given and must yield a FeedItemId column.
        db().execSQL("UPDATE FeedItem SET IsRead = 1 WHERE FeedItemId IN (SELECT FeedItemId FROM (" + sql + "))");
    }

    /** Marks the given items read (nulls skipped). */
    public void markItemsRead(List<FeedItem> items) {
        // One transaction for the whole list, so the updates commit together and are faster than
        // separate commits.
        inTransaction(() -> {
            for (FeedItem item : items)
                if (item != null && item.getFeedItemId() != null) update(item.getFeedItemId(), "IsRead", 1);
        });
    }

    private void inTransaction(Runnable work) {
        SQLiteDatabase db = db();
        // If the work throws, setTransactionSuccessful is skipped, so endTransaction rolls back
        // every change made inside it, and the exception still reaches the caller.
        db.beginTransaction();
        try {
            work.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private int update(Long feedItemId, String column, Integer value) {
        ContentValues v = new ContentValues();
        v.put(column, value);
        // A null value writes NULL into the column; the result is the number of rows changed, 0
        // when the id is gone.
        return db().update("FeedItem", v, "FeedItemId = ?", new String[]{feedItemId.toString()});
    }

    private static String marks(int count) {
        // A comma-joined run of placeholders: 3 gives ?,?,? and 0 gives none.
        return TextUtils.join(",", Collections.nCopies(count, "?"));
    }

    private static String inModules(List<Long> moduleIds) {
        // Items link to modules only through Feed, so module filters go by way of the Feed table.
        return "FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId IN (" + marks(moduleIds.size()) + "))";
    }

    private static String[] toArgs(List<Long> ids) {
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) args[i] = ids.get(i).toString();
        return args;
    }

    /** Not-deleted items passing where, with the hide-read and sort-order settings, one page. */
    private List<FeedItem> listItems(String where, long limit, long offset, String... whereArgs) {
        // Any other setting falls back to newest first; FeedItemId breaks ties so that rows keep
        // one order and pages neither repeat nor skip items.
        String order = switch (appContext.settings.getSortOrder()) {
            case SettingsManager.SORT_OLDEST -> "PubDate, FeedItemId";
            case SettingsManager.SORT_TITLE -> "Title COLLATE NOCASE, FeedItemId";
            default -> "PubDate DESC, FeedItemId DESC";
        };
        // Limit and offset go after the where arguments because their placeholders come last in
        // the SQL.
        List<String> args = new ArrayList<>(Arrays.asList(whereArgs));
        args.add(String.valueOf(limit));
        args.add(String.valueOf(offset));
        // Deleted items never appear, and with hide-read on, read ones are left out as well.
        return readItems("SELECT * FROM FeedItem WHERE IsDeleted = 0 AND " + where
                + (appContext.settings.isHideRead() ? " AND IsRead = 0" : "")
                + " ORDER BY " + order + " LIMIT ? OFFSET ?", args.toArray(new String[0]));
    }

    /** Items of the query, each with its feed; items without a feed are left out. */
    private List<FeedItem> readItems(String sql, String... args) {
        // All feeds are loaded on each call to attach them to items; they come through readFeeds,
        // so their links are already resolved.
        Map<Long, Feed> feeds = new HashMap<>();
        for (Feed feed : getFeeds()) feeds.put(feed.getFeedId(), feed);
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(lng(c, "FeedItemId"));
                item.setFeedId(lng(c, "FeedId"));
                item.setGuid(str(c, "Guid"));
                item.setTitle(str(c, "Title"));
                item.setLink(str(c, "Link"));
                item.setDescription(str(c, "Description"));
                item.setAuthor(str(c, "Author"));
                Long pubDate = lng(c, "PubDate");
                // PubDate holds epoch milliseconds; a NULL column leaves the date null.
                item.setPubDate(pubDate == null ? null : new Date(pubDate));
                item.setThumbnailLink(str(c, "ThumbnailLink"));
                item.setEnclosureLink(str(c, "EnclosureLink"));
                item.setEnclosureType(str(c, "EnclosureType"));
                item.setEnclosureDuration(integer(c, "EnclosureDuration"));
                item.setEnclosureCurrentPosition(integer(c, "EnclosureCurrentPosition"));
                item.setIsRead(lng(c, "IsRead") != 0);
                item.setIsStar(lng(c, "IsStar") != 0);
                item.setIsDeleted(lng(c, "IsDeleted") != 0);
                item.setFeed(feeds.get(item.getFeedId()));
                // Items whose FeedId has no Feed row are dropped, so a page can come back shorter
                // than its limit even when more rows follow.
                if (item.getFeed() != null) items.add(item);
            }
        }
        return items;
    }

    private static ContentValues values(FeedItem item) {
        ContentValues v = new ContentValues();
        v.put("FeedId", item.getFeedId());
        v.put("Guid", item.getGuid());
        v.put("Title", item.getTitle());
        v.put("Link", item.getLink());
        v.put("Description", item.getDescription());
        v.put("Author", item.getAuthor());
        // Dates are stored as epoch milliseconds, matching how readItems rebuilds them.
        v.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
        v.put("ThumbnailLink", item.getThumbnailLink());
        v.put("EnclosureLink", item.getEnclosureLink());
        v.put("EnclosureType", item.getEnclosureType());
        v.put("EnclosureDuration", item.getEnclosureDuration());
        v.put("EnclosureCurrentPosition", item.getEnclosureCurrentPosition());
        // Booleans are stored as 1 or 0, which readItems reads back with != 0.
        v.put("IsRead", item.getIsRead());
        v.put("IsStar", item.getIsStar());
        v.put("IsDeleted", item.getIsDeleted());
        return v;
    }

    /** Feeds of the query, their links resolved against the feed base URL setting. */
    private List<Feed> readFeeds(String sql, String... args) {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Feed feed = new Feed();
                feed.setFeedId(lng(c, "FeedId"));
                feed.setModuleId(lng(c, "ModuleId"));
                feed.setGuid(str(c, "Guid"));
                feed.setTitle(str(c, "Title"));
                // Links are stored as the metadata gave them and resolved only here, on read.
                feed.setLink(resolve(str(c, "Link")));
                feed.setImageLink(str(c, "ImageLink"));
                String type = str(c, "FeedType");
                // valueOf throws for a stored name that is not a FeedTypeEnum constant.
                feed.setFeedType(type == null ? null : Feed.FeedTypeEnum.valueOf(type));
                feed.setETag(str(c, "ETag"));
                feed.setLastModified(str(c, "LastModified"));
                feeds.add(feed);
            }
        }
        return feeds;
    }

    private String resolve(String link) {
        try {
            // Absolute links come back unchanged; a relative one such as rss.xml is joined to the
            // path of the base URL setting.
            return link == null ? null : new URL(new URL(appContext.settings.getFeedBaseUrl()), link).toString();
        } catch (MalformedURLException ex) {
            // When the base setting is missing or cannot be parsed, the stored link is returned as
            // it is.
            return link;
        }
    }

    private List<Module> readModules(String sql, String... args) {
        List<Module> modules = new ArrayList<>();
        try (Cursor c = db().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Module module = new Module();
                module.setModuleId(lng(c, "ModuleId"));
                module.setGuid(str(c, "Guid"));
                module.setName(str(c, "Name"));
                module.setType(str(c, "Type"));
                module.setLayout(str(c, "Layout"));
                module.setJsonData(str(c, "JsonData"));
                module.setIsSubscribed(lng(c, "IsSubscribed") != 0);
                modules.add(module);
            }
        }
        return modules;
    }

    private static String str(Cursor c, String column) {
        // getColumnIndexOrThrow throws when the result lacks the column, so every SELECT read
        // through these helpers must return all the columns the reader asks for.
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static Long lng(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        // Null for SQL NULL, where getLong would give 0.
        return c.isNull(i) ? null : c.getLong(i);
    }

    private static Integer integer(Cursor c, String column) {
        Long value = lng(c, column);
        // intValue keeps only the low 32 bits, so a stored value above Integer.MAX_VALUE comes
        // back changed.
        return value == null ? null : value.intValue();
    }
}
