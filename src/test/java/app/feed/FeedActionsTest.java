/*
 * Robolectric tests of the article list's actions: pull to refresh, tapping rows, the long-press
 * sheet for star, read, played, delete and go to channel, and the options menu for mark all read,
 * bulk deletes with undo, hide read, sort and unsubscribe. A local feed server starts before each
 * test and stops after it; most tests sync all feeds first and open a module through MainActivity.
 * Actions go through the fragment or its dialogs, and results are polled from the repository or
 * the adapter with waitFor because writes and reloads finish later.
 */
package app.feed;

import static app.feed.FeedTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.appyet.activity.ArticleActivity;
import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;
import com.me.contro.te.video.R;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.feed.article.ArticleListFragment;
import stubs.feeds.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class FeedActionsTest {
    FeedServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits, letting the main looper's clock run (delayed reloads). */
    static void until(BooleanSupplier c) {
        waitFor(() -> {
            // Each poll advances the main looper clock 100 ms, so reloads posted with a delay get
            // to run while waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return c.getAsBoolean();
        });
    }

    static FeedItem stored(FeedItem item) {
        // Reads the item back through the repository, so assertions see the stored flags rather
        // than those on the test's own instance.
        return app().repository.refreshItems(Collections.singletonList(item)).get(0);
    }

    static View row(ArticleListFragment f, int position) {
        // Scrolls first so the row is laid out; findViewHolderForAdapterPosition returns null for
        // a position with no bound view holder.
        f.recyclerView.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return f.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row, answers the sheet's titles and clicks the one named pick (0: none). */
    static List<String> sheet(ArticleListFragment f, int position, int pick) {
        row(f, position).performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup menu = (ViewGroup) ((ViewGroup) d.findViewById(R.id.design_bottom_sheet)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        View chosen = null;
        for (int i = 0; i < menu.getChildCount(); i++) {
            titles.add(((TextView) menu.getChildAt(i)).getText().toString());
            // Titles are matched against the string resource pick; pick 0 matches nothing, so the
            // sheet is only read and nothing is clicked.
            if (pick != 0 && titles.get(i).equals(app().getString(pick)))
                chosen = menu.getChildAt(i);
        }
        if (chosen != null)
            chosen.performClick();
        return titles;
    }

    static void option(ArticleListFragment f, int id) {
        // Calls the fragment's handler directly with a bare menu item rather than through the
        // activity's options menu.
        f.onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void confirm() {
        // Clicks the confirm button of the latest dialog, so the caller must have just opened a
        // dialog that has one.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
    }

    static void undo(MainActivity a) {
        // Clicks the action of the shown snackbar, which the delete actions use for undo.
        a.findViewById(R.id.snackbar_action).performClick();
    }

    @Test
    public void pullToRefreshSyncsTheFeedModuleAndTheBroadcastFillsTheList() {
        ArticleListFragment f = openModule(start(), "News");
        // Before any sync the module has no items, so the empty view shows.
        assertEquals(View.VISIBLE, f.emptyView.getVisibility());
        f.onRefresh();
        // The News feed gives 9 items, and the open list fills from the refresh without the module
        // being opened again.
        waitFor(() -> items(f).size() == 9);
        assertEquals(View.VISIBLE, f.recyclerView.getVisibility());
        // No toast here: refreshing a feed module gives no sync_started message, unlike the full
        // sync in the next test.
        assertNull(ShadowToast.getLatestToast());
        waitFor(() -> app().getActiveSyncCount() == 0);
        assertTrue(app().repository.getAllItems(100, 0).size() == 9);
    }

    @Test
    public void pullToRefreshElsewhereStartsAFullSyncOnlyWhenNoneRuns() throws Exception {
        MainActivity a = start();
        a.findViewById(R.id.bottom_all).performClick();
        ArticleListFragment f = loaded(a);
        // The socket accepts connections into its backlog but never answers, so the sync started
        // next stays running while the refresh is tried.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            app().settings.setFeedBaseUrl("http://127.0.0.1:" + silent.getLocalPort() + "/");
            app().syncManager.syncAll(true);
            f.onRefresh();
            // A sync already runs, so the refresh shows sync_started yet the active count stays at
            // 1: no second sync was added.
            assertEquals(app().getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
            assertEquals(1, app().getActiveSyncCount());
        }
        // Waits for the stalled sync to end once the silent socket has closed.
        waitFor(() -> app().getActiveSyncCount() == 0);
        app().settings.setFeedBaseUrl(server.baseUrl());
        ShadowToast.reset();
        f.onRefresh();
        assertEquals(app().getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
        // With the base URL pointing at the feed server again, a new full sync fills the list with
        // all 15 items.
        waitFor(() -> items(f).size() == 15);
    }

    @Test
    public void aTapOpensTheArticleButNotOnTheHeaderOrAPlaceholder() {
        syncAll();
        MainActivity a = start();
        ArticleListFragment f = openModule(a, "News");
        // Position 0 is the header and position 2 has a null item, so neither click may start an
        // activity.
        row(f, 0).performClick();
        assertNull(f.adapter.getItem(2));
        row(f, 2).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        row(f, 1).performClick();
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(ArticleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(f.adapter.getItem(1).getTitle(), opened.getStringExtra(ArticleActivity.ARG_TITLE));
        assertEquals(f.adapter.getItem(1).getLink(), opened.getStringExtra(ArticleActivity.ARG_LINK));
    }

    @Test
    public void theSheetTogglesStarAndReadAndDeletesWithUndo() {
        syncAll();
        // With mark_unread_on_star set, starring a read item also clears its read flag, as checked
        // after the first star.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("mark_unread_on_star", true).commit();
        MainActivity a = start();
        ArticleListFragment f = openModule(a, "News");
        FeedItem item = f.adapter.getItem(1);
        // The sheet lists star, read and delete in that order, and toggle read is clicked.
        assertEquals(List.of(app().getString(R.string.toggle_star), app().getString(R.string.toggle_read),
                app().getString(R.string.delete)), sheet(f, 1, R.string.toggle_read));
        waitFor(() -> stored(item).getIsRead());
        sheet(f, 1, R.string.toggle_star);
        waitFor(() -> stored(item).getIsStar());
        assertFalse(stored(item).getIsRead());
        sheet(f, 1, R.string.toggle_star);
        waitFor(() -> !stored(item).getIsStar());

        // The same toggle also goes through the context menu path, whose info gives position 1.
        f.onContextItemSelected(new RoboMenuItem(R.id.feeditem_context_menu_toggle_read) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 1, 0);
            }
        });
        waitFor(() -> stored(item).getIsRead());

        sheet(f, 1, R.string.delete);
        // Waits until the item is both marked deleted and gone from the adapter's list.
        waitFor(() -> stored(item).getIsDeleted() && !items(f).contains(item));
        // News held 9 items, so 8 remain after one delete.
        assertEquals(8, app().repository.getModuleItems(1L, 100, 0).size());
        assertEquals("1 deleted", ((TextView) a.findViewById(R.id.snackbar_text)).getText().toString());
        undo(a);
        // until advances the clock while waiting for the 9 items to come back after undo.
        until(() -> items(f).size() == 9);
        assertFalse(stored(item).getIsDeleted());
    }

    @Test
    public void playedCyclesOverPositionAndDuration() {
        syncAll();
        ArticleListFragment f = openModule(start(), "Podcast");
        FeedItem item = f.adapter.getItem(1);
        assertNotNull(item.getEnclosureDuration());
        // On a media item the sheet offers toggle played but no go to channel entry.
        List<String> titles = sheet(f, 1, R.string.toggle_played);
        assertTrue(titles.contains(app().getString(R.string.toggle_played)));
        assertFalse(titles.contains(app().getString(R.string.goto_channel)));
        waitFor(() -> stored(item).getIsRead());
        // Marking played stores the full duration as the position; unmarking stores 0.
        assertEquals(item.getEnclosureDuration(), stored(item).getEnclosureCurrentPosition());
        f.togglePlayedAt(1);
        waitFor(() -> !stored(item).getIsRead());
        assertEquals(0, (int) stored(item).getEnclosureCurrentPosition());
        // With no duration, marking played stores a position of 1 instead, and unmarking resets it
        // to 0.
        item.setEnclosureDuration(null);
        f.togglePlayedAt(1);
        waitFor(() -> stored(item).getIsRead());
        assertEquals(1, (int) stored(item).getEnclosureCurrentPosition());
        f.togglePlayedAt(1);
        waitFor(() -> !stored(item).getIsRead());
        assertEquals(0, (int) stored(item).getEnclosureCurrentPosition());
    }

    @Test
    public void gotoChannelFromTheStarredListOpensTheItemsModule() {
        syncAll();
        // Stars one item of module 3, so the Starred query lists exactly that item.
        FeedItem starred = app().repository.getModuleItems(3L, 1, 0).get(0);
        app().repository.setStar(starred.getFeedItemId(), true);
        MainActivity a = start();
        ArticleListFragment f = openModule(a, "Starred");
        assertEquals(1, items(f).size());
        // Position 1 holds the only item; go to channel switches the activity to module 3, that
        // item's module.
        sheet(f, 1, R.string.goto_channel);
        waitFor(() -> a.currentModuleId == 3);
        assertEquals(3L, (long) loaded(a).moduleId);
    }

    static int unread(long module) {
        return app().repository.getUnreadCount(module);
    }

    static List<String> titles(ArticleListFragment f) {
        List<String> t = new ArrayList<>();
        items(f).forEach(i -> t.add(i.getTitle()));
        return t;
    }

    @Test
    public void markAllReadAsksFirstThenMarksTheModuleTheStarredQueryOrTheLoadedItems() {
        syncAll();
        MainActivity a = start();
        // Science is module 3 here; mark all read asks first, and the positive button confirms it.
        option(openModule(a, "Science"), R.id.menu_mark_all_read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> unread(3) == 0);
        // News, module 1, keeps its 9 unread items.
        assertEquals(9, unread(1));
        // With confirm_mark_all_read off, the next two mark-all actions run without a dialog.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("confirm_mark_all_read", false).commit();
        app().repository.setStar(app().repository.getModuleItems(1L, 1, 0).get(0).getFeedItemId(), true);
        a.showHome();
        // In Starred only the one starred News item is marked, so News goes from 9 to 8 unread.
        option(openModule(a, "Starred"), R.id.menu_mark_all_read);
        waitFor(() -> unread(1) == 8);
        // From the All list, mark all read clears modules 1 and 2.
        option(FeedListTest.click(a, R.id.bottom_all), R.id.menu_mark_all_read);
        waitFor(() -> unread(1) + unread(2) == 0);
    }

    @Test
    public void deleteAllKeepsStarredAndDeleteAllReadKeepsUnreadWithUndo() {
        syncAll();
        List<FeedItem> news = app().repository.getModuleItems(1L, 100, 0);
        app().repository.setStar(news.get(0).getFeedItemId(), true);
        app().repository.setStar(news.get(1).getFeedItemId(), true);
        app().repository.setRead(news.get(1), true);
        app().repository.setRead(news.get(2), true);
        MainActivity a = start();
        ArticleListFragment f = openModule(a, "News");
        // Items 1 and 2 are read but item 1 is starred; only item 2 goes and the list drops from 9
        // to 8, so starred read items stay.
        option(f, R.id.menu_deleteallread);
        confirm();
        until(() -> items(f).size() == 8);
        assertTrue(stored(news.get(2)).getIsDeleted());
        undo(a);
        until(() -> items(f).size() == 9);
        option(f, R.id.menu_delete_all);
        confirm();
        // Delete all leaves only the two starred items, 0 and 1.
        until(() -> items(f).size() == 2);
        assertEquals(2, app().repository.getModuleItems(1L, 100, 0).size());
    }

    @Test
    public void optionsMenuFollowsHideReadAndTheMetadataFlagsAndHidingReadReloads() {
        syncAll();
        app().repository.setRead(app().repository.getModuleItems(1L, 1, 0).get(0), true);
        // Built through a controller so the activity can be paused and resumed later.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ArticleListFragment f = openModule(c.get(), "News");
        Menu menu = shadowOf(c.get()).getOptionsMenu();
        // With delete and layout switching allowed, hide read and layout show while show read and
        // unsubscribe stay hidden.
        assertTrue(menu.findItem(R.id.menu_hide_read).isVisible() && menu.findItem(R.id.menu_layout).isVisible());
        assertFalse(menu.findItem(R.id.menu_show_read).isVisible() || menu.findItem(R.id.menu_unsubscribe).isVisible());
        option(f, R.id.menu_hide_read);
        waitFor(() -> items(f).size() == 8);
        // Pausing and resuming while read items are hidden shows the read_hidden_hint toast.
        c.pause().resume();
        assertEquals(app().getString(R.string.read_hidden_hint), ShadowToast.getTextOfLatestToast());
        // The metadata flags are changed in place and the menu is prepared again to read them.
        app().metadata.MetadataSetting.IsAllowDelete = false;
        app().metadata.MetadataSetting.IsAllowSwitchLayout = false;
        f.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_show_read).isVisible() && menu.findItem(R.id.menu_mark_all_read).isVisible());
        for (int id : new int[]{R.id.menu_hide_read, R.id.menu_delete_all, R.id.menu_deleteallread, R.id.menu_layout})
            assertFalse(menu.findItem(id).isVisible());
        // With hide read disallowed, show read is hidden too, yet selecting it directly still
        // reloads all 9 items.
        app().metadata.MetadataSetting.IsAllowHideRead = false;
        f.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_show_read).isVisible());
        option(f, R.id.menu_show_read);
        waitFor(() -> items(f).size() == 9);
    }

    @Test
    public void sortByReloadsTheListInTheChosenOrder() {
        syncAll();
        ArticleListFragment f = openModule(start(), "News");
        List<String> sorted = new ArrayList<>(titles(f));
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertNotEquals(sorted, titles(f));
        // Picks choice 2 of the sort dialog; the list must then match case-insensitive title
        // order, which the first order did not.
        option(f, R.id.menu_sortby);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        // The adapter null check keeps titles from reading a list while the reload has no adapter.
        waitFor(() -> f.adapter != null && sorted.equals(titles(f)));
    }

    @Test
    public void unsubscribeConfirmsRemovesTheModuleAndGoesHome() {
        syncAll();
        MainActivity a = start();
        option(openModule(a, "News"), R.id.menu_unsubscribe);
        confirm();
        // Unsubscribing returns to the module list with no current module, -1.
        waitFor(() -> a.getContentFragment() instanceof MainActivity.ModuleListFragment);
        assertEquals(-1, a.currentModuleId);
        // 5 modules remain, News has no items left and module 3 keeps its 3.
        assertEquals(5, app().repository.getModules().size());
        assertEquals(0, app().repository.getModuleItems(1L, 100, 0).size());
        assertEquals(3, app().repository.getModuleItems(3L, 100, 0).size());
    }
}
