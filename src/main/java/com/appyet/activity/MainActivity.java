/*
 * Hosts one content fragment at a time in main_content_frame under CONTENT_TAG: the module list at
 * the bottom of the back stack, and at most one module screen above it, since showContent always
 * pops the MODULE_STACK entry before adding its own. openModule records the open module, then
 * either builds tabs, whose selection runs showTab, or shows a list at once. homeState clears that
 * record and runs whenever the back stack empties. While resumed, a receiver refreshes the
 * unread-count subtitle, and screens register through setActivityCallback to get tab re-taps and
 * back presses.
 */
package com.appyet.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.metadata.MetadataModule;
import com.appyet.view.BottomSheetBehaviorEx;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.me.contro.te.video.R;

import java.util.ArrayList;
import java.util.List;

import app.common.BackgroundTask;
import app.feed.article.ArticleListFragment;
import app.feed.article.ContainerFragment;
import app.feed.article.TabHostFragment;
import app.feed.json.FeedGroupData;
import app.feed.model.AppEnums.DisplayType;
import app.feed.ui.ActivityCallbacks;
import app.forum.account.AccountFragment;
import app.forum.account.ForumBrowseRootFragment;

/**
 * The launcher: lists the bundled modules and opens the chosen one in main_content_frame, one back
 * step above the list. A forum module gets two tabs, its boards (ForumBrowseRootFragment) and the
 * account (AccountFragment); a feed group one tab for the group and one per member module; other
 * feed modules open in ArticleListFragment. Started with a VIEW intent on a feed URL, it previews
 * that feed; the bottom bar offers all articles and the downloads.
 */
public class MainActivity extends AppCompatActivity implements ArticleListFragment.OnArticleSelectedListener {
    /**
     * Tag of whichever fragment fills main_content_frame, so getContentFragment finds the list and
     * a module screen alike.
     */
    public static final String CONTENT_TAG = "ContentFrameFragment";
    /**
     * Back stack name that showContent pops inclusively before each add, which keeps at most one
     * module entry above the list.
     */
    public static final String MODULE_STACK = "module";

