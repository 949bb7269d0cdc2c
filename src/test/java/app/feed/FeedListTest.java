/*
 * Robolectric tests of the article list through MainActivity: which display type, items, header,
 * placeholders and empty view each module kind, bottom tab and view intent gives, how hide read,
 * sort and ad-free change it, how layouts set grid spans, and how paging and rotation behave. A
 * local feed server runs for each test, and receivers registered without an export flag are made
 * to throw. Helpers reopen modules from home, wait for the fragment's loadTask to clear, and check
 * the header and placeholder rows, which the adapter reports as null items.
 */
package app.feed;

import static app.feed.FeedTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;

import com.appyet.activity.MainActivity;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.manager.SettingsManager;
import com.me.contro.te.video.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.feed.article.ArticleListFragment;
import app.feed.article.ContainerFragment;
import app.feed.article.LayoutDialog;
import app.feed.article.TabHostFragment;
import app.feed.model.AppEnums.DisplayType;
import stubs.feeds.FeedServer;

/** The article list: how the app opens it, what it lists, its layouts, paging and feed preview. */
@RunWith(RobolectricTestRunner.class)
public class FeedListTest {
    FeedServer server;

    @Before
    public void setUp() throws Exception {
        // As Android 14 does: a receiver registered without an export flag throws, past target SDK 33.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        server = startServer();
    }

    @After
    public void tearDown() {
        // Cleared so the setting does not carry into other test classes run in the same JVM.
        System.clearProperty("robolectric.validateReceiverExportFlags");
        server.stop();
    }

    static ArticleListFragment open(MainActivity a, String name) {
        a.showHome();
        a.currentFragment = null;
        return openModule(a, name);
    }

    static ArticleListFragment click(MainActivity a, int id) {
        a.currentFragment = null;
        a.findViewById(id).performClick();
        return loaded(a);
    }

    static void check(ArticleListFragment f, DisplayType type, int count) {
        assertEquals(type, f.displayType);
        assertEquals(count, items(f).size());
        // Each checked list starts with the header, a null item at position 0.
        assertNull(f.adapter.getItem(0));
        // The empty view shows only when there are zero items.
        assertEquals(count == 0 ? View.VISIBLE : View.GONE, f.emptyView.getVisibility());
    }

    static String title(MainActivity a) {
        return String.valueOf(a.getSupportActionBar().getTitle());
    }

    static void menu(ArticleListFragment f, int id) {
        f.onOptionsItemSelected(new RoboMenuItem(id));
        // Waits until the reload task has cleared and an adapter exists.
        waitFor(() -> f.loadTask == null && f.adapter != null);
    }

