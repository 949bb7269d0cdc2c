/*
 * Runs the article-list screens under Robolectric against a stub feed server to check search,
 * saved suggestions, the app-bar search field, refresh on resume, reloads driven by the bottom
 * sheet, and bar hiding on scroll. Before each test, setUp starts the server and syncs every
 * module, so lists start with stored items; tearDown stops the server. The helpers next and loaded
 * wait until a new fragment has replaced the old one and its adapter is filled. suggestions
 * queries the suggestion provider's URI, and saved counts its rows, so tests can see how many
 * search terms have been stored.
 */
package app.feed;

import static app.feed.FeedTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.appyet.activity.MainActivity;
import com.appyet.context.Navigation;
import com.appyet.data.FeedItem;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.me.contro.te.video.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.feed.article.ArticleListFragment;
import app.feed.article.SuggestionProvider;
import app.feed.model.AppEnums.DisplayType;
import stubs.feeds.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FeedSearchLiveTest {
    /**
     * Set in setUp and stopped in tearDown; JUnit makes a new instance for each test, so no server
     * is shared between tests.
     */
    FeedServer server;

    @Before
    public void setUp() throws Exception {
        // startServer also points the app's feed base URL at this server, so it has to run before
        // the sync reads that URL.
        server = startServer();
        // Blocks until no sync is active, so each test opens lists that already hold the stubbed
        // items.
        syncAll();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A submit swaps in a new fragment, and the old one is already loaded; without the first wait,
     * loaded could return the old list straight away.
     */
    static ArticleListFragment next(MainActivity a, ArticleListFragment old) {
        waitFor(() -> a.currentFragment != old);
        return loaded(a);
    }

    static Cursor suggestions() {
        // The row count of this cursor is what the tests poll: it reads 1 after the first search
        // and 2 after the second.
        return app().getContentResolver().query(Uri.parse("content://" + SuggestionProvider.AUTHORITY + "/search_suggest_query"),
                null, null, new String[]{""}, null);
    }

    static int saved() {
        // waitFor calls this over and over, so try-with-resources closes each cursor instead of
        // leaving one open per poll.
        try (Cursor c = suggestions()) {
            return c.getCount();
        }
    }

    @Test
    public void searchFromAllArticlesSavesTheQueryAndListsOnlyMatches() {
        // The controller is kept, not only the activity, because the test later recreates the
        // activity through it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        a.findViewById(R.id.bottom_all).performClick();
        ArticleListFragment all = loaded(a);
        all.onQueryTextSubmit("park");
        ArticleListFragment found = next(a, all);
        assertEquals(DisplayType.Search, found.displayType);
        // Of the stubbed articles, only one matches "park"; its title is checked next.
        assertEquals(1, items(found).size());
        assertEquals("City opens new riverside park", items(found).get(0).getTitle());
        assertEquals("park", a.getSupportActionBar().getTitle());
        // The term is saved asynchronously, so the count is polled instead of asserted at once.
        waitFor(() -> saved() == 1);

        // A suggestion click submits its text; a term matching nothing shows the empty view.
        found.onQueryTextSubmit("zzz");
        ArticleListFragment none = next(a, found);
        waitFor(() -> saved() == 2);
        assertEquals(View.VISIBLE, none.emptyView.getVisibility());
        // The retained results outlive a recreated activity: still empty, and titled in the new one.
        controller.recreate();
        a = controller.get();
        // assertSame shows that the same fragment instance came back after recreation, not a
        // rebuilt one.
        assertSame(none, a.currentFragment);
        assertEquals(View.VISIBLE, none.emptyView.getVisibility());
        assertEquals("zzz", a.getSupportActionBar().getTitle());
        // The cursor goes into an adapter on the fragment's search view, so getSuggestionText can
        // read suggestion rows by position.
        Cursor c = suggestions();
        none.searchView.setSuggestionsAdapter(new SimpleCursorAdapter(a, android.R.layout.simple_list_item_1, c,
                new String[]{SearchManager.SUGGEST_COLUMN_TEXT_1}, new int[]{android.R.id.text1}, 0));
        int park = -1;
        // Tries each position until moveToPosition returns false past the last row; park ends up
        // holding the row whose text is "park".
        for (int i = 0; c.moveToPosition(i); i++)
            if ("park".equals(none.getSuggestionText(i)))
                park = i;
        assertTrue(none.onSuggestionClick(park));
        ArticleListFragment again = next(a, none);
        assertEquals("park", again.searchTerm);
        assertEquals(1, items(again).size());
    }

    @Test
    public void appBarSearchFieldFollowsTheNavigationMode() {
        // commit() writes synchronously, so the mode is already stored when start() creates the
        // activity. With mode 2, this test expects the field to be visible.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt(Navigation.PREF_MODE, 2).commit();
        MainActivity a = start();
        ArticleListFragment news = openModule(a, "News");
        View field = a.findViewById(R.id.app_bar_search);
        assertEquals(View.VISIBLE, field.getVisibility());
        // Clicking the field expands the list's search action view.
        field.performClick();
        assertTrue(news.searchMenuItem.isActionViewExpanded());
        a.findViewById(R.id.bottom_downloads).performClick();
        // Moving to downloads replaces the list, and the field goes away with it.
        next(a, news);
        assertEquals(View.GONE, field.getVisibility());

        // A new activity with mode 1 never shows the field, even on the same News list.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt(Navigation.PREF_MODE, 1).commit();
        a = start();
        openModule(a, "News");
        assertEquals(View.GONE, a.findViewById(R.id.app_bar_search).getVisibility());
    }

    @Test
    public void resumeMergesChangesInPlace() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ArticleListFragment f = openModule(c.get(), "News");
        List<FeedItem> shown = f.adapter.getItems();
        FeedItem item = items(f).get(1);
        assertFalse(item.getIsStar() || item.getIsRead());
        // Star and read are changed through the repository, not the list, so only the resume
        // refresh can bring them into the shown items.
        app().repository.setStar(item.getFeedItemId(), true);
        app().repository.setRead(item, true);
        c.pause().resume();
        waitFor(() -> f.syncTask == null);
        // The adapter still holds the same list object and the same item instance, which now
        // carries both flags; this shows the changes were merged in place instead of the list
        // being replaced.
        assertSame(shown, f.adapter.getItems());
        assertTrue(item.getIsStar() && item.getIsRead());
    }

    @Test
    public void hiddenOrCollapsedSheetReloadsTheList() {
        MainActivity a = start();
        ArticleListFragment f = openModule(a, "Podcast");
        f.openArticleAt(1);
        // Drains the main looper so the sheet opened for the article is in place before its
        // behavior is read.
        shadowOf(Looper.getMainLooper()).idle();
        BottomSheetBehavior<View> sheet = a.getSheetBehavior();
        List<FeedItem> shown = f.adapter.getItems();
        sheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        shadowOf(Looper.getMainLooper()).idle();
        // Expanding leaves the list object unchanged.
        assertSame(shown, f.adapter.getItems());
        sheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // Collapsing reloads the list asynchronously, so the test waits for a new list object. It
        // then captures that list so the hidden state is compared against the latest one.
        waitFor(() -> f.adapter.getItems() != shown);
        List<FeedItem> collapsed = f.adapter.getItems();
        sheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        waitFor(() -> f.adapter.getItems() != collapsed);
    }

    @Test
    public void scrollingUpHidesTheBarsAndDownShowsThem() {
        MainActivity a = start();
        ArticleListFragment f = openModule(a, "Podcast");
        f.openArticleAt(1);
        // The player is the first child of the bottom sheet frame; its visibility is checked
        // together with the bottom bar.
        View player = ((android.view.ViewGroup) a.findViewById(R.id.bottom_sheet_frame)).getChildAt(0);
        // UP hides both the bottom bar and the player; DOWN then shows both again.
        f.onUpOrCancelMotionEvent(ScrollState.UP);
        assertFalse(a.isBottomBarVisible());
        assertEquals(View.GONE, player.getVisibility());
        f.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertTrue(a.isBottomBarVisible());
        assertEquals(View.VISIBLE, player.getVisibility());
        // With the bar already shown, scrolling down leaves a hidden player alone.
        app().playerManager.hidePlayer();
        f.onUpOrCancelMotionEvent(ScrollState.DOWN);
        assertEquals(View.GONE, player.getVisibility());
    }
}
