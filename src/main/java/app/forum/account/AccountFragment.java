/*
 * Shows a forum module's account screen as two cards: one with account actions that depend on the
 * sign-in state, and one with forum features. Once the activity exists, the fragment reads the
 * module id, fetches the shared session, hides both cards and starts LoadAccountTask. That task
 * loads the forum, signs in with stored credentials and loads the account in the background, then
 * rebuilds both card lists from the session and fades out the progress bar. The options menu
 * offers a refresh that restarts the task, plus a search view that opens a search activity. Row
 * clicks dispatch on an action string to other forum activities, and sign-out clears the session
 * and stored credentials before MainActivity refreshes the module.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.DraweeView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.me.contro.te.video.R;

import app.common.BackgroundTask;
import app.common.MenuIconTinter;
import app.forum.data.model.ForumSession;
import app.util.ColorUtils;
import app.util.ErrorLogger;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own query and close listener, so setupSearchView can register it directly on
 * the SearchView taken from the menu.
 */
public class AccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Set in onCreate and read by almost every other method and inner class, so nothing here may
     * run before onCreate.
     */
    public ApplicationContext appContext;
    /**
     * Read from the ARG_MODULE_ID argument; it keys the session, the stored credentials and every
     * forum manager call, and is passed to each activity this screen opens.
     */
    public long moduleId;
    /**
     * Shared per-module session from the forum manager; LoadAccountTask fills its forum and
     * account, and both card lists read it to decide which rows to show.
     */
    public ForumSession session;

    /**
     * Most recently started load; the refresh item checks its status so a second load never starts
     * while one is pending or running.
     */
    public LoadAccountTask loadTask;

    // layout components
    public CardViewNative accountCard;
    /**
     * Both cards are looked up in onActivityCreated and get a fresh card list after each load.
     */
    public CardViewNative forumCard;

    /**
     * Kept so onQueryTextSubmit can collapse the expanded search view; stays null until
     * onCreateOptionsMenu runs.
     */
    public MenuItem searchMenuItem = null;
    public SearchView searchView;

    /**
     * Runs after onCreate and onCreateView, so appContext is set and the inflated layout is
     * attached to the activity, which lets the cards be found through getActivity().
     * Bundle.getLong returns 0 when ARG_MODULE_ID is missing.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // get parameters
        this.moduleId = getArguments().getLong("ARG_MODULE_ID");

        // get session
        session = appContext.forumManager.getSession(this.moduleId);

        // get views
        this.accountCard = getActivity().findViewById(R.id.card_account);
        // Both cards stay hidden until the first load has built their contents; onPostExecute
        // makes them visible.
        this.accountCard.setVisibility(View.GONE);
        this.forumCard = getActivity().findViewById(R.id.card_forum);
        this.forumCard.setVisibility(View.GONE);

        // load account
        loadTask = new LoadAccountTask();
        // The first load starts without the status check that the refresh item uses.
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 111 triggers a reload; results with any other code change nothing
        // here.
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this flag onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);

        // The cast requires the application object to be an ApplicationContext; every theme,
        // preference and forum call below goes through it.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        // Any exception while configuring the items is logged, and the menu keeps the items as
        // inflated. A null session (menu created before onActivityCreated) ends up here too.
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);

            // Search appears only when the forum allows guest search or the user is signed in, and
            // only when the host is MainActivity; otherwise the item is hidden.
            if ((session.canSearchAsGuest() || session.isSignedIn()) && getActivity() instanceof MainActivity) {
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();
                setupSearchView();
                // The icon tint follows the foreground color ColorUtils derives from the action
                // bar background: a white foreground gives white icons, anything else gives
                // grey600. Both branches set the same two drawables.
                if (ColorUtils.getForegroundColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, refreshItem, R.color.white);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
                } else {
                    refreshItem.setIcon(R.drawable.refresh);
                    MenuIconTinter.tint(appContext, refreshItem, R.color.grey600);
                    searchMenuItem.setIcon(R.drawable.magnify);
                    MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
                }
            } else {
                searchMenuItem.setVisible(false);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * The layout is chosen by theme and inflated with a null parent, so the container's layout
     * params are not applied to the root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (appContext.themeManager.isDarkTheme())
            return inflater.inflate(R.layout.forum_account_dark, null);
        else
            return inflater.inflate(R.layout.forum_account_light, null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // A tap starts a new load only when there is no task yet or the last one has FINISHED;
        // taps while a load is pending or running are ignored. The super result is returned either
        // way.
        if (itemId == R.id.menu_refresh) {
            // check task
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                // load task
                loadTask = new LoadAccountTask();
                loadTask.execute();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows this fragment's menu items again whenever the fragment resumes.
        setMenuVisibility(true);
    }

    /**
     * An animation does not change the view's visibility by itself, so HideProgressListener sets
     * the bar to GONE when the fade ends; without it the bar would reappear. It does nothing when
     * the fragment has no view.
     */
    public final void fadeOutProgress() {
        try {
            if (getView() != null) {
                final ProgressBar progressBar = getView().findViewById(R.id.progress);
                Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                anim.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(anim);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Needs searchView to be non-null, which onCreateOptionsMenu ensures by assigning it just
     * before the call. The searchable info comes from the host activity's component, and this
     * fragment is registered for submit and close events. Failures are logged and leave the view
     * partly configured.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * When the fragment has no view, getView() is null and the resulting exception is caught and
     * logged, so the call is harmless before the view exists.
     */
    public final void showProgress() {
        try {
            getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    /**
     * Returning false leaves typing to the SearchView's default handling; nothing is filtered as
     * the text changes.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }

    /**
     * Opens ForumSearchActivity for this module with the query. It returns true so the SearchView
     * does not also launch its own default search, and it collapses the search item so the action
     * bar returns to normal.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Open the search result page
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", this.moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    /**
     * Returning false lets the SearchView clear its text and iconify as usual.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    /**
     * Loads forum and account data in the background and rebuilds both cards on the main thread;
     * each run creates a new instance because a task is executed once.
     */
    public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {

        @Override
        public void onPreExecute() {
            // The progress bar is shown before any background work; fadeOutProgress hides it again
            // in onPostExecute.
            showProgress();
        }


        @Override
        public void onProgressUpdate(Void... progress) {

        }


        /**
         * Steps run in order: forum, sign-in, account. Each step is skipped when the session
         * already holds its result, so a refresh after a good load makes no network calls. An
         * exception yields false, but onPostExecute ignores the result and builds the cards from
         * whatever the session holds.
         */
        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // load forum
                if (session.forum == null) {
                    appContext.forumManager.loadForum(moduleId);
                }

                // login
                if (session.account == null) {
                    // sign in with the stored credentials when not authenticated
                    if (!appContext.forumManager.isAuthenticated()) {
                        // Credentials come from preferences keyed by the session; after a
                        // confirmed sign-out both are set to null, so this sign-in runs with null
                        // values.
                        String userName = appContext.preferences.getUserName(session);
                        String password = appContext.preferences.getPassword(session);
                        appContext.forumManager.signIn(userName, password);
                    }

                    // get account
                    appContext.forumManager.loadAccount(moduleId);
                }

                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
        }


        @Override
        public void onPostExecute(Boolean result) {
            // check if fragment is added
            if (!isAdded()) {
                return;
            }

            // account card
            AccountCardList accountCardList = new AccountCardList(appContext);
            accountCardList.init();
            if (accountCard.getCard() == null)
                accountCard.setCard(accountCardList);
            else
                accountCard.replaceCard(accountCardList);
            accountCard.setVisibility(View.VISIBLE);

            // forum card
            ForumCardList forumCardList = new ForumCardList(appContext);
            forumCardList.init();
            if (forumCard.getCard() == null)
                forumCard.setCard(forumCardList);
            else
                forumCard.replaceCard(forumCardList);
            forumCard.setVisibility(View.VISIBLE);

            // hide progress
            fadeOutProgress();
        }
    }

    /**
     * Sets the progress bar to GONE at the end of the fade so it stays hidden after the animation
     * stops drawing.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Signs the module out in the background. Stores the forum manager's return value in refreshed
     * and then persists the sessions.
     */
    public class AccountSignOutTask extends BackgroundTask<Void, Void, Void> {

        public boolean refreshed;

        @Override
        public void onPreExecute() {

        }


        @Override
        public void onProgressUpdate(Void... progress) {

        }


        @Override
        public Void doInBackground(Void... params) {
            // saveSessions runs after signOut so the persisted sessions reflect the signed-out
            // state.
            refreshed = appContext.forumManager.signOut(moduleId);
            appContext.forumManager.saveSessions();
            return null;
        }


        @Override
        public void onPostExecute(Void result) {
            // The result only checks whether the fragment is still attached; the card refresh
            // after sign-out is handled by MainActivity.refreshModule in the confirm handler.
            try {
                // check if fragment is added
                if (!isAdded()) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Card listing account actions; which rows appear depends on the session's sign-in state and
     * enabled features when initChildren runs.
     */
    public class AccountCardList extends CardWithList {
        public List<CardWithList.ListObject> items;

        public AccountCardList(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // Both card lists use the same row layouts, chosen by theme, which setupChildView
            // expects to contain row_label, row_value and icon.
            if (appContext.themeManager.isDarkTheme())
                return R.layout.forum_account_cardwithlist_item_dark;
            else
                return R.layout.forum_account_cardwithlist_item_light;
        }

        @Override
        public CardHeader initCardHeader() {
            AccountHeaderCard header = new AccountHeaderCard(getContext());
            // The user name becomes the title only when signed in and the name is non-empty;
            // otherwise the generic account title is used and avatarUrl stays null, so the header
            // shows the default avatar.
            if (session.isSignedIn() && !TextUtils.isEmpty(session.account.userName)) {
                header.setTitle(session.account.userName);
                header.avatarUrl = session.account.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }
            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // When signed out, the rows are Sign in, plus Sign up if enabled. When signed in, they
            // are Messages and Conversations where enabled, then Profile and Sign out. For
            // example, a signed-in session with messages on and conversations off gives three
            // rows: Messages, Profile, Sign out.
            items = new ArrayList<CardWithList.ListObject>();

            if (!session.isSignedIn()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.sign_in);
                row.action = "SIGNIN";
                row.iconRes = R.drawable.account_outline;
                items.add(row);
            }
            if (!session.isSignedIn() && session.isSignUpEnabled()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.sign_up);
                row.action = "SIGNUP";
                row.iconRes = R.drawable.account_outline;
                items.add(row);
            }
            if (session.isSignedIn() && session.isMessageEnabled()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.messages);
                row.action = "MESSAGE";
                row.iconRes = R.drawable.message_text_outline;
                items.add(row);
            }
            if (session.isSignedIn() && session.isConversationEnabled()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.conversations);
                row.action = "CONVERSATION";
                row.iconRes = R.drawable.message_text_outline;
                items.add(row);
            }
            if (session.isSignedIn()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.profile);
                row.action = "PROFILE";
                row.iconRes = R.drawable.account_outline;
                items.add(row);
            }
            if (session.isSignedIn()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.sign_out);
                row.action = "SIGNOUT";
                row.iconRes = R.drawable.logout_variant;
                items.add(row);
            }

            return items;
        }

        /**
         * No extra card setup beyond header and children.
         */
        @Override
        public void initCard() {

        }

        /**
         * convertView comes from the layout named by getChildLayoutId. The row's value is never
         * set in initChildren, so the value text shows empty. The icon takes the value text's
         * color so it matches the current theme.
         */
        @Override
        public View setupChildView(int position, CardWithList.ListObject item, View convertView, ViewGroup parent) {
            // get views
            TextView titleText = convertView.findViewById(R.id.row_label);
            TextView labelText = convertView.findViewById(R.id.row_value);
            ImageView iconImage = convertView.findViewById(R.id.icon);

            // bind view
            AccountRow row = (AccountRow) item;
            titleText.setText(row.title);
            labelText.setText(row.value);
            iconImage.setImageResource(row.iconRes);
            iconImage.setColorFilter(labelText.getCurrentTextColor());

            // return
            return convertView;
        }

        /**
         * Header that shows an avatar next to the title; avatarUrl is set by initCardHeader only
         * for a signed-in user with a name.
         */
        public class AccountHeaderCard extends CardHeader {
            public String avatarUrl;

            public AccountHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    // set account image

                    DraweeView avatar = view.findViewById(R.id.card_header_ico);
                    if (avatar != null) {
                        try {
                            // An empty or null URL loads the bundled default avatar for the theme;
                            // otherwise the URL is requested. setOldController reuses the view's
                            // existing controller, and any failure is logged with the avatar left
                            // unchanged.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (appContext.themeManager.isDarkTheme()) {
                                    avatar.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId((R.drawable.default_avatar_dark)).build())
                                            .setAutoPlayAnimations(false).setOldController(avatar.getController()).build());
                                } else {
                                    avatar.setController(Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light)
                                                    .build())
                                            .setAutoPlayAnimations(false).setOldController(avatar.getController()).build());
                                }
                            } else {
                                avatar.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                        .setAutoPlayAnimations(false).setOldController(avatar.getController()).build());
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }

                    // title
                    TextView title = view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle holds what initCardHeader passed to setTitle; the title color
                        // follows the theme.
                        title.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme())
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        else
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        /**
         * Row data read by setupChildView and the click handler; action is the string the handler
         * matches on.
         */
        public class AccountRow extends CardWithList.DefaultListObject {
            public String title;
            public String value;
            public String action;
            public int iconRes;

            public AccountRow(Card parentCard) {
                super(parentCard);

                // The listener is attached in the constructor so every row created by initChildren
                // responds to clicks.
                setupClickListener();
            }

            public final void setupClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView listView, View v, int position, CardWithList.ListObject item) {
                        AccountRow row = (AccountRow) item;
                        if (row.action.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (row.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (row.action.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (row.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (row.action.equals("PROFILE")) {
                            // Session state is checked again at click time; the profile opens only
                            // while still signed in, with the account's user name and id.
                            if (session.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", session.account.userName);
                                intent.putExtra("ARG_USER_ID", session.account.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (row.action.equals("SIGNIN")) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Sign-in and sign-up are started from the activity with request codes
                            // 3 and 7, so their results are delivered to the activity's
                            // onActivityResult.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (row.action.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                        } else if (row.action.equals("SIGNOUT")) {
                            // Sign-out needs confirmation; the negative button has no listener, so
                            // choosing no just dismisses the dialog.
                            new MaterialAlertDialogBuilder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // clear
                                                    session.account = null;

                                                    // clear preference
                                                    appContext.preferences.setUserName(session, null);
                                                    appContext.preferences.setPassword(session, null);

                                                    // logout
                                                    new AccountSignOutTask().execute();

                                                    // refresh account
                                                    ((MainActivity) AccountFragment.this.getActivity()).refreshModule(true, false, moduleId);
                                                }
                                            }).setNegativeButton(getString(R.string.no), null)
                                    .show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Card listing forum-wide features; its rows depend only on which features the session reports
     * as enabled.
     */
    public class ForumCardList extends CardWithList {
        public List<CardWithList.ListObject> items;

        public ForumCardList(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (appContext.themeManager.isDarkTheme())
                return R.layout.forum_account_cardwithlist_item_dark;
            else
                return R.layout.forum_account_cardwithlist_item_light;
        }

        @Override
        public CardHeader initCardHeader() {
            ForumHeaderCard header = new ForumHeaderCard(getContext());
            header.setTitle(getString(R.string.forum));

            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // People comes first and Statistics second, each only when enabled; with neither
            // enabled the list is empty.
            items = new ArrayList<CardWithList.ListObject>();

            if (session.isPeopleEnabled()) {
                ForumRow row = new ForumRow(this);
                row.title = getString(R.string.people);
                row.action = "PEOPLE";
                row.iconRes = R.drawable.account_outline;
                items.add(row);
            }

            if (session.isStatisticsEnabled()) {
                ForumRow row = new ForumRow(this);
                row.title = getString(R.string.statistics);
                row.action = "STATISTICS";
                row.iconRes = R.drawable.label_variant_outline;
                items.add(row);
            }

            return items;
        }

        @Override
        public void initCard() {

        }

        @Override
        public View setupChildView(int position, CardWithList.ListObject item, View convertView, ViewGroup parent) {
            // get views
            TextView titleText = convertView.findViewById(R.id.row_label);
            TextView labelText = convertView.findViewById(R.id.row_value);
            ImageView iconImage = convertView.findViewById(R.id.icon);

            // bind view
            ForumRow row = (ForumRow) item;
            titleText.setText(row.title);
            labelText.setText(row.value);
            iconImage.setImageResource(row.iconRes);
            iconImage.setColorFilter(labelText.getCurrentTextColor());

            // return
            return convertView;
        }

        /**
         * Header with an optional forum icon; the icon view is hidden when iconUrl is empty or
         * null.
         */
        public class ForumHeaderCard extends CardHeader {
            public String iconUrl;

            public ForumHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    // set forum image
                    SimpleDraweeView icon = view.findViewById(R.id.card_header_ico);
                    if (icon != null) {
                        // Hiding the view instead of loading a placeholder means the header
                        // collapses to the title alone.
                        if (TextUtils.isEmpty(iconUrl)) {
                            icon.setVisibility(View.GONE);
                        } else {
                            try {
                                icon.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl))
                                                .build())
                                        .setAutoPlayAnimations(false).setOldController(icon.getController()).build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    // title
                    TextView title = view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        title.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme())
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        else
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        /**
         * Same row shape as AccountRow, with its own click handling for forum actions.
         */
        public class ForumRow extends CardWithList.DefaultListObject {
            public String title;
            public String value;
            public String action;
            public int iconRes;

            public ForumRow(Card parentCard) {
                super(parentCard);

                setupClickListener();
            }

            public final void setupClickListener() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public void onItemClick(LinearListView listView, View v, int position, CardWithList.ListObject item) {
                        ForumRow row = (ForumRow) item;
                        if (row.action.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (row.action.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }
        }
    }

}
