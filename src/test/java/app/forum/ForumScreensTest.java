/*
 * Robolectric tests drive the forum screens against a local forum server fed from a JSON data
 * file. They cover the statistics list, the conversation box with its paging, row choice and
 * composing, the signed-out case, and the board browser hosted by the main activity. Each test
 * starts the server into the shared field, which tearDown stops. Screens are launched with the
 * forum module id, and the hosted fragment is taken from android.R.id.content. Loads run on
 * background threads, so each check first polls with waitFor, which idles the main looper between
 * tries, and only then reads the fragment's fields and views.
 */
package app.forum;

import static app.forum.ForumTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.facebook.drawee.view.SimpleDraweeView;
import com.me.contro.te.video.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.callback.ForumActivityCallback;
import app.forum.account.ForumBrowseFragment;
import app.forum.account.ForumBrowseRootFragment;
import app.forum.account.ForumConversationBoxFragment;
import app.forum.account.ForumStatisticsFragment;
import app.util.DimensionUtils;
import stubs.forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest {
    /**
     * Assigned in every test through startServer; tearDown stops whatever it holds.
     */
    ForumServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Every screen here reads its module from the ARG_MODULE_ID extra, so each launch intent
     * carries FORUM_MODULE (10).
     */
    static Intent forModule(Class<?> screen) {
        return new Intent(app(), screen).putExtra("ARG_MODULE_ID", FORUM_MODULE);
    }

    static void signIn() {
        app().forumManager.loadForum(FORUM_MODULE);
        // The success flag is asserted so a rejected login stops the test here; loadAccount
        // follows only a successful sign-in.
        assertTrue(app().forumManager.signIn("alice", "alice123").success);
        app().forumManager.loadAccount(FORUM_MODULE);
    }

    static ForumStatisticsFragment statistics() {
        // setup() takes the activity through create, start and resume, so its fragment is attached
        // when it is looked up.
        Activity a = Robolectric.buildActivity(ForumStatisticsActivity.class, forModule(ForumStatisticsActivity.class)).setup().get();
        ForumStatisticsFragment f = (ForumStatisticsFragment) ((ForumStatisticsActivity) a).getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // The load runs on another thread, and without this wait the assertions would race it;
        // waitFor gives up with "timed out" after about 200 tries of 25 ms.
        waitFor(() -> f.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        return f;
    }

    @Test
    public void statisticsShowTheServersCounts() {
        server = startServer("stubs/forum-data.json");
        ForumStatisticsFragment f = statistics();
        assertEquals(View.VISIBLE, f.statisticsCard.getVisibility());
        assertEquals(View.GONE, f.emptyView.getVisibility());
        // The card's second child holds the rows, which are expected in the order of the server
        // data.
        ViewGroup rows = (ViewGroup) f.statisticsCard.getChildAt(1);
        assertEquals(6, rows.getChildCount());
        assertEquals("Total threads", label(rows.getChildAt(0), R.id.row_label));
        assertEquals("8", label(rows.getChildAt(0), R.id.row_value));
        assertEquals("20", label(rows.getChildAt(1), R.id.row_value));
        assertEquals("5", label(rows.getChildAt(2), R.id.row_value));
        assertEquals("3", label(rows.getChildAt(3), R.id.row_value));
        assertEquals("Guests online", label(rows.getChildAt(5), R.id.row_label));
        // Clicking a row toasts its value, here the second row's "20".
        rows.getChildAt(1).performClick();
        assertEquals("20", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longValuesAreCutAndDisabledStatisticsShowTheMessage() throws Exception {
        Path data = Files.createTempFile("forum", ".json");
        // The copy differs only in statisticsEnabled; replace needs that exact text without
        // spaces, or nothing changes and the visibility check below fails.
        Files.writeString(data, Files.readString(Path.of("stubs/forum-data.json"))
                .replace("\"statisticsEnabled\":true", "\"statisticsEnabled\":false"));
        server = startServer(data.toString());
        ForumStatisticsFragment f = statistics();
        assertEquals(View.GONE, f.statisticsCard.getVisibility());
        assertEquals(View.VISIBLE, f.emptyView.getVisibility());
        // Besides the empty view, the disabled state is announced by a toast.
        assertEquals("Statistics are disabled.", ShadowToast.getTextOfLatestToast());

        // Card and row are built directly as inner-class instances, so the cutting in
        // setupChildView is checked without any server data.
        ForumStatisticsFragment.StatisticsCard card = f.new StatisticsCard(app());
        ForumStatisticsFragment.StatisticsCard.StatisticsRowItem row = card.new StatisticsRowItem(card);
        // Twenty characters pass through unchanged.
        row.value = "12345678901234567890";
        View view = View.inflate(app(), R.layout.forum_statistics_cardwithlist_item_light, null);
        card.setupChildView(0, row, view, null);
        assertEquals("12345678901234567890", label(view, R.id.row_value));
        // Twenty-five characters are cut: the first 19 are kept and "..." is appended, 22
        // characters in all.
        row.value = "1234567890123456789012345";
        card.setupChildView(0, row, view, null);
        assertEquals("1234567890123456789...", label(view, R.id.row_value));
    }

    static String label(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void conversationsPageByTwentyAndOpenTheChosenOne() {
        server = startServer("stubs/forum-data.json");
        signIn();
        ActivityController<ForumConversationActivity> c = Robolectric.buildActivity(ForumConversationActivity.class,
                forModule(ForumConversationActivity.class)).setup();
        ForumConversationBoxFragment f = (ForumConversationBoxFragment) c.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // An adapter together with page 0 means the first page has arrived.
        waitFor(() -> f.adapter != null && f.page == 0);
        // One page holds 20 conversations, and a full page leaves hasMore set.
        assertEquals(20, f.adapter.getCount());
        assertTrue(f.hasMore);
        // Lets the list lay out its rows before positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // List child 0 is a spacer above the rows, so adapter item 0 sits at child 1.
        View row = f.listView.getChildAt(1);
        assertEquals(f.adapter.getItem(0).authorName, label(row, R.id.conversationauthor));
        assertEquals(f.adapter.getItem(0).title, label(row, R.id.conversationtitle));
        assertFalse(label(row, R.id.conversationtime).isEmpty());
        int[] bar = new int[2], first = new int[2];
        c.get().findViewById(R.id.action_bar).getLocationInWindow(bar);
        row.getLocationInWindow(first);
        // Expected top of the first row: the action bar's top plus its height, then the 2 dp
        // spacer and one divider.
        assertEquals(bar[1] + c.get().getSupportActionBar().getHeight() + DimensionUtils.dpToPx(app(), 2)
                + f.listView.getDividerHeight(), first[1]);
        SimpleDraweeView avatar = row.findViewById(R.id.usericon);
        // Waits until the avatar image has been set in the drawee hierarchy.
        waitFor(() -> avatar.getHierarchy().hasImage());

        // Child 2 holds adapter item 1; a real touch sets the app-wide selection and starts the
        // conversation screen with that item's id.
        tap(f.listView, f.listView.getChildAt(2));
        assertSame(f.adapter.getItem(1), app().conversationSelection.conversation);
        Intent opened = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(f.adapter.getItem(1).id, opened.getStringExtra("ARG_CONVERSATION_ID"));
        // The finished load task is set aside and a new, unstarted one takes its place while the
        // footer is tried; the original is put back after the key checks.
        ForumConversationBoxFragment.LoadConversationsTask done = f.loadTask;
        f.loadTask = f.new LoadConversationsTask();
        // Position 21 is the loading footer: spacer at 0, rows at 1 to 20.
        f.listView.setSelection(21);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Tapping the footer opens nothing.
        tap(f.listView, f.footerView);
        assertNull(shadowOf(c.get()).getNextStartedActivity());
        // With keys, neither the loading row nor the spacer above the first row is chosen.
        f.listView.getViewRootImpl().touchModeChanged(false);
        // Out of touch mode, key presses move and press the list's selection.
        f.listView.setSelection(21);
        key(f.listView, KeyEvent.KEYCODE_DPAD_CENTER);
        f.listView.setSelection(1);
        // From the first row, UP would reach the spacer if it could be chosen; it stays on the
        // row, so CENTER picks adapter item 0.
        key(f.listView, KeyEvent.KEYCODE_DPAD_UP);
        key(f.listView, KeyEvent.KEYCODE_DPAD_CENTER);
        assertSame(f.adapter.getItem(0), app().conversationSelection.conversation);
        f.loadTask = done;

        // A first position of 15 plus 7 visible equals the total of 22 (spacer, 20 rows, footer),
        // so the list is at its end and page 1 is requested.
        shadowOf(f.listView).getOnScrollListener().onScroll(f.listView, 15, 7, 22);
        waitFor(() -> f.page == 1);
        // Page 1 brings the last 3 conversations; hasMore turns false and the footer is removed.
        assertEquals(23, f.adapter.getCount());
        assertFalse(f.hasMore);
        assertEquals(0, f.listView.getFooterViewsCount());
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        // Refresh reloads from page 0 and brings the footer back; 23 is the count once page 1
        // returns.
        pagesOnAfterReload(f, 23);

        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        ShadowActivity.IntentForResult compose = shadowOf(c.get()).getNextStartedActivityForResult();
        // The compose screen is started for a result with request code 8.
        assertEquals(8, compose.requestCode);
        ForumNewConversationActivity n = Robolectric.buildActivity(ForumNewConversationActivity.class, compose.intent).setup().get();
        ((EditText) n.findViewById(R.id.recipients)).setText("nobody");
        ((EditText) n.findViewById(R.id.title)).setText("Hello");
        ((EditText) n.findViewById(R.id.message)).setText("First!");
        n.findViewById(R.id.submit).performClick();
        waitFor(() -> label(n, R.id.error).length() > 0);
        // An unknown recipient is refused; the message shows in the error view and the screen
        // stays open.
        assertEquals("Unknown user: nobody", label(n, R.id.error));
        ((EditText) n.findViewById(R.id.recipients)).setText("bob");
        n.findViewById(R.id.submit).performClick();
        // With a known recipient the send goes through and the screen finishes with RESULT_SENT.
        waitFor(n::isFinishing);
        assertEquals(ForumNewConversationActivity.RESULT_SENT, shadowOf(n).getResultCode());

        // Delivering RESULT_SENT makes the box reload; the new conversation raises the total to 24
        // and comes first, as its title shows.
        shadowOf(c.get()).receiveResult(compose.intent, ForumNewConversationActivity.RESULT_SENT, null);
        pagesOnAfterReload(f, 24);
        assertEquals("Hello", f.adapter.getItem(0).title);

        // A later page that fails keeps the loaded conversations in view.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        waitFor(() -> f.page == 0 && f.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        // With the server stopped, the request for page 1 fails.
        server.stop();
        shadowOf(f.listView).getOnScrollListener().onScroll(f.listView, 15, 7, 22);
        waitFor(() -> f.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(View.VISIBLE, f.listView.getVisibility());
        assertEquals(View.GONE, f.emptyView.getVisibility());
        // page does not advance on a failed load.
        assertEquals(0, f.page);
    }

    /** A reload starts again from page 0 (the list may stand at its end), and paging goes on. */
    static void pagesOnAfterReload(ForumConversationBoxFragment f, int all) {
        // page >= 0 excludes -1, the value the signed-out test shows when nothing has loaded; one
        // footer means hasMore is set again.
        waitFor(() -> f.page >= 0 && f.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(1, f.listView.getFooterViewsCount());
        // 15 plus 6 equals the total of 21, so this scroll reaches the end and asks for page 1.
        shadowOf(f.listView).getOnScrollListener().onScroll(f.listView, 15, 6, 21);
        waitFor(() -> f.page == 1);
        assertEquals(all, f.adapter.getCount());
    }

    /** A real touch (down, up) on a row of the list. */
    static void tap(ListView list, View row) {
        // Coordinates are in the list's frame: the row's horizontal middle, and its top plus half
        // its height.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up follows down after 50 ms, well under the long-press delay, so the pair reads as a
        // click.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        // The list runs press and click through posted, delayed callbacks; a second of idling lets
        // them run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void key(View view, int code) {
        // Down then up makes one full key press.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static String label(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void signedOutConversationsShowTheMessageAndComposeAsksToSignIn() {
        server = startServer("stubs/forum-data.json");
        app().forumManager.loadForum(FORUM_MODULE);
        ActivityController<ForumConversationActivity> c = Robolectric.buildActivity(ForumConversationActivity.class,
                forModule(ForumConversationActivity.class)).setup();
        ForumConversationBoxFragment f = (ForumConversationBoxFragment) c.get().getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        waitFor(() -> f.loadTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(View.VISIBLE, f.emptyView.getVisibility());
        assertEquals(View.GONE, f.listView.getVisibility());
        assertEquals("Not signed in.", ShadowToast.getTextOfLatestToast());
        // page stays at -1 while no page has loaded.
        assertEquals(-1, f.page);

        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
        // The sign-in screen is started through the application, not the conversation activity, so
        // it is found on the application's shadow.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName().endsWith("ForumSignInActivity"));
    }

    @Test
    public void browseRootHostsOneBoardListAndRegistersTheCallback() {
        server = startServer("stubs/forum-data.json");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Item 0 of the main list opens the forum module.
        shadowOf((ListView) c.get().findViewById(android.R.id.list)).performItemClick(0);
        // Waits for the root fragment and also for its child tagged ForumBrowseFragment, which is
        // added after the root.
        waitFor(() -> c.get().getContentFragment() instanceof ForumBrowseRootFragment
                && c.get().getContentFragment().getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") != null);
        ForumBrowseRootFragment root = (ForumBrowseRootFragment) c.get().getContentFragment();
        // Opening the forum installs a ForumActivityCallback on the activity.
        assertTrue(c.get().activityCallback instanceof ForumActivityCallback);
        ForumBrowseFragment boards = (ForumBrowseFragment) root.getChildFragmentManager().findFragmentByTag("ForumBrowseFragment");
        assertEquals(FORUM_MODULE, boards.moduleId);
        waitFor(() -> boards.listView.getAdapter() != null);
        // The three boards come from the server data.
        assertEquals(3, boards.listView.getAdapter().getCount());

        c.recreate();
        waitFor(() -> c.get().getContentFragment() != null);
        List<androidx.fragment.app.Fragment> children = c.get().getContentFragment().getChildFragmentManager().getFragments();
        // After recreation the restored root must hold exactly one child, not the restored one
        // plus a newly added one.
        assertEquals(1, children.size());
    }
}
