/*
 * Robolectric tests of the application's Repository cover listing across feeds under the sort and
 * hide-read settings, delete with undo, SQL-defined modules, download filtering, duplicate checks
 * on insert and refreshing items. Each test inserts items built by item into feeds taken from
 * module 1 (news, tech) or module 2, then compares titles. titles also asserts that each returned
 * item carries a feed object matching its feed id.
 */
package com.appyet.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.appyet.context.ApplicationContext;
import com.appyet.manager.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
    private ApplicationContext app;
    private Repository repo;
    private Feed news, tech;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        repo = app.repository;
        // Module 1's first two feeds, in the order getFeeds returns them.
        news = repo.getFeeds(1L).get(0);
        tech = repo.getFeeds(1L).get(1);
    }

    /**
     * Only guid, title and publication time in milliseconds are set; insertNewItems fills in the
     * feed.
     */
    private static FeedItem item(String guid, String title, long pubDate) {
        FeedItem item = new FeedItem();
        item.setGuid(guid);
        item.setTitle(title);
        item.setPubDate(new Date(pubDate));
        return item;
    }

    private static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        for (FeedItem item : items) {
            assertTrue(item.getFeed().getFeedId().equals(item.getFeedId()));
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void listsFollowHideReadAndSortOrder() {
        repo.insertNewItems(news, Arrays.asList(item("a", "b-old", 1000), item("b", "c-new", 3000)));
        repo.insertNewItems(tech, Arrays.asList(item("c", "A-mid", 2000)));
        repo.insertNewItems(repo.getFeeds(2L).get(0), Arrays.asList(item("d", "podcast", 4000)));
        // The default order is newest first across module 1's feeds (3000, 2000, 1000); the
        // podcast item belongs to module 2 and is left out.
        assertEquals(Arrays.asList("c-new", "A-mid", "b-old"), titles(repo.getModuleItems(1L, 50, 0)));
        // Limit 1 and offset 1 give the second newest.
        assertEquals(Arrays.asList("A-mid"), titles(repo.getModuleItems(1L, 1, 1)));
        app.settings.setSortOrder(SettingsManager.SORT_OLDEST);
        assertEquals(Arrays.asList("b-old", "A-mid", "c-new"), titles(repo.getModuleItems(1L, 50, 0)));
        app.settings.setSortOrder(SettingsManager.SORT_TITLE);
        // Title order over every module; "A-mid" also comes before "b-old" by plain character
        // codes.
        assertEquals(Arrays.asList("A-mid", "b-old", "c-new", "podcast"), titles(repo.getAllItems(50, 0)));
        // Under title order the first item is "A-mid", which is marked read.
        repo.setRead(repo.getModuleItems(1L, 1, 0).get(0), true);
        app.settings.setHideRead(true);
        // Hide-read drops "A-mid" from module lists, the all-items list and search alike.
        assertEquals(Arrays.asList("b-old", "c-new"), titles(repo.getModuleItems(1L, 50, 0)));
        assertEquals(Arrays.asList("b-old", "c-new", "podcast"), titles(repo.getAllItems(50, 0)));
        assertEquals(Arrays.asList("c-new"), titles(repo.searchItems("new", 50, 0)));
        app.settings.setHideRead(false);
        // The sort order is still title, so the first two are "A-mid" and "b-old".
        assertEquals(Arrays.asList("A-mid", "b-old"), titles(repo.getModuleItems(1L, 2, 0)));
    }

    @Test
    public void deleteHidesItemsAndUndoRestoresThem() {
        repo.insertNewItems(news, Arrays.asList(item("a", "one", 1000), item("b", "two", 2000), item("c", "three", 3000)));
        List<FeedItem> items = repo.getModuleItems(1L, 2, 0);
        // "three" and "two" (newest first, limit 2) are deleted, and the count reports both.
        assertEquals(2, repo.deleteItems(items, true));
        assertEquals(Arrays.asList("one"), titles(repo.getAllItems(50, 0)));
        repo.deleteItem(repo.getAllItems(50, 0).get(0), true);
        assertEquals(0, repo.getModuleItems(1L, 50, 0).size());
        // Passing false restores exactly those two; "one" stays deleted.
        assertEquals(2, repo.deleteItems(items, false));
        assertEquals(Arrays.asList("three", "two"), titles(repo.getModuleItems(1L, 50, 0)));
    }

    @Test
    public void queryModuleListsAndMarksItsSqlItems() {
        repo.insertNewItems(news, Arrays.asList(item("a", "one", 1000), item("b", "two", 2000), item("c", "three", 3000)));
        for (FeedItem item : repo.getAllItems(50, 0))
            if (!item.getTitle().equals("two")) repo.setStar(item.getFeedItemId(), true);
        Module starred = repo.getModule(5L);
        // Module 5 lists the starred items newest first: "three" (3000), then "one" (1000).
        assertEquals(Arrays.asList("three", "one"), titles(app.metadataCache.queryItems(starred, 50, 0)));
        assertEquals(Arrays.asList("one"), titles(app.metadataCache.queryItems(starred, 50, 1)));
        repo.markQueryRead(app.metadata.MetadataModuleFeedSqls.get(0).Query);
        // Afterwards read equals starred on every item, so marking read followed the query's
        // selection.
        for (FeedItem item : repo.getAllItems(50, 0))
            assertEquals(item.getIsStar(), item.getIsRead());
    }

    @Test
    public void downloadItemsPassTheGivenWhereClauseAndIds() {
        Feed podcast = repo.getFeeds(2L).get(0);
        List<FeedItem> items = Arrays.asList(item("a", "one", 1000), item("b", "two", 2000), item("c", "three", 3000), item("d", "four", 4000));
        for (FeedItem item : items) item.setEnclosureLink("http://localhost/" + item.getGuid() + ".mp3");
        // "two" has no enclosure and "three" is deleted below, leaving "one" as the only id among
        // the first three that fits the clause; "four" fits it, but its id is not passed.
        items.get(1).setEnclosureLink(null);
        repo.insertNewItems(podcast, items);
        repo.deleteItem(items.get(2), true);
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : items.subList(0, 3)) ids.add(item.getFeedItemId());
        assertEquals(Arrays.asList("one"), titles(repo.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0", ids, 50, 0)));
    }

    @Test
    public void insertNewItemsStoresOnlyUnseenGuidsOrLinks() {
        app.settings.setFeedBaseUrl("http://127.0.0.1:9/base/");
        // Feed links are built from the feed base URL, here the base followed by feeds/news.rss.
        assertEquals("http://127.0.0.1:9/base/feeds/news.rss", repo.getFeeds(1L).get(0).getLink());
        FeedItem linkOnly = item(null, "link", 1000);
        linkOnly.setLink("http://x/1");
        // An item with no guid is still stored by its link, and the insert sets its feed id.
        assertEquals(2, repo.insertNewItems(news, Arrays.asList(item("a", "one", 1000), linkOnly)));
        assertEquals(news.getFeedId(), linkOnly.getFeedId());
        FeedItem linkAgain = item(null, "again", 1000);
        linkAgain.setLink("http://x/1");
        FeedItem fresh = item("b", "two", 2000);
        // Guid "a" and the link are already stored for news, so only "two" is new, and it gets an
        // id.
        assertEquals(1, repo.insertNewItems(news, Arrays.asList(item("a", "dup", 3000), linkAgain, fresh)));
        assertTrue(fresh.getFeedItemId() != null);
        // The same guid in another feed counts as unseen.
        assertEquals(1, repo.insertNewItems(tech, Arrays.asList(item("a", "other feed", 3000))));
        // Newest first; "dup" and "again" were never stored.
        assertEquals(Arrays.asList("other feed", "two", "link", "one"), titles(repo.getModuleItems(1L, 50, 0)));
    }

    @Test
    public void refreshItemsSkipsNullsAndReturnsStoredState() {
        FeedItem shown = item("a", "one", 1000);
        repo.insertNewItems(news, Arrays.asList(shown));
        repo.setStar(shown.getFeedItemId(), true);
        // Null entries in the list are skipped.
        repo.markItemsRead(Arrays.asList(null, shown, null));
        // One entry comes back per non-null item, read back with its stored star and read flags.
        List<FeedItem> fresh = repo.refreshItems(Arrays.asList(null, shown, null));
        assertEquals(1, fresh.size());
        assertTrue(fresh.get(0).getIsStar() && fresh.get(0).getIsRead());
        assertEquals(shown.getFeedItemId(), fresh.get(0).getFeedItemId());
    }
}
