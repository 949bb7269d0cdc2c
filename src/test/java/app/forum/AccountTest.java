/*
 * Drives the forum account screen of MainActivity under Robolectric against a stub forum server
 * loaded from stubs/forum-data.json, which is started before and stopped after each test.
 * openAccount clicks the first home-list module, selects the second tab and waits for the account
 * card. rows and clickRow find a card's rows in its second child by their row_label text, and
 * header reads the card title. Tests cover sign-in through ForumSignInActivity, stored credentials
 * and the screens each row opens, session renewal after a server restart, sign-out confirmation,
 * search, and how AccountFragment orders refreshes and reloads.
 */
package app.forum;

import static app.forum.ForumTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.manager.ForumManager;
import com.me.contro.te.video.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import app.forum.account.AccountFragment;
import app.forum.data.model.ForumSession;
import it.gmariotti.cardslib.library.view.CardViewNative;
import stubs.forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    ForumServer server;
    /**
     * Set by openAccount; account() reads from it, so it only works after openAccount has run.
     */
    MainActivity activity;

    @Before
    public void setUp() {
        server = startServer("stubs/forum-data.json");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    MainActivity openAccount() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView modules = activity.findViewById(android.R.id.list);
        shadowOf(modules).performItemClick(0);
        activity.tabLayout.selectTab(activity.tabLayout.getTabAt(1));
        // The card has to exist and be visible before any test reads its rows.
        waitFor(() -> activity.findViewById(R.id.card_account) != null
                && activity.findViewById(R.id.card_account).getVisibility() == View.VISIBLE);
        return activity;
    }

    static List<String> rows(CardViewNative card) {
        List<String> texts = new ArrayList<>();
        // The rows live in the card's second child; both helpers rely on that layout.
        ViewGroup list = (ViewGroup) card.getChildAt(1);
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.row_label)).getText().toString());
        return texts;
    }

    static void clickRow(CardViewNative card, String label) {
        ViewGroup list = (ViewGroup) card.getChildAt(1);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.row_label)).getText().toString().equals(label)) {
                row.performClick();
                return;
            }
        }
        // Reached only when no row label matches, so a missing row fails the test instead of being
        // skipped silently.
        fail("no row " + label);
    }

    AccountFragment account() {
        // The cast throws if the content fragment is not the account screen.
        return (AccountFragment) activity.getContentFragment();
    }

    static String header(CardViewNative card) {
        return ((TextView) card.findViewById(R.id.card_header_title)).getText().toString();
    }

    /**
     * Writes the credentials into the preferences of this module's session before openAccount, so
     * the screen loads already signed in.
     */
    void storeCredentials(String user, String password) {
        ForumSession session = app().forumManager.getSession(FORUM_MODULE);
        app().preferences.setUserName(session, user);
        app().preferences.setPassword(session, password);
    }

    @Test
    public void signInFromTheAccountCard() {
        openAccount();
        assertEquals(List.of("Sign in", "Sign up"), rows(account().accountCard));
        assertEquals(List.of("People", "Statistics"), rows(account().forumCard));
        assertEquals("Account", header(account().accountCard));
        // Search is hidden while signed out; searchShowsForSignedInUsersAndOpensResults checks the
        // signed-in case.
        assertFalse(account().searchMenuItem.isVisible());

        clickRow(account().accountCard, "Sign in");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, request.requestCode);
        assertEquals(ForumSignInActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(FORUM_MODULE, request.intent.getLongExtra("ARG_MODULE_ID", 0));

        // Built from the captured intent, so the sign-in screen gets the same module id extra.
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, request.intent).setup().get();
        ((EditText) signIn.findViewById(R.id.user_name)).setText("alice");
        ((EditText) signIn.findViewById(R.id.password)).setText("wrong");
        signIn.findViewById(R.id.submit).performClick();
        TextView error = signIn.findViewById(R.id.error);
        // The sign-in request is asynchronous, so the test waits for the error text before
        // comparing it.
        waitFor(() -> error.getText().length() > 0);
        assertEquals("Incorrect user name or password.", error.getText().toString());
        // The failed attempt must store no user name.
        assertNull(app().preferences.getUserName(account().session));

        ((EditText) signIn.findViewById(R.id.password)).setText("alice123");
        signIn.findViewById(R.id.submit).performClick();
        waitFor(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("alice123", app().preferences.getPassword(account().session));

        // Hands the result back to MainActivity the way a returning sign-in would. The card then
        // reloads asynchronously, which is why the test waits for the "Sign out" row.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        waitFor(() -> rows(account().accountCard).contains("Sign out"));
        assertEquals(List.of("Messages", "Conversations", "Profile", "Sign out"), rows(account().accountCard));
        assertEquals("alice", header(account().accountCard));
    }

    @Test
    public void storedCredentialsSignInAndRowsOpenTheirScreens() {
        storeCredentials("alice", "alice123");
        openAccount();
        assertEquals("alice", header(account().accountCard));
        ShadowApplication shadowApp = shadowOf(app());
        String[][] expected = {{"Profile", "ForumProfileActivity"}, {"Conversations", "ForumConversationActivity"},
                {"Messages", "ForumMessageActivity"}};
        // getNextStartedActivity takes one intent off the queue, so each click is checked against
        // its own started activity.
        for (String[] e : expected) {
            clickRow(account().accountCard, e[0]);
            Intent intent = shadowApp.getNextStartedActivity();
            assertTrue(intent.getComponent().getClassName().endsWith(e[1]));
            assertEquals(FORUM_MODULE, intent.getLongExtra("ARG_MODULE_ID", 0));
        }
        // Profile is clicked again so the user name and id extras, taken from the stub data, can
        // be checked.
        clickRow(account().accountCard, "Profile");
        Intent profile = shadowApp.getNextStartedActivity();
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals("1", profile.getStringExtra("ARG_USER_ID"));
        clickRow(account().forumCard, "Statistics");
        assertTrue(shadowApp.getNextStartedActivity().getComponent().getClassName().endsWith("ForumStatisticsActivity"));
    }

    @Test
    public void aSessionTheServerForgotIsRenewed() {
        storeCredentials("alice", "alice123");
        openAccount();
        // Saves the sessions before the restart. The new server does not know the old session, and
        // replacing the app's ForumManager drops the one held in memory. The header still reading
        // "alice" shows that the account was signed in again.
        app().forumManager.saveSessions();
        server.stop();
        server = startServer("stubs/forum-data.json");
        app().forumManager = new ForumManager(app());
        openAccount();
        assertEquals("alice", header(account().accountCard));

        // After another restart, a sign-in screen opened directly with only the module id must
        // still succeed.
        server.stop();
        server = startServer("stubs/forum-data.json");
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class,
                new Intent().putExtra("ARG_MODULE_ID", FORUM_MODULE)).setup().get();
        ((EditText) signIn.findViewById(R.id.user_name)).setText("alice");
        ((EditText) signIn.findViewById(R.id.password)).setText("alice123");
        signIn.findViewById(R.id.submit).performClick();
        waitFor(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
    }

    @Test
    public void signOutAsksFirstThenEndsTheSession() {
        storeCredentials("alice", "alice123");
        openAccount();
        ForumSession session = account().session;
        // Captured before sign-out, so the test can show afterwards that a new session id was
        // issued.
        String serverSession = session.sessionId;

        clickRow(account().accountCard, "Sign out");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels: the account and the stored user name stay.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(session.account);
        assertEquals("alice", app().preferences.getUserName(session));

        clickRow(account().accountCard, "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app().preferences.getUserName(session));
        assertNull(app().preferences.getPassword(session));
        // The account fragment is null-checked because the screen reloads after sign-out.
        waitFor(() -> account() != null && account().accountCard.getVisibility() == View.VISIBLE
                && rows(account().accountCard).contains("Sign in"));
        assertNull(session.account);
        assertNotEquals(serverSession, session.sessionId);
        // Even after sign-out, the saved sessions JSON still holds an entry containing
        // "moduleId":10.
        assertTrue(app().getSharedPreferences(ForumManager.PREFS, 0).getString("sessions", "").contains("\"moduleId\":10"));
    }

    @Test
    public void searchShowsForSignedInUsersAndOpensResults() {
        storeCredentials("alice", "alice123");
        openAccount();
        // Invalidating and idling makes the menu be prepared again in the signed-in state, which
        // is when the search item turns visible.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        AccountFragment f = account();
        assertTrue(f.searchMenuItem.isVisible());
        f.searchMenuItem.expandActionView();
        assertTrue(f.onQueryTextSubmit("welcome"));
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(ForumSearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("welcome", intent.getStringExtra("ARG_SEARCH_QUERY"));
        assertEquals(FORUM_MODULE, intent.getLongExtra("ARG_MODULE_ID", 0));
        // After opening results, the submit collapses the search field.
        assertFalse(f.searchMenuItem.isActionViewExpanded());
    }

    @Test
    public void refreshWaitsForTheRunningLoadAndRequest111Reloads() {
        openAccount();
        AccountFragment f = account();
        // A task that was never executed stays PENDING, so the fragment sees a load still under
        // way.
        AccountFragment.LoadAccountTask pending = f.new LoadAccountTask();
        f.loadTask = pending;
        // Refresh leaves the unfinished task in place instead of starting another; result code 112
        // does the same, and only 111 replaces it.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        assertSame(pending, f.loadTask);
        f.onActivityResult(112, 0, null);
        assertSame(pending, f.loadTask);
        f.onActivityResult(111, 0, null);
        assertNotSame(pending, f.loadTask);
        AccountFragment.LoadAccountTask reload = f.loadTask;
        waitFor(() -> reload.getStatus() == AsyncTask.Status.FINISHED);
        // Once the reload has finished, refresh is free to start a new task.
        f.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
        assertNotSame(reload, f.loadTask);
    }
}