    static ListView choices(android.app.Dialog dialog) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((AlertDialog) dialog).getListView();
    }

    static GridLayoutManager grid(ArticleListFragment f) {
        return (GridLayoutManager) f.recyclerView.getLayoutManager();
    }

    /** The span count, and the header and first placeholder (after one row of items) filling a row. */
    static void assertSpans(ArticleListFragment f, int spans) {
        GridLayoutManager m = grid(f);
        assertEquals(spans, m.getSpanCount());
        // With 3 spans, positions 1 to 3 hold items and 4 is a placeholder; the header at 0 and
        // that placeholder each span all 3 columns, an item spans 1.
        assertNull(f.adapter.getItem(spans + 1));
        for (int i = 1; i <= spans; i++)
            assertNotNull(f.adapter.getItem(i));
        assertEquals(spans, m.getSpanSizeLookup().getSpanSize(0));
        assertEquals(spans, m.getSpanSizeLookup().getSpanSize(spans + 1));
        assertEquals(1, m.getSpanSizeLookup().getSpanSize(1));
    }

    Intent view(String path) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(server.baseUrl() + path));
    }

    @Test
    public void mainActivityOpensEachKindOfList() {
        syncAll();
        // One item from getAllItems is starred, so the Starred query must list exactly it.
        FeedItem starred = app().repository.getAllItems(1, 3).get(0);
        app().repository.setStar(starred.getFeedItemId(), true);
        MainActivity a = start();
        ArticleListFragment f = open(a, "News");
        check(f, DisplayType.Module, 9);
        assertEquals(1L, (long) f.moduleId);
        assertEquals("News", title(a));
        check(open(a, "Podcast"), DisplayType.Media, 3);
        f = open(a, "All news");
        // All news is a feed group: 12 items shown inside a tab host with 3 tabs.
        check(f, DisplayType.FeedGroup, 12);
        assertTrue(f.getParentFragment() instanceof TabHostFragment);
        assertEquals(3, a.tabLayout.getTabCount());
        f = open(a, "Starred");
        check(f, DisplayType.FeedQuery, 1);
        assertEquals(starred.getFeedItemId(), items(f).get(0).getFeedItemId());
        f = click(a, R.id.bottom_all);
        // The All list has no module id and shows all 15 items.
        check(f, DisplayType.All, 15);
        assertNull(f.moduleId);
        f = click(a, R.id.bottom_downloads);
        check(f, DisplayType.Download, 0);
        assertTrue(f.getParentFragment() instanceof ContainerFragment);
        // The downloads list hides the layout option.
        assertFalse(shadowOf(a).getOptionsMenu().findItem(R.id.menu_layout).isVisible());
    }

    @Test
    public void listFollowsSyncHideReadSortOrderAndAdFree() {
        MainActivity a = start();
        ArticleListFragment f = open(a, "News");
        check(f, DisplayType.Module, 0);
        syncAll();
        // The open list reloads after the sync without being reopened.
        waitFor(() -> f.loadTask == null && items(f).size() == 9);
        check(f, DisplayType.Module, 9);
        app().repository.setRead(app().repository.getModuleItems(1L, 1, 0).get(0), true);
        menu(f, R.id.menu_hide_read);
        List<FeedItem> items = items(f);
        assertEquals(8, items.size());
        for (int i = 0; i < items.size(); i++) {
            assertFalse(items.get(i).getIsRead());
            if (i > 0)
                assertFalse(items.get(i).getPubDate().after(items.get(i - 1).getPubDate()));
        }
        // 8 items give nulls at 0, the header, and 2, the placeholder after the first item; once
        // isAdFree is set only the header remains.
        assertEquals(Arrays.asList(0, 2), nulls(f));
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sortby));
        shadowOf(choices(ShadowDialog.getLatestDialog())).performItemClick(SettingsManager.SORT_TITLE);
        waitFor(() -> f.loadTask == null && f.adapter != null);
        List<String> titles = new ArrayList<>();
        items(f).forEach(i -> titles.add(i.getTitle()));
        List<String> sorted = new ArrayList<>(titles);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, titles);
        app().isAdFree = true;
        menu(f, R.id.menu_show_read);
        assertEquals(9, items(f).size());
        assertEquals(Arrays.asList(0), nulls(f));
    }

    static List<Integer> nulls(ArticleListFragment f) {
        List<Integer> nulls = new ArrayList<>();
        for (int i = 0; i < f.adapter.getItemCount(); i++)
            if (f.adapter.getItem(i) == null)
                nulls.add(i);
        return nulls;
    }

    @Test
    public void layoutsSetSpansAndFullWidthRows() {
        syncAll();
        MainActivity a = start();
        String[] layouts = {"GRID", "TILE", "CARD_MAGAZINE_X3", "NO_SUCH_LAYOUT"};
        // An unknown layout name falls back to one span.
        int[] spans = {3, 2, 3, 1};
        for (int i = 0; i < layouts.length; i++) {
            app().repository.setLayout(1L, layouts[i]);
            assertSpans(open(a, "News"), spans[i]);
        }
    }

    @Test
    public void layoutPickerKeepsTheChoiceForTheModule() {
        syncAll();
        MainActivity a = start();
        ArticleListFragment f = open(a, "News");
        assertSpans(f, 1);
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_layout));
        shadowOf(Looper.getMainLooper()).idle();
        // The layout dialog is looked up by the tag it is shown under.
        LayoutDialog dialog = (LayoutDialog) a.getSupportFragmentManager().findFragmentByTag("exoVideoPlayerSpeedFragment");
        shadowOf(choices(dialog.getDialog())).performItemClick(Arrays.asList(LayoutDialog.LAYOUTS).indexOf("GRID"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSpans(f, 3);
        assertEquals(9, items(f).size());
        // Reopening News keeps 3 spans, so the choice was stored for the module.
        assertSpans(open(a, "News"), 3);
    }

    @Test
    @Config(qualifiers = "w411dp-h731dp")
    public void rotationKeepsTheActivityAndItsModuleAndRespacesTheList() {
        syncAll();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        ArticleListFragment f = open(a, "All news");
        assertSpans(f, 1);
        // Landscape at 731 dp wide gives All news 2 spans instead of 1.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        // The same instance shows the activity handled the configuration change instead of being
        // recreated.
        assertSame(a, c.get());
        assertEquals(3, a.tabLayout.getTabCount());
        assertEquals("All news", title(a));
        assertSpans(f, 2);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        Feed feed = app().repository.getFeeds(1L).get(0);
        List<FeedItem> extra = new ArrayList<>();
        // Nothing is synced here, so the module holds just these 60 items, dated a minute apart.
        for (int i = 0; i < 60; i++) {
            FeedItem item = new FeedItem();
            item.setGuid("extra-" + i);
            item.setTitle("Extra " + i);
            item.setPubDate(new Date(i * 60_000L));
            extra.add(item);
        }
        app().repository.insertNewItems(feed, extra);
        MainActivity a = start();
        ArticleListFragment f = open(a, "News");
        // The first page holds 50 items, so the end is not yet reached.
        assertEquals(50, items(f).size());
        assertFalse(f.endReached);
        // Scrolling to the last row loads the remaining 10 and marks the end reached.
        f.recyclerView.scrollToPosition(f.adapter.getItemCount() - 1);
        waitFor(() -> f.endReached);
        List<FeedItem> items = items(f);
        List<FeedItem> expected = app().repository.getModuleItems(1L, 100, 0);
        assertEquals(60, items.size());
        for (int i = 0; i < 60; i++)
            assertEquals(expected.get(i).getFeedItemId(), items.get(i).getFeedItemId());
        // Starting at 1 skips the header; placeholders sit at 2, 13, 24 and so on, one every 11
        // rows.
        for (int i = 1; i < f.adapter.getItemCount(); i++)
            assertEquals("row " + i, (i - 2) % 11 == 0, f.adapter.getItem(i) == null);
    }

    @Test
    public void viewIntentPreviewsRssAtomAndRdfFeeds() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, view("feeds/news.rss")).setup();
        MainActivity a = c.get();
        ArticleListFragment f = loaded(a);
        check(f, DisplayType.Preview, 5);
        // The title is the host of the feed URL.
        assertEquals("127.0.0.1", title(a));
        f.onLayoutSelected("GRID");
        assertSpans(f, 3);
        List<FeedItem> items = items(f);
        for (int i = 0; i < 5; i++) {
            // Preview items take their list index as id and belong to a feed whose id is -1.
            assertEquals(i, (long) items.get(i).getFeedItemId());
            assertEquals(-1L, (long) items.get(i).getFeed().getFeedId());
        }
        String[] paths = {"feeds/tech.atom", "feeds/science.rdf", "feeds/missing.rss"};
        // A missing feed previews as an empty list with the empty view shown.
        int[] counts = {4, 3, 0};
        for (int i = 0; i < paths.length; i++) {
            a.currentFragment = null;
            c.newIntent(view(paths[i]));
            check(loaded(a), DisplayType.Preview, counts[i]);
        }
    }
}
