package com.appyet.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.me.contro.te.video.R;

import app.feed.ui.ActivityCallbacks;
import app.forum.account.AccountFragment;
import app.forum.account.ForumBrowseRootFragment;

/**
 * The launcher: lists the bundled modules and opens the chosen one in main_content_frame. A forum
 * module gets two tabs, its boards (ForumBrowseRootFragment) and the account (AccountFragment).
 */
public class MainActivity extends AppCompatActivity {
    public static final String CONTENT_TAG = "ContentFrameFragment";

    public ApplicationContext appContext;
    public ActivityCallbacks activityCallback;
    public TabLayout tabLayout;
    public AppBarLayout appBarLayout;
    public long currentModuleId = -1;
    public String currentModuleType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = (ApplicationContext) getApplicationContext();
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        appBarLayout = findViewById(R.id.appBarLayout);
        tabLayout = findViewById(R.id.home_tab_pager_tab);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showForumTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (activityCallback != null)
                    activityCallback.onHostEvent();
            }
        });
        if (savedInstanceState == null)
            showHome();
    }

    /** The list of modules. */
    public void showHome() {
        currentModuleId = -1;
        currentModuleType = null;
        activityCallback = null;
        setTabStripVisibility(false);
        setToolbarTitle(getString(R.string.app_name));
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, new ModuleListFragment(), CONTENT_TAG).commit();
    }

    /** Opens a module of the bundled data by its type. */
    public void openModule(String type, long moduleId, String guid, boolean addToBackStack, boolean resetTabs) {
        MetadataModule module = appContext.getMetadataModule(moduleId);
        currentModuleId = moduleId;
        currentModuleType = type;
        setToolbarTitle(module != null ? module.Name : getString(R.string.app_name));
        if ("Forum".equals(type)) {
            tabLayout.removeAllTabs();
            tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_browse), false);
            tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_account), false);
            setTabStripVisibility(true);
            tabLayout.selectTab(tabLayout.getTabAt(0));
        }
    }

    /** Shows tab 0 (the forum's boards) or tab 1 (the account) of the open forum module. */
    public void showForumTab(int position) {
        Fragment fragment;
        Bundle args = new Bundle();
        if (position == 0) {
            fragment = new ForumBrowseRootFragment();
            args.putLong("ModuleId", currentModuleId);
        } else {
            fragment = new AccountFragment();
            args.putLong("ARG_MODULE_ID", currentModuleId);
        }
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content_frame, fragment, CONTENT_TAG).commit();
    }

    /** Shows the open module afresh. */
    public void refreshModule(boolean reload, boolean resetTabs, long moduleId) {
        if (moduleId == currentModuleId && "Forum".equals(currentModuleType))
            showForumTab(tabLayout.getSelectedTabPosition());
    }

    public Fragment getContentFragment() {
        return getSupportFragmentManager().findFragmentByTag(CONTENT_TAG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sign-in (3) and sign-up (7) results reload the account.
        if ((requestCode == 3 || requestCode == 7) && getContentFragment() instanceof AccountFragment) {
            getContentFragment().onActivityResult(111, resultCode, data);
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onBackPressed() {
        if (activityCallback != null && activityCallback.j())
            return;
        if (currentModuleId != -1)
            showHome();
        else
            super.onBackPressed();
    }

    public void setActivityCallback(ActivityCallbacks callback) {
        activityCallback = callback;
    }

    /** A host event brings the app bar back into view. */
    public void handleHostEvent() {
        appBarLayout.setExpanded(true, true);
    }

    public void setTabStripVisibility(boolean visible) {
        findViewById(R.id.home_tab_frame).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setToolbarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /** The home list: one row per bundled module. */
    public static class ModuleListFragment extends ListFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            ApplicationContext appContext = (ApplicationContext) getActivity().getApplicationContext();
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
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