    public ApplicationContext appContext;
    public ActivityCallbacks activityCallback;
    public TabLayout tabLayout;
    public AppBarLayout appBarLayout;
    public View bottomBar;
    public Fragment currentFragment;
    /**
     * -1 means no module is open; updateUnreadCounts then clears the subtitle.
     */
    public long currentModuleId = -1;
    public String currentModuleType;
    /** The tabs' list arguments while a feed group is open. */
    public List<Bundle> tabArguments = new ArrayList<>();
    /**
     * True only while showContent pops the previous module, so the back stack listener does not
     * run homeState and wipe the tabs and module being switched to.
     */
    public boolean switchingContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        appBarLayout = findViewById(R.id.appBarLayout);
        bottomBar = findViewById(R.id.main_bottom_bar);
        findViewById(R.id.bottom_home).setOnClickListener(v -> showHome());
        findViewById(R.id.bottom_all).setOnClickListener(v -> showList(null, 0, getString(R.string.all_articles)));
        findViewById(R.id.bottom_downloads).setOnClickListener(v -> showList(DisplayType.Download.name(), 0, getString(R.string.downloads)));
        tabLayout = findViewById(R.id.home_tab_pager_tab);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Tapping the selected tab again passes a host event to the registered screen, if
            // there is one.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (activityCallback != null)
                    activityCallback.onHostEvent();
            }
        });
        // Reaching zero entries, by back or by pop, means the module list is showing again, so the
        // module state is reset.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (!switchingContent && getSupportFragmentManager().getBackStackEntryCount() == 0)
                homeState();
        });
        // On recreation the fragment manager restores the content itself, and the launching intent
        // is not handled a second time.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content_frame, new ModuleListFragment(), CONTENT_TAG).commit();
            // The list starts in home state; handleIntent then shows any preview or search above
            // it.
            homeState();
            handleIntent(getIntent());
        }
    }

    /** Stored items change the unread count. */
    public final BroadcastReceiver itemsStored = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUnreadCounts();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so counts update while the screen is in
        // front; RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching it.
        registerReceiver(itemsStored, new IntentFilter(appContext.downloadAction), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(itemsStored);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /** A VIEW intent on a feed URL previews that feed; a SEARCH intent lists the matching items. */
    public void handleIntent(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            Uri uri = intent.getData();
            // A preview lists with module id 0 and takes the URL's host as its title.
            Bundle args = listArguments(DisplayType.Preview.name(), 0);
            args.putString("PreviewLink", uri.toString());
            args.putString("PreviewTitle", uri.getHost());
            showContent(new ArticleListFragment(), args);
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            Bundle args = listArguments(DisplayType.Search.name(), 0);
            // getStringExtra gives null when the intent carries no query, and that null is passed
            // on as is.
            args.putString("SearchTerm", intent.getStringExtra(SearchManager.QUERY));
            showContent(new ArticleListFragment(), args);
        }
    }

    public void showHome() {
        // When the stack is already empty the pop changes nothing and the listener does not fire,
        // so homeState is also called directly.
        getSupportFragmentManager().popBackStackImmediate(MODULE_STACK, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        homeState();
    }

    public void homeState() {
        currentModuleId = -1;
        currentModuleType = null;
        activityCallback = null;
        resetTabs();
        setToolbarTitle(getString(R.string.app_name));
        getSupportActionBar().setSubtitle(null);
    }

    /** Shows a fragment one back step above the module list, in place of the module shown before. */
    public void showContent(Fragment fragment, Bundle args) {
        fragment.setArguments(args);
        // The flag brackets the pop, so emptying the stack here does not reset the module state
        // that openModule or showTab has just set.
        switchingContent = true;
        getSupportFragmentManager().popBackStackImmediate(MODULE_STACK, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        switchingContent = false;
        // Back reverses this replace and shows the module list again.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment, CONTENT_TAG)
                .addToBackStack(MODULE_STACK).commit();
    }

    public static Bundle listArguments(String displayType, long moduleId) {
        Bundle args = new Bundle();
        // Without a display type the bundle stays empty, meaning all articles; otherwise
        // listArguments("Download", 0) gives DisplayType Download and ModuleId 0.
        if (displayType != null) {
            args.putString("DisplayType", displayType);
            args.putLong("ModuleId", moduleId);
        }
        return args;
    }

    /** An article list outside the modules: all articles (no display type) or the downloads. */
    public void showList(String displayType, long moduleId, String title) {
        // homeState runs first because it resets the title to the app name; the given title is set
        // after showContent.
        homeState();
        showContent(DisplayType.Download.name().equals(displayType) ? new ContainerFragment() : new ArticleListFragment(),
                listArguments(displayType, moduleId));
        setToolbarTitle(title);
    }

    /** Opens a module of the bundled data by its type. */
    public void openModule(String type, long moduleId, String guid, boolean addToBackStack, boolean resetTabs) {
        MetadataModule module = appContext.getMetadataModule(moduleId);
        currentModuleId = moduleId;
        currentModuleType = type;
        // Tabs and their arguments are cleared together, so tab positions keep indexing
        // tabArguments.
        tabLayout.removeAllTabs();
        tabArguments.clear();
        if ("Forum".equals(type)) {
            // Forum tabs carry null arguments, because showTab builds the forum fragments'
            // arguments itself.
            addTab(getString(R.string.tab_browse), null);
            addTab(getString(R.string.tab_account), null);
        } else if ("FeedGroup".equals(type)) {
            // The first tab is the whole group, and one tab follows per member id in the group's
            // JSON data; so members 5 and 9 give three tabs, the third listing module 9.
            addTab(module.Name, listArguments(type, moduleId));
            for (Long member : new Gson().fromJson(module.Data, FeedGroupData.class).moduleIds)
                addTab(appContext.getMetadataModule(member).Name, listArguments(DisplayType.Module.name(), member));
        } else {
            // Other types show their list straight away and get no tabs.
            showContent(new ArticleListFragment(), listArguments(type, moduleId));
        }
        // Tabs were added unselected, so selecting the first one here is what triggers
        // onTabSelected and shows its content.
        if (tabLayout.getTabCount() > 0) {
            setTabStripVisibility(View.VISIBLE);
            tabLayout.selectTab(tabLayout.getTabAt(0));
        }
        // A module missing from the metadata falls back to the app name as its title.
        setToolbarTitle(module != null ? module.Name : getString(R.string.app_name));
        // Forum modules get no unread-count query.
        if (!"Forum".equals(type))
            updateUnreadCounts();
    }

    private void addTab(String title, Bundle listArgs) {
        tabArguments.add(listArgs);
        // Passing false keeps the new tab unselected, so adding tabs does not show any content.
        tabLayout.addTab(tabLayout.newTab().setText(title), false);
    }

    /** Shows a tab of the open module: the forum's boards or account, or a list of the feed group. */
    public void showTab(int position) {
        Bundle args = new Bundle();
        // Feed groups use the tab's stored arguments. The forum fragments read the module id under
        // different keys: ModuleId for the boards and ARG_MODULE_ID for the account.
        if (!"Forum".equals(currentModuleType)) {
            showContent(new TabHostFragment(), tabArguments.get(position));
        } else if (position == 0) {
            args.putLong("ModuleId", currentModuleId);
            showContent(new ForumBrowseRootFragment(), args);
        } else {
            args.putLong("ARG_MODULE_ID", currentModuleId);
            showContent(new AccountFragment(), args);
        }
    }

    /** Shows the open module afresh. */
    public void refreshModule(boolean reload, boolean resetTabs, long moduleId) {
        // Only an open module with tabs is shown afresh, by re-showing its selected tab; a module
        // opened without tabs is left as it is.
        if (moduleId == currentModuleId && tabLayout.getTabCount() > 0)
            showTab(tabLayout.getSelectedTabPosition());
    }

    public Fragment getContentFragment() {
        return getSupportFragmentManager().findFragmentByTag(CONTENT_TAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sign-in (3) and sign-up (7) results reload the account.
        if ((requestCode == 3 || requestCode == 7) && getContentFragment() instanceof AccountFragment) {
            // AccountFragment receives the result under request code 111, not the original 3 or 7,
            // and the menu is then rebuilt for the new sign-in state.
            getContentFragment().onActivityResult(111, resultCode, data);
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onBackPressed() {
        // The hosted screen gets the back key first; only when it returns false does the activity
        // pop the back stack or finish.
        if (activityCallback != null && activityCallback.onBackPressed())
            return;
        super.onBackPressed();
    }

    /** Opens the chosen article: an item with an enclosure goes to the player, others to the article screen. */
    @Override
    public void onArticleSelected(List<FeedItem> items, Module module, DisplayType displayType, String searchTerm,
                                  int pageIndex, boolean isEndReached, int position, Long moduleId) {
        FeedItem item = items.get(position);
        // A null entry in the list is ignored.
        if (item == null)
            return;
        if (item.getEnclosureLink() != null) {
            appContext.playerManager.play(this, item);
            return;
        }
        Intent intent = new Intent(this, ArticleActivity.class);
        intent.putExtra(ArticleActivity.ARG_TITLE, item.getTitle());
        // An item without a feed sends a null feed name.
        intent.putExtra(ArticleActivity.ARG_FEED, item.getFeed() != null ? item.getFeed().getTitle() : null);
        intent.putExtra(ArticleActivity.ARG_DESCRIPTION, item.getDescription());
        intent.putExtra(ArticleActivity.ARG_LINK, item.getLink());
        startActivity(intent);
    }

    public void setActivityCallback(ActivityCallbacks callback) {
        // homeState sets this back to null whenever the module list is reached.
        activityCallback = callback;
    }

    /** A host event brings the app bar back into view. */
    public void handleHostEvent() {
        appBarLayout.setExpanded(true, true);
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    public void resetTabs() {
        tabLayout.removeAllTabs();
        tabArguments.clear();
        setTabStripVisibility(View.GONE);
    }

    public void setCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

    public BottomSheetBehavior<View> getSheetBehavior() {
        // The behaviour is looked up from the view on every call, not stored.
        return BottomSheetBehaviorEx.from(findViewById(R.id.bottom_sheet_frame));
    }

    public boolean isSheetExpanded() {
        return getSheetBehavior().getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /** Expands or collapses the player sheet. */
    public void setSheetExpanded(FeedItem item, boolean expanded) {
        getSheetBehavior().setState(expanded ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
    }

    /** The article lists take no options from this activity. */
    public Object getListOptions() {
        return null;
    }

    public void showAd() {
        // Ad-free installs never show the ad.
        if (!appContext.isAdFree)
            appContext.ads.show();
    }

    /** Shows the open module's unread count under the title. */
    public void updateUnreadCounts() {
        // The id is captured before the task starts, and the result is applied only if the same
        // module is still open when it ends, so a count for a module left meanwhile is dropped.
        final long moduleId = currentModuleId;
        new BackgroundTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // With no module open the count is null, which clears the subtitle.
                return moduleId < 0 ? null : appContext.repository.getUnreadCount(moduleId);
            }

            @Override
            protected void onPostExecute(Integer count) {
                if (moduleId == currentModuleId)
                    getSupportActionBar().setSubtitle(count == null ? null : getString(R.string.unread_count, count));
            }
        }.execute();
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public boolean isBottomBarVisible() {
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    public void hideBottomBar(Runnable endAction) {
        // The bar changes at once, with no animation, and the end action runs right after on the
        // calling thread.
        bottomBar.setVisibility(View.GONE);
        if (endAction != null)
            endAction.run();
    }

    public void showBottomBar(Runnable endAction) {
        bottomBar.setVisibility(View.VISIBLE);
        if (endAction != null)
            endAction.run();
    }

    /** The home list: one row per bundled module. */
    public static class ModuleListFragment extends ListFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            ApplicationContext appContext = (ApplicationContext) getActivity().getApplicationContext();
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
            // Rows follow the order of MetadataModules, so a row's position indexes the same list
            // in onListItemClick.
            for (MetadataModule module : appContext.metadata.MetadataModules)
                adapter.add(module.Name);
            setListAdapter(adapter);
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            ApplicationContext appContext = (ApplicationContext) getActivity().getApplicationContext();
            MetadataModule module = appContext.metadata.MetadataModules.get(position);
            ((MainActivity) getActivity()).openModule(module.Type, module.Id, module.Guid, true, true);
        }
    }
}
