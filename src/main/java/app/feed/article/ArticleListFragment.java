/*
 * Shows one screen of feed items in a RecyclerView grid, picking what to load (a module, feed
 * group, saved query, search, downloads, media, everything, or a remote feed preview) from the
 * fragment arguments read in onActivityCreated. RefreshTask rebuilds the module and feed lookups
 * and loads the first window of rows, LoadMoreTask appends 50-row pages when the endless scroll
 * listener asks, and SyncChangesTask merges changed rows into the loaded list after a pause.
 * setupLayout turns the module's layout name and the screen width into a span count, item layouts
 * and a GridLayoutManager, and insertPlaceholders spreads null entries through the list with
 * spacing that matches those spans. Every list RefreshTask builds starts with a null header entry,
 * so an adapter count of 1 means nothing was loaded. Row actions (star, read, played, delete,
 * download, open channel) run as background tasks that write to the repository and then redraw the
 * row or reload the list.
 */
package app.feed.article;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.fragment.app.FragmentTransaction;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.me.contro.te.video.R;

import app.feed.article.adapter.FeedItemAdapter;
import app.util.ColorUtils;
import app.util.DimensionUtils;
import app.util.ErrorLogger;
import app.feed.data.ScreenHelper;
import app.feed.json.FeedGroupData;
import app.feed.model.AppEnums.DisplayType;
import app.feed.model.AppEnums.ScreenType;
import app.feed.parser.rss.AtomParser;
import app.feed.parser.rss.FetchResult;
import app.feed.parser.rss.RdfParser;
import app.feed.parser.rss.RssParser;
import app.feed.receiver.DownloadReceiver;
import app.feed.receiver.RefreshableScreen;
import app.feed.ui.ActivityCallbacks;
import app.feed.ui.ThemedBottomSheetDialog;
import app.common.BackgroundTask;
import app.common.MenuIconTinter;
import app.feed.util.TitleFormatter;
import com.flipboard.bottomsheet.commons.MenuSheetView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Most state is held in public fields that the inner task classes read and write directly, so a
 * task's doInBackground and the UI callbacks share pageIndex, pageSize, module, adapter and the
 * lookup maps. onAttach requires the hosting activity to be both an OnArticleSelectedListener and
 * a MainActivity.
 */
public class ArticleListFragment extends Fragment
    implements
        RefreshableScreen,
        SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener,
        SearchView.OnCloseListener,
        SwipeRefreshLayout.OnRefreshListener,
        ObservableScrollViewCallbacks, ActivityCallbacks, LayoutDialog.OnLayoutSelectedListener {
    public static final Uri PIXEL_URI = Uri.parse("assets://html/pixel.webp");

    /**
     * Handler bound to the looper of the thread that constructs the fragment; onRefresh uses it to
     * stop the swipe spinner one second after a pull, whatever the load is doing.
     */
    public final Handler handler = new Handler();

    public ApplicationContext appContext;
    public MainActivity mainActivity;
    /**
     * Module lookup by id, filled by RefreshTask and passed to each new FeedItemAdapter. Entries
     * are added or overwritten on every refresh, and the map is cleared only when the repository
     * returns no module list at all.
     */
    public Hashtable<Long, com.appyet.data.Module> modulesById;
    /**
     * Feed lookup by id, rebuilt by RefreshTask and also published as
     * appContext.metadataCache.feedsById; OpenModuleTask uses it to find the module an item's feed
     * belongs to.
     */
    public Hashtable<Long, Feed> feedsById;
    public TabLayout tabLayout;
    public RelativeLayout tabFrame;
    public AppBarLayout appBarLayout;
    public MultiSwipeRefreshLayout mSwipeRefreshLayout;
    public ObservableRecyclerView recyclerView;
    public TextView emptyView;
    public TextView appBarSearch;
    public DownloadReceiver receiver;
    public int columnWidth;
    /**
     * Used only in the width thresholds of setupLayout and insertPlaceholders, which compare the
     * screen width in dp against edgeMargin * 2 + 660 and edgeMargin * 2 + 980.
     */
    public int edgeMargin;
    public int itemMargin;
    /**
     * Read from the ModuleId argument, which Bundle.getLong reports as 0 when absent; it stays
     * null when no DisplayType argument was given. onPrepareOptionsMenu treats both null and 0 as
     * no module, and onQueryTextSubmit writes 0 in place of null.
     */
    public Long moduleId = null;
    public MenuItem searchMenuItem = null;
    /**
     * Id of the row to scroll back to; onConfigurationChanged sets it from the first fully visible
     * row and scrollToSavedItem clears it whether or not a match is found.
     */
    public Long savedFeedItemId;
    /**
     * Kept across recreation through the instance state bundle under STATE_PAUSE_ON_SCROLL and
     * STATE_PAUSE_ON_FLING; the defaults are false for scroll and true for fling.
     */
    public boolean pauseOnScroll = false;
    public boolean pauseOnFling = true;
    /**
     * Number of startRefresh calls since the last hideRefresh; the delayed spinner appears only
     * while this is above zero.
     */
    public int refreshCount = 0;
    public OnArticleSelectedListener listener;
    public SearchView searchView;
    /**
     * RefreshTask stores the number of loaded items before the header and placeholders are added,
     * while LoadMoreTask stores the adapter count, which includes them.
     */
    public int itemCount = 0;
    /**
     * Last orientation this fragment laid out for, -1 until onActivityCreated; onResume and
     * onConfigurationChanged compare the live configuration against it.
     */
    public int orientation = -1;

    /**
     * Size of the first window. RefreshTask sets it to 50, or to the current adapter count when
     * that is above 50, so a reload asks for as many rows as were on screen; LoadMoreTask starts
     * each later page at this offset plus 50 per earlier page.
     */
    public long pageSize;
    /**
     * Number of extra pages appended since the last refresh; RefreshTask resets it to 0 and each
     * LoadMoreTask increments it before querying.
     */
    public int pageIndex = 0;
    public boolean hideTabStrip = true;

    public com.appyet.data.Module module;
    public String searchTerm;
    public String previewLink;
    public String previewTitle;
    public DisplayType displayType;

    /**
     * Each starter (reloadItems, onLoadMore, loadChanges) checks the stored task's status before
     * creating a new one, so requests made while one is running are dropped rather than queued.
     */
    public RefreshTask loadTask;
    public LoadMoreTask loadMoreTask = null;
    public SyncChangesTask syncTask;
    public FeedItemAdapter adapter;
    /**
     * Layout manager state waiting to be applied. It is captured on pause, on orientation change
     * and on save, read back in onViewStateRestored, and applied then nulled the next time
     * setupLayout creates a GridLayoutManager, so it is restored at most once.
     */
    public Parcelable listState;


    public EndlessScrollListener scrollListener;
    public List<String> previewImages;
    /**
     * Set once a LoadMoreTask returns no rows or fewer than 50 entries, after which no further
     * page queries run; RefreshTask clears it. onCreate overwrites the initial true with false.
     */
    public boolean endReached = true;

    /**
     * Set by onPause; the next onResume then runs loadChanges so rows edited on other screens are
     * merged into the loaded list.
     */
    public boolean paused = false;
    /**
     * Carries the first visibleItemsUpdater post from onResume; onPause removes everything queued
     * on it.
     */
    public Handler delayHandler = new Handler();

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // Both casts must succeed: an activity that is not an OnArticleSelectedListener fails here
        // with a ClassCastException naming the context, and the MainActivity cast is inside the
        // same try.
        try {
            listener = (OnArticleSelectedListener) getActivity();
            mainActivity = (MainActivity) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnArticleSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState_) {
        super.onCreate(savedInstanceState_);
        // Settings, repository, theme manager, caches and analytics are all reached through this
        // application object in the rest of the class.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
        mainActivity = (MainActivity) getActivity();
        // Fresh paging state for a new instance; endReached is false so the first LoadMoreTask may
        // query.
        pageIndex = 0;
        endReached = false;
        savedFeedItemId = null;
        setHasOptionsMenu(true);
        appContext.settings.setDefaultValues(); // Set Default Value
        // 150 dp when the R.bool.is_tablet resource is true and 130 dp otherwise, converted to
        // pixels with the display density; for example 130 dp at density 2.0 gives 260 px.
        columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                appContext.getResources().getBoolean(R.bool.is_tablet) ? 150 : 130, appContext.getResources().getDisplayMetrics());
        edgeMargin = DimensionUtils.dpToPx(appContext, 0);
        itemMargin = DimensionUtils.dpToPx(appContext, 2);
    }

    @Override
    public View onCreateView(LayoutInflater inflater_, ViewGroup container_, Bundle savedInstanceState_) {
        return inflater_.inflate(R.layout.feeditem, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState_) {
        super.onActivityCreated(savedInstanceState_);
        try {
            // The app bar, tab strip and tab frame belong to the activity layout, so they are
            // looked up through getActivity(); the empty label, list and swipe container come from
            // this fragment's own view.
            View view = getView();
            appBarLayout = getActivity().findViewById(R.id.appBarLayout);
            tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
            tabFrame = getActivity().findViewById(R.id.home_tab_frame);
            emptyView = view.findViewById(R.id.empty);
            // The empty-list label takes the footer color of the current theme.
            if (appContext.themeManager.isDarkTheme())
                emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
            else
                emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));

            recyclerView = view.findViewById(R.id.feeditem_recycler);
            recyclerView.setHasFixedSize(true);
            // Scroll callbacks go to this fragment, which uses onUpOrCancelMotionEvent to hide or
            // show the bottom bar and player.
            recyclerView.setScrollViewCallbacks(this);

            recyclerView.setVerticalFadingEdgeEnabled(false);
            // Share the recycled pool across multiple RecyclerView instances
            recyclerView.setRecycledViewPool(appContext.recycledViewPool);

            mSwipeRefreshLayout = view.findViewById(R.id.swipe_container);
            // A pull calls onRefresh; the listed child ids let the pull work over the list, its
            // empty container and the empty label.
            mSwipeRefreshLayout.setOnRefreshListener(this);
            mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light, android.R.color.holo_green_light);
            // Set the scrolling view in the custom SwipeRefreshLayout.
            mSwipeRefreshLayout.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);
            // Maps the DisplayType argument string to the enum. "Feed" is handled the same as
            // "Module", an unrecognised string leaves displayType unset, and a missing argument
            // set means All.
            Bundle args = getArguments();
            if (args != null && args.containsKey("DisplayType")) {
                String displayType = args.getString("DisplayType");
                moduleId = args.getLong("ModuleId");
                if (displayType.equals("Module"))
                    this.displayType = DisplayType.Module;
                else if (displayType.equals("Search")) {
                    this.displayType = DisplayType.Search;
                    // Only Search carries a search term; updateTitle prefers it over every other
                    // title.
                    searchTerm = args.getString("SearchTerm");
                } else if (displayType.equals("FeedQuery"))
                    this.displayType = DisplayType.FeedQuery;
                else if (displayType.equals("Feed"))
                    this.displayType = DisplayType.Module;
                else if (displayType.equals("FeedGroup"))
                    this.displayType = DisplayType.FeedGroup;
                else if (displayType.equals("Preview")) {
                    this.displayType = DisplayType.Preview;
                    // Preview carries the remote feed link, its title and optional image links;
                    // RefreshTask fetches the link and uses the first image as the feed image.
                    previewLink = args.getString("PreviewLink");
                    previewTitle = args.getString("PreviewTitle");
                    previewImages = args.getStringArrayList("PreviewImages");
                }
                else if (displayType.equals("Download")) {
                    this.displayType = DisplayType.Download;
                } else if (displayType.equals("Media")) {
                    this.displayType = DisplayType.Media;
                }
            } else
                this.displayType = DisplayType.All;
            // HideTabStrip defaults to true when absent, and true hides the activity's tab strip.
            if (args != null && args.containsKey("HideTabStrip"))
                hideTabStrip = args.getBoolean("HideTabStrip");
            else
                hideTabStrip = true;
            if (hideTabStrip) {
                mainActivity.setTabStripVisibility(View.GONE);
            }
            // Outside a TabHostFragment the activity's tabs are reset for this screen.
            if (!(getParentFragment() instanceof TabHostFragment)){
                mainActivity.resetTabs();
            }
            // Restores the two pause flags saved by onSaveInstanceState, keeping the field values
            // when the keys are absent.
            if (savedInstanceState_ != null && savedInstanceState_.containsKey("STATE_PAUSE_ON_SCROLL")) {
                pauseOnScroll = savedInstanceState_.getBoolean("STATE_PAUSE_ON_SCROLL", false);
            }
            if (savedInstanceState_ != null && savedInstanceState_.containsKey("STATE_PAUSE_ON_FLING")) {
                pauseOnFling = savedInstanceState_.getBoolean("STATE_PAUSE_ON_FLING", true);
            }
            appContext.analytics.trackPage("FeedArticleList");
            // Records the orientation used for this layout so onResume can notice a change.
            orientation = getActivity().getResources().getConfiguration().orientation;
            // adapter is null on first creation, so the list is loaded. When the instance outlives
            // its view (search screens are created with setRetainInstance(true)), the old adapter
            // is kept: setupLayout builds a manager for the new view and the empty label is shown
            // when only the header entry remains.
            if (adapter == null) {
                reloadItems();
            } else {
                setupLayout(false, null, false,false);
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView
                            .getAdapter() == null)
                        recyclerView
                                .setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }
            // Cleared so the onResume that follows a fresh view does not also run loadChanges.
            paused = false;
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.setCurrentFragment(this);
        // Paired with setActive(false) in onPause, so the adapter is active only while the screen
        // is resumed.
        if (adapter != null)
            adapter.setActive(true);
        if (appContext.settings.isHideRead()) {
            Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
        }
        setMenuVisibility(true);

        // The app bar is expanded and an expanded activity sheet is collapsed each time the screen
        // comes back.
        appBarLayout.setExpanded(true);
        if(mainActivity.isSheetExpanded()) {
            mainActivity.setSheetExpanded(null, false);
        }
        appBarSearch = getActivity().findViewById(R.id.app_bar_search);

        // The app bar search box is made visible only outside a ContainerFragment, outside Preview
        // and in navigation mode 2; a tap expands the search action view, so searchMenuItem must
        // already have been set by onCreateOptionsMenu.
        if (!(getParentFragment() instanceof ContainerFragment)&& displayType != DisplayType.Preview) {
            if (appBarSearch != null) {
                appBarSearch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchMenuItem.expandActionView();
                    }
                });
                if (appContext.navigation.getMode() == 2) {
                    appBarSearch.setVisibility(View.VISIBLE);
                } else {
                    appBarSearch.setVisibility(View.GONE);
                }
            }
        }
        else {
            appBarSearch.setVisibility(View.GONE);
        }

        // Paired with unregisterDownloadReceiver in onPause; a new receiver object is created on
        // each resume.
        registerDownloadReceiver();
        // update activity tracking
        appContext.activityTracker.setCurrentScreen(ScreenType.FeedArticleView);
        // The activity can come back in another orientation than the one laid out; the scroll
        // state is captured into listState, which setupLayout applies the next time it builds a
        // manager, and the new orientation is recorded.
        if (orientation != getActivity().getResources().getConfiguration().orientation) {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
            setupLayout(false, null,false, false);
            orientation = getActivity().getResources().getConfiguration().orientation;
        }

        updateTitle();

        // Only after a real pause are changed rows merged in; the first resume after
        // onActivityCreated skips this.
        if (paused) {
            loadChanges();
            paused = false;
        }
        // While resumed, the activity's bottom sheet reaching hidden or collapsed reloads this
        // list; onPause removes the same callback object.
        BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame))
                .addBottomSheetCallback(bottomSheetCallback);
        // Starts one-second polling of the visible rows; updateVisibleItems then reposts itself
        // through the view.
        delayHandler.postDelayed(visibleItemsUpdater, 1000);
        // The spinner is drawn below the toolbar: in portrait with no parent fragment the start is
        // 56 dp plus the start margin resource and the end is 56 dp plus the end margin resource.
        int startMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int endMargin = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        int refreshOffset = getRefreshOffset();
        mSwipeRefreshLayout.setProgressViewOffset(false, refreshOffset + startMargin, refreshOffset + endMargin);

        if (!appContext.isAdFree)
            mainActivity.showAd();
    }

    /**
     * Attaches click and long-click handlers to the list items.
     */
    public final void setupItemListeners() {
        // Called each time setupLayout builds a manager. A tap opens the article at that position,
        // and a long press opens the item sheet and returns true so the press is consumed.
        RecyclerItemClicks.attach(recyclerView).setOnItemClickListener((recyclerView, position, v) -> {
            onItemClicked(recyclerView, position, v);
        });
        RecyclerItemClicks.attach(recyclerView).setOnItemLongClickListener((recyclerView, position, v) ->
                onItemLongClicked(recyclerView, position, v));
    }

    /**
     * The position is passed on as given, so it includes the null header at index 0.
     */
    private void onItemClicked(RecyclerView recyclerView, int position, View v) {
        openArticleAt(position);
    }

    private boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
        showItemMenu(position);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            // Paired with setActive(true) in onResume.
            adapter.setActive(false);
        }
        unregisterDownloadReceiver();
        if(searchMenuItem!=null) {
            if (searchMenuItem.isActionViewExpanded())
                searchMenuItem.collapseActionView();
        }
        // The scroll position is kept in listState so the next manager built by setupLayout starts
        // where the list was.
        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() != null) {
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }
        }
        // Makes the next onResume run loadChanges.
        paused = true;

        // Removes everything queued on delayHandler, which holds the first visibleItemsUpdater
        // post from onResume; later posts go through the view instead.
        delayHandler.removeCallbacksAndMessages(null);
        BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame))
                .removeBottomSheetCallback(bottomSheetCallback);
    }

    /**
     * Kept as one Runnable instance so the same object is posted and removed.
     */
    public final Runnable visibleItemsUpdater = new Runnable() {
        @Override
        public void run() {
            updateVisibleItems();
        }
    };

    /**
     * Reloads the list when the activity's bottom sheet becomes hidden or collapsed; sliding is
     * ignored and failures are logged.
     */
    public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback =
            new BottomSheetBehavior.BottomSheetCallback() {

                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    try {
                        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            reloadItems();
                        } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                            reloadItems();
                        }
                    }catch (Exception e) { ErrorLogger.log(e);}
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {

                }
            };

    /**
     * Polls the download tracker and the app's playing item for the rows on screen, and notifies
     * the adapter only for rows whose shown state is out of date, passing the item as the change
     * payload.
     */
    public final void updateVisibleItems() {
        try {
            DownloadTracker downloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager == null)
                return;
            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

            for (int position = firstVisiblePosition; position <= lastVisiblePosition; position++) {
                FeedItem feedItem = adapter.getItem(position);
                // Null entries (the header and placeholders) and items without a non-negative id
                // are skipped.
                if (feedItem == null || feedItem.getFeedItemId() == null || feedItem.getFeedItemId() < 0)
                    continue;

                // Only items with an enclosure link are matched, and the tracker is looked up by
                // the item's media URL.
                if (feedItem.getEnclosureLink() != null && downloadTracker != null) {
                    Download download = downloadTracker.getDownload(feedItem.getMediaUrl());
                    if (download != null) {
                        // State and percent are copied and the row redrawn only when either
                        // differs; for example a stored 40% with 55% reported gives one notify,
                        // and the next poll at 55% gives none.
                        if (feedItem.DownloadState != download.state || feedItem.PercentDownloaded != download.getPercentDownloaded()) {
                            feedItem.DownloadState = download.state;
                            feedItem.PercentDownloaded = download.getPercentDownloaded();
                            adapter.notifyItemChanged(position, feedItem);
                            ErrorLogger.debug("adapter: " + position);
                        }
                    } else if (feedItem.DownloadState != -2 && feedItem.DownloadState != -1) {
                        feedItem.DownloadState = -1;
                        adapter.notifyItemChanged(position, feedItem);
                        ErrorLogger.debug("adapter: " + position);
                    }

                }
                // The item's isPlaying flag disagrees with whether its id equals the app's
                // playingFeedItemId, so the row is redrawn.
                if ((!feedItem.isPlaying && feedItem.getFeedItemId().equals(appContext.playingFeedItemId)) || (feedItem.isPlaying && !feedItem.getFeedItemId().equals(appContext.playingFeedItemId))) {
                    adapter.notifyItemChanged(position, feedItem);
                    ErrorLogger.debug("adapter: " + position);
                }
                // The playing row is redrawn when its stored play state differs from the app's
                // current play state.
                if (feedItem.isPlaying && feedItem.getFeedItemId().equals(appContext.playingFeedItemId) && feedItem.playState != appContext.playState) {
                    adapter.notifyItemChanged(position, feedItem);
                    ErrorLogger.debug("adapter: " + position);
                }
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
        // Reschedules through the view only while it exists, so polling ends once the view is
        // gone.
        if (getView() != null) {
            getView().postDelayed(visibleItemsUpdater, 1000);
        }
    }

    /**
     * Replaces the scroll listener with one bound to the current GridLayoutManager. onLoadMore
     * ignores its page number and starts a LoadMoreTask only when no task exists or the last one
     * is pending or finished, so a running load is never doubled.
     */
    public final void setupEndlessScroll() {
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            boolean firstSetup = scrollListener == null;
            scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager()) {
                @Override
                public void onLoadMore(int page) {
                    if (loadMoreTask == null || loadMoreTask.getStatus() == BackgroundTask.Status.PENDING
                            || loadMoreTask.getStatus() == BackgroundTask.Status.FINISHED) {
                        loadMoreTask = new LoadMoreTask();
                        loadMoreTask.execute();
                    }
                }
            };
            // On every setup after the first, pageSize becomes the adapter count when that is
            // above 50, otherwise 50; for example 130 entries give pageSize 130, so the next page
            // starts after the rows already shown.
            if (!firstSetup) {
                if (adapter != null && adapter.getItemCount() > 50) {
                    pageSize = adapter.getItemCount();
                } else {
                    pageSize = 50;
                }
            }
        }
        // Clearing first keeps exactly one scroll listener on the list.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(scrollListener);
    }

    /**
     * Removes the decoration at index 0 until the count reaches zero.
     */
    public final void clearItemDecorations() {
        while (recyclerView.getItemDecorationCount() > 0) {
            recyclerView.removeItemDecorationAt(0);
        }
    }

    /**
     * Creates a new adapter when createAdapter is true (items is read only then) and builds a
     * GridLayoutManager only when the list has none or resetLayoutManager is true; an existing
     * manager is left in place. The layout name on module picks the branch, and a null module or
     * unmatched name uses the fallback at the end.
     */
    public final void setupLayout(boolean createAdapter, List<FeedItem> items, boolean restorePosition, boolean resetLayoutManager) {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;
        // Screen width in dp: pixels divided by density, e.g. 1080 px at density 2.625 gives about
        // 411 dp.
        float dpWidth = outMetrics.widthPixels / density;
        // One column below edgeMargin * 2 + 660 dp, two at or above it; the 980 dp test only keeps
        // the value 2, so wider screens still get two. With edgeMargin 0: 411 dp gives 1, 800 dp
        // gives 2, 1200 dp gives 2.
        int numberOfColumns = 2;
        if (getActivity() != null) {
            int columns = dpWidth >= edgeMargin * 2 + 640 + 20 ? 2 : 1;
            if (!(dpWidth >= edgeMargin * 2 + 960 + 20)) {
                numberOfColumns = columns;
            }
        } else {
            numberOfColumns = 1;
        }
        // An empty layout name is replaced by the settings default and stored on the module, so
        // insertPlaceholders later reads the same name.
        if (module != null) {
            if (TextUtils.isEmpty(module.getLayout()))
                module.setLayout(appContext.settings.getDefaultLayout());
            // Grid family: three cells per column, or two for TILE, so a two-column screen gives 6
            // spans for GRID and GRID_COMPACT and 4 for TILE, and a phone gives 3 and 2.
            if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                int spanCount = numberOfColumns * 3;
                int itemLayout;
                if (module.getLayout().equals("GRID_COMPACT")) {
                    itemLayout = R.layout.feeditem_grid_item_classic_simple_compact;
                } else if (module.getLayout().equals("TILE")) {
                    spanCount = numberOfColumns * 2;
                    itemLayout = R.layout.feeditem_tile_item_classic_simple;
                } else {
                    itemLayout = R.layout.feeditem_grid_item_classic_simple;
                }
                if (createAdapter) {
                    // The adapter receives spanCount + 1 as its last argument, e.g. 7 for GRID on
                    // a two-column screen.
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, itemLayout, -1,
                            DimensionUtils.dpToPx(appContext, 6.0F), true, false, module.getLayout(),
                            mainActivity.getListOptions(), spanCount + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    // The header and view types -2, -1 and 0 fill a whole row; every other type
                    // takes one cell, so 6 spans put six grid items in a row.
                    final int spanSize = spanCount;
                    GridLayoutManager manager = new GridLayoutManager(appContext, spanSize);
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            int itemViewType = adapter.getItemViewType(position);
                            if (itemViewType == -2 || itemViewType == -1 || itemViewType == 0) {
                                return spanSize;
                            }
                            return 1;
                        }
                    });
                    // A saved scroll state is applied once to the new manager and then dropped.
                    if (listState != null) {
                        manager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    // The manager must be set first because setupEndlessScroll reads it back from
                    // the list; click listeners are then attached again for the new setup.
                    recyclerView.setLayoutManager(manager);
                    setupEndlessScroll();
                    clearItemDecorations();
                    getRefreshOffset();
                    setupItemListeners();
                    // scrollToSavedItem subtracts this value from the saved row's index: grids
                    // pass spanSize (one row back), LIST passes 0 and the card and fallback
                    // layouts pass 1.
                    if (restorePosition) {
                        scrollToSavedItem(spanSize);
                    }
                }
                return;
            }
            // List layouts use one span per column; LIST_RICH picks the rich_ex row layout and
            // LIST the rich one, both with a three-thumbnail alternate layout, and the light theme
            // uses the card background.
            if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.card_background_light);
                }
                if (createAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById,
                            module.getLayout().equals("LIST_RICH")
                                    ? R.layout.feeditem_list_item_classic_rich_ex
                                    : R.layout.feeditem_list_item_classic_rich,
                            R.layout.feeditem_list_item_classic_rich_3thumb, DimensionUtils.dpToPx(appContext, 4.0F),
                            false, true, module.getLayout(), mainActivity.getListOptions(), numberOfColumns + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    final int spanSize = numberOfColumns;
                    GridLayoutManager manager = new GridLayoutManager(appContext, spanSize);
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            int itemViewType = adapter.getItemViewType(position);
                            if (itemViewType == -2 || itemViewType == -1 || itemViewType == 0) {
                                return spanSize;
                            }
                            return 1;
                        }
                    });
                    if (listState != null) {
                        manager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(manager);
                    setupEndlessScroll();
                    clearItemDecorations();
                    getRefreshOffset();
                    setupItemListeners();
                    if (restorePosition) {
                        scrollToSavedItem(0);
                    }
                }
                return;
            }
            // Magazine layouts take 1, 2 or 3 cells per column from the X2 or X3 suffix, and FLAT
            // names pick the flat row layouts; both layout arguments get the same resource. For
            // example CARD_MAGAZINE_X3 on a one-column phone gives 3 spans and a 4-span adapter
            // argument.
            if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2")
                    || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT")
                    || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                int spanCount;
                int itemLayout;
                int itemLayoutAlt;
                if (module.getLayout().contains("FLAT")) {
                    if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        spanCount = numberOfColumns * 2;
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        itemLayoutAlt = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    } else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        spanCount = numberOfColumns * 3;
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                        itemLayoutAlt = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
                    } else {
                        spanCount = numberOfColumns;
                        itemLayout = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                        itemLayoutAlt = R.layout.feeditem_list_item_classic_mg_card_flat_light;
                    }
                } else if (module.getLayout().equals("CARD_MAGAZINE_X2")) {
                    spanCount = numberOfColumns * 2;
                    itemLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    itemLayoutAlt = R.layout.feeditem_list_item_classic_mg_card_light;
                } else if (module.getLayout().equals("CARD_MAGAZINE_X3")) {
                    spanCount = numberOfColumns * 3;
                    itemLayout = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                    itemLayoutAlt = R.layout.feeditem_list_item_classic_mg_card_x3_light;
                } else {
                    spanCount = numberOfColumns;
                    itemLayout = R.layout.feeditem_list_item_classic_mg_card_light;
                    itemLayoutAlt = R.layout.feeditem_list_item_classic_mg_card_light;
                }
                if (createAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById, itemLayout,
                            itemLayoutAlt, DimensionUtils.dpToPx(appContext, 4.0F), false, false, module.getLayout(),
                            mainActivity.getListOptions(), spanCount + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    final int spanSize = spanCount;
                    GridLayoutManager manager = new GridLayoutManager(appContext, spanSize);
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            int itemViewType = adapter.getItemViewType(position);
                            if (itemViewType == -2 || itemViewType == -1 || itemViewType == 0) {
                                return spanSize;
                            }
                            return 1;
                        }
                    });
                    if (listState != null) {
                        manager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(manager);
                    setupEndlessScroll();
                    clearItemDecorations();
                    getRefreshOffset();
                    setupItemListeners();
                    if (restorePosition) {
                        scrollToSavedItem(1);
                    }
                }
                return;
            }
            // CARD_FLAT uses the stroked flat row layout with a three-thumbnail alternate and one
            // span per column.
            if (module.getLayout().equals("CARD_FLAT")) {
                if (appContext.themeManager.isDarkTheme()) {
                    getView().setBackgroundResource(R.color.main_background_dark);
                } else {
                    getView().setBackgroundResource(R.color.main_background_light);
                }
                if (createAdapter) {
                    adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke,
                            R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb,
                            DimensionUtils.dpToPx(appContext, 4.0F), false, false, module.getLayout(),
                            mainActivity.getListOptions(), numberOfColumns + 1);
                    adapter.setHasStableIds(false);
                }
                if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
                    final int spanSize = numberOfColumns;
                    GridLayoutManager manager = new GridLayoutManager(appContext, spanSize);
                    manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                        @Override
                        public int getSpanSize(int position) {
                            if (adapter == null) {
                                return 1;
                            }
                            int itemViewType = adapter.getItemViewType(position);
                            if (itemViewType == -2 || itemViewType == -1 || itemViewType == 0) {
                                return spanSize;
                            }
                            return 1;
                        }
                    });
                    if (listState != null) {
                        manager.onRestoreInstanceState(listState);
                        listState = null;
                    }
                    recyclerView.setLayoutManager(manager);
                    setupEndlessScroll();
                    clearItemDecorations();
                    getRefreshOffset();
                    setupItemListeners();
                    if (restorePosition) {
                        scrollToSavedItem(1);
                    }
                }
                return;
            }
        }
        // Fallback for a null module or a layout name none of the branches match; it uses the
        // classic list rows and reports "LIST" to the adapter when there is no module.
        if (appContext.themeManager.isDarkTheme()) {
            getView().setBackgroundResource(R.color.main_background_dark);
        } else {
            getView().setBackgroundResource(R.color.main_background_light);
        }
        if (createAdapter) {
            adapter = new FeedItemAdapter(appContext, items, module, feedsById, modulesById,
                    R.layout.feeditem_list_item_classic_nice,
                    R.layout.feeditem_list_item_classic_nice_3thumb, DimensionUtils.dpToPx(appContext, 4.0F), false,
                    true, module != null ? module.getLayout() : "LIST", mainActivity.getListOptions(),
                    numberOfColumns + 1);
            adapter.setHasStableIds(false);
        }
        if (recyclerView.getLayoutManager() == null || resetLayoutManager) {
            final int spanSize = numberOfColumns;
            GridLayoutManager manager = new GridLayoutManager(appContext, spanSize);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (adapter == null) {
                        return 1;
                    }
                    int itemViewType = adapter.getItemViewType(position);
                    if (itemViewType == -2 || itemViewType == -1 || itemViewType == 0) {
                        return spanSize;
                    }
                    return 1;
                }
            });
            if (listState != null) {
                manager.onRestoreInstanceState(listState);
                listState = null;
            }
            recyclerView.setLayoutManager(manager);
            setupEndlessScroll();
            clearItemDecorations();
            getRefreshOffset();
            setupItemListeners();
            if (restorePosition) {
                scrollToSavedItem(1);
            }
        }
    }

    /**
     * Pixel offset for the swipe spinner: 48 dp in landscape and 56 dp in portrait, or 94 and 102
     * dp when nested in a parent fragment. It reads the cached orientation field, not the live
     * configuration.
     */
    public int getRefreshOffset() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (getParentFragment() != null) {
                return DimensionUtils.dpToPx(appContext, 94.0F);
            }
            return DimensionUtils.dpToPx(appContext, 48.0F);
        }
        if (getParentFragment() != null) {
            return DimensionUtils.dpToPx(appContext, 102.0F);
        }
        return DimensionUtils.dpToPx(appContext, 56.0F);
    }

    /**
     * Returns the adapter entry, which is null for the header and for placeholders.
     */
    public final FeedItem getFeedItemAt(int position) {
        return adapter.getItem(position);
    }

    /**
     * Returns the position unchanged, so list and adapter positions are the same here.
     */
    public final int toAdapterPosition(int position) {
        return position;
    }

    /**
     * Calls syncManager.syncModule for this module with the flag true; onRefresh uses it for
     * modules of type Feed.
     */
    public final void markModuleAsRead() {
        appContext.syncManager.syncModule(moduleId, true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the adapter when the fragment is destroyed; a failure here is logged rather
        // than thrown.
        try {
            if (recyclerView != null)
                recyclerView
                        .setAdapter(null);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            // Menu info is cast to AdapterContextMenuInfo; the header shows the item title, and
            // Delete follows the feed metadata's IsAllowDelete or stays visible when the feed has
            // no metadata entry. Any failure, including a different menu info type, is only
            // logged.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = toAdapterPosition(info.position);
            FeedItem feedItem = getFeedItemAt(position);
            if (feedItem == null)
                return;
            if (feedItem.getTitle() != null)
                menu.setHeaderTitle(feedItem.getTitle());
            MetadataModuleFeed feed = appContext.metadataCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());
            getActivity().getMenuInflater().inflate(R.menu.feeditem_context_menu, menu);
            MenuItem deleteMenu = menu.findItem(R.id.feeditem_context_menu_delete);
            if (feed != null)
                deleteMenu.setVisible(feed.IsAllowDelete);
            else
                deleteMenu.setVisible(true);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.feeditem_option_menu, menu);
        try {
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Navigation mode 1 forces the search item visible; in mode 2 onResume shows the app
            // bar search box instead.
            if (appContext.navigation.getMode() == 1) {
                searchMenuItem.setVisible(true);
            }
            searchView = (SearchView) searchMenuItem.getActionView();
            setupSearchView();
            // The magnify icon is tinted white when the action bar's foreground color is white and
            // grey600 otherwise.
            if (ColorUtils.getForegroundColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.white);
            } else {
                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        try {
            // The id of the first fully visible row is kept in savedFeedItemId before anything is
            // rebuilt.
            ScreenHelper.refresh(getActivity());
            if (recyclerView.getLayoutManager() != null){
                if (adapter != null) {
                    FeedItem item = adapter.getItem(((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                    if (item != null)
                        savedFeedItemId = item.getFeedItemId();
                }
            }

            // On rotation the manager is dropped so setupLayout builds one with the new span
            // count, and placeholders are stripped and re-inserted for the new column count before
            // the header goes back at index 0. A list going from one to two columns moves the
            // first placeholder from index 1 to 2 (2 to 3 with the header).
            if (config.orientation != orientation) {
                orientation = config.orientation;
                if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                    listState = recyclerView.getLayoutManager().onSaveInstanceState();
                }
                recyclerView.setLayoutManager(null);
                if (adapter != null && adapter.getItems() != null && !appContext.isAdFree) {
                    insertPlaceholders(adapter.getItems(), true, false);
                    adapter.getItems().add(0, null);
                }
            }
            setupLayout(false, null,false, false);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Handles the same row actions as the item sheet except open channel and downloads;
        // unknown ids and failures fall back to the superclass.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        try {
            int position = toAdapterPosition(info.position);
            if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                toggleStarAt(position);
                return true;
            } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                toggleReadAt(position);
                return true;
            } else if (menuItem.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                togglePlayedAt(position);
                return true;
            } else if (menuItem.getItemId() == R.id.feeditem_context_menu_delete) {
                deleteItemAt(position);
                return true;
            } else
                return super.onContextItemSelected(menuItem);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to the superclass, whose result is returned for handled and
        // unhandled items alike.
        switch (item.getItemId()) {
            case R.id.menu_mark_all_read:
                confirmMarkAllRead();
                break;
            case R.id.menu_delete_all:
                confirmDeleteAll(false);
                break;
            case R.id.menu_deleteallread:
                confirmDeleteAll(true);
                break;
            case R.id.menu_show_read:
                // Show read and Hide read store the setting and reload so the list is queried
                // again with it.
                appContext.settings.setHideRead(false);
                reloadItems();
                break;
            case R.id.menu_hide_read:
                appContext.settings.setHideRead(true);
                reloadItems();
                break;
            case R.id.menu_sortby:
                showSortDialog();
                break;
            case R.id.menu_layout:
                showLayoutDialog();
                break;
            case R.id.menu_unsubscribe:
                confirmUnsubscribe();
                break;
            case R.id.menu_search:
                getActivity().onSearchRequested();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showRead = menu.findItem(R.id.menu_show_read);
        MenuItem hideRead = menu.findItem(R.id.menu_hide_read);
        MenuItem unsubscribe = menu.findItem(R.id.menu_unsubscribe);
        MenuItem search = menu.findItem(R.id.menu_search);
        MenuItem markAllRead = menu.findItem(R.id.menu_mark_all_read);
        MenuItem deleteAll = menu.findItem(R.id.menu_delete_all);
        MenuItem deleteAllRead = menu.findItem(R.id.menu_deleteallread);
        MenuItem sortBy = menu.findItem(R.id.menu_sortby);
        MenuItem layout = menu.findItem(R.id.menu_layout);
        // Preview hides the read toggles, search, the mark and delete actions, sorting and
        // unsubscribe.
        if (displayType == DisplayType.Preview) {
            showRead.setVisible(false);
            hideRead.setVisible(false);
            search.setVisible(false);
            markAllRead.setVisible(false);
            deleteAll.setVisible(false);
            deleteAllRead.setVisible(false);
            sortBy.setVisible(false);
            unsubscribe.setVisible(false);
        } else {
            showRead.setEnabled(true);
            hideRead.setEnabled(true);
            // Only the toggle that flips the current setting is shown, and both are hidden when
            // the metadata disallows hiding read items.
            if (appContext.settings.isHideRead()) {
                showRead.setVisible(true);
                hideRead.setVisible(false);
            } else {
                showRead.setVisible(false);
                hideRead.setVisible(true);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowHideRead) {
                showRead.setVisible(false);
                hideRead.setVisible(false);
            }
            if (!appContext.metadata.MetadataSetting.IsAllowDelete) {
                deleteAll.setVisible(false);
                deleteAllRead.setVisible(false);
            }
            // Unsubscribe is hidden in every non-preview case here.
            unsubscribe.setVisible(false);
            // Layout switching needs a module (moduleId 0 or null: none), because onLayoutSelected
            // stores the choice on module.
            layout.setVisible(moduleId == null || moduleId == 0 ? false : true);
            if (!appContext.metadata.MetadataSetting.IsAllowSwitchLayout) {
                layout.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    public final void setupSearchView() {
        searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search));
        // set Search Manager; the current activity is the searchable activity
        SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            // The searchable configuration is taken from the hosting activity's component.
            SearchableInfo searchableInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
            searchView.setSearchableInfo(searchableInfo);
        }
        // Submit, close and suggestion callbacks all come back to this fragment.
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        searchView.setOnSuggestionListener(this);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Stores the query as a recent suggestion under the authority formed from the package name
        // plus ".suggestion.provider".
        SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName()
                + ".suggestion.provider", SuggestionProvider.DATABASE_MODE_QUERIES);
        suggestions.saveRecentQuery(query, null);

        // Opens the results as a new ArticleListFragment in Search mode for this module id (0 when
        // none), replacing the main content frame and adding to the back stack so Back returns to
        // this list.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment fragment = new ArticleListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", "Search");
        args.putLong("ModuleId", moduleId == null ? 0 : moduleId);
        args.putString("SearchTerm", query);
        args.putBoolean("HideTabStrip", true);
        fragment.setArguments(args);
        // A retained instance keeps its fields, adapter included, across activity recreation,
        // which onActivityCreated relies on to reuse the loaded list.
        fragment.setRetainInstance(true);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.main_content_frame, fragment, "ContentFrameFragment");
        ft.addToBackStack(null);
        ft.commit();
        // The search view is collapsed after the results screen is committed.
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded())
                searchMenuItem.collapseActionView();
        }
        return true;
    }

    @Override
    public void onHostEvent() {
        mainActivity.handleHostEvent();
    }

    @Override
    public boolean onSuggestionSelect(int i) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    /**
     * Reads the SUGGEST_COLUMN_TEXT_1 column from the suggestion cursor at the given position.
     */
    public final String getSuggestionText(int position) {
        Cursor cursor = (Cursor) searchView.getSuggestionsAdapter().getItem(position);
        return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
    }

    @Override
    public boolean onSuggestionClick(int position) {
        // setQuery with submit true sends the chosen suggestion through onQueryTextSubmit, so it
        // opens a search screen like typed text.
        String suggestion = getSuggestionText(position);
        searchView.setQuery(suggestion, true);
        return true;
    }

    public final void unregisterDownloadReceiver() {
        // Only called from onPause, after registerDownloadReceiver ran in onResume.
        getActivity().unregisterReceiver(receiver);
    }

    public final void registerDownloadReceiver() {
        // The receiver is constructed with this fragment, and only broadcasts for
        // appContext.downloadAction reach it.
        receiver = new DownloadReceiver(this);
        IntentFilter filter = new IntentFilter(appContext.downloadAction);
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public void onLayoutSelected(String layout) {
        module.setLayout(layout);
        appContext.repository.setLayout(module.getModuleId(), layout);
        List<FeedItem> items = adapter.getItems();
        if (!appContext.isAdFree) {
            insertPlaceholders(items, true, false);
            items.add(0, null);
        }
        recyclerView.setAdapter(null);
        recyclerView.setLayoutManager(null);
        setupLayout(true, items,false, true);
        // A count of 1 means only the header remains, so the empty label replaces the list.
        if (adapter
                .getItemCount() == 1) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView
                    .setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            if (recyclerView
                    .getAdapter() == null)
                recyclerView
                        .setAdapter(adapter);
            recyclerView
                    .setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scans every adapter entry for savedFeedItemId and scrolls to its index minus trueSpans; a
     * match at index 20 with trueSpans 3 scrolls to 17. The loop does not stop at a match, so a
     * later duplicate id wins.
     */
    public final void scrollToSavedItem(int trueSpans) {
        try {
            if (savedFeedItemId != null && adapter != null) {
                for (int i = 0; i < adapter.getItemCount(); i++) {

                    FeedItem item = adapter.getItem(i);

                    if (item != null && item.getFeedItemId().equals(savedFeedItemId)) {
                        recyclerView
                                .getLayoutManager().scrollToPosition(i - trueSpans);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        } finally {
            // Cleared in every case, including no match and exceptions, so an old id is never
            // reused.
            savedFeedItemId = null;
        }
    }

    @Override
    public void onRefreshRequested(Intent intent) {
        try {
            // The receiver exists only between onResume and onPause, and within that window a
            // reload runs only while the fragment is visible.
            if (isVisible()) {
                reloadItems();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void openArticleAt(final int position) {
        // Passes the adapter's whole list, null header and placeholders included, with the module,
        // display type, search term, paging state and the tapped position unchanged.
        listener.onArticleSelected(adapter.getItems(), module, displayType, searchTerm, pageIndex, endReached, position, moduleId);
    }

    public final void showItemMenu(final int position) {
        // No sheet without a module, in Preview, or for null entries.
        if (module == null)
            return;
        if (displayType == DisplayType.Preview) {
            return;
        }
        FeedItem feedItem = getFeedItemAt(toAdapterPosition(position));
        if (feedItem == null)
            return;
        MetadataModuleFeed feed = appContext.metadataCache.metadataFeedsById.get(feedItem.getFeed().getFeedId());
        // The sheet style follows the theme.
        int style = appContext.themeManager.isDarkTheme() ? R.style.BottomSheetDialogDark : R.style.BottomSheetDialogLight;
        ThemedBottomSheetDialog dialog = new ThemedBottomSheetDialog(getActivity(), style);
        // Custom BottomSheetLayout implementation.
        MenuSheetView bottomSheet = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null,
                new MenuSheetView.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The sheet closes before the chosen action runs.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (item.getItemId() == R.id.feeditem_context_menu_toggle_star) {
                            toggleStarAt(position);
                            return true;
                        } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read) {
                            toggleReadAt(position);
                            return true;
                        } else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel) {
                            openModuleAt(position);
                            return true;
                        } else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played) {
                            // Played toggling falls through to the final return true.
                            togglePlayedAt(position);

                        } else if (item.getItemId() == R.id.feeditem_context_menu_delete) {
                            deleteItemAt(position);
                            return true;
                        } else if (item.getItemId() == R.id.menu_media_download) {
                            downloadItemAt(position);
                            return true;
                        } else if (item.getItemId() == R.id.menu_delete) {
                            // Remove, resume and pause go to the player manager and then redraw
                            // the row.
                            appContext.playerManager.removeDownload(feedItem);
                            adapter.refreshItem(feedItem);
                            return true;
                        } else if (item.getItemId() == R.id.menu_resume) {
                            appContext.playerManager.resumeDownload(feedItem);
                            adapter.refreshItem(feedItem);
                            return true;
                        } else if (item.getItemId() == R.id.menu_pause) {
                            appContext.playerManager.pauseDownload(feedItem);
                            adapter.refreshItem(feedItem);
                            return true;
                        }
                        return true;
                    }
                }, appContext.themeManager.isDarkTheme());
        // Ids collected here are hidden when the menu is inflated into the sheet.
        List<Integer> hiddenItemIds = new ArrayList<>();

        // Delete is hidden only when the feed has a metadata entry and either it or the global
        // setting disallows deleting.
        if (feed != null && (!feed.IsAllowDelete || !appContext.metadata.MetadataSetting.IsAllowDelete)) {
            hiddenItemIds.add(R.id.feeditem_context_menu_delete);
        }
        // Go to channel is offered only for FeedQuery and FeedGroup modules, whose rows come from
        // several feeds.
        if (!module.getType().equals("FeedQuery") && !module.getType().equals("FeedGroup"))
            hiddenItemIds.add(R.id.feeditem_context_menu_goto_channel);
        // For items with an enclosure the tracker's record for the media URL picks the download
        // entries: no record leaves Download; downloading hides Resume; failed, stopped or queued
        // hide Pause; completed leaves only Delete. Without a download manager the sheet is not
        // shown.
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
            if ( download == null) {
                hiddenItemIds.add(R.id.menu_resume);
                hiddenItemIds.add(R.id.menu_pause);
                hiddenItemIds.add(R.id.menu_delete);
            } else {
                hiddenItemIds.add(R.id.menu_media_download);
                if(download.state ==  Download.STATE_DOWNLOADING)
                    hiddenItemIds.add(R.id.menu_resume);
                if(download.state ==  Download.STATE_FAILED
                        || download.state ==  Download.STATE_STOPPED
                        || download.state ==  Download.STATE_QUEUED)
                    hiddenItemIds.add(R.id.menu_pause);
                if(download.state ==  Download.STATE_COMPLETED) {
                    hiddenItemIds.add(R.id.menu_resume);
                    hiddenItemIds.add(R.id.menu_pause);
                }

            }
        }else {
            hiddenItemIds.add(R.id.menu_resume);
            hiddenItemIds.add(R.id.menu_pause);
            hiddenItemIds.add(R.id.menu_delete);
            hiddenItemIds.add(R.id.menu_media_download);
            hiddenItemIds.add(R.id.feeditem_context_menu_toggle_played);
        }

        // hasDownload stays true unless the item has an enclosure with no tracker record, so
        // menu_download is hidden for items without an enclosure and for items already in the
        // tracker.
        boolean hasDownload = true;
        if (feedItem.getEnclosureLink() != null) {
            if (ExoDownLoadManger.getSingle() == null) {
                return;
            }
            Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
            if (download == null) {
                hasDownload = false;
            }
        }

        if (hasDownload) {
            hiddenItemIds.add(R.id.menu_download);
        }
        // The global podcast-download setting can hide all four download entries regardless of
        // state.
        if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload) {
            hiddenItemIds.add(R.id.menu_resume);
            hiddenItemIds.add(R.id.menu_pause);
            hiddenItemIds.add(R.id.menu_delete);
            hiddenItemIds.add(R.id.menu_media_download);
        }

        bottomSheet.inflateMenu(R.menu.feeditem_context_menu, hiddenItemIds);

        if (appContext.themeManager.isDarkTheme()) {
            bottomSheet.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
        } else {
            bottomSheet.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
        }

        // When shown, the sheet skips the collapsed state and opens fully expanded.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog d = (BottomSheetDialog) dialog;

                FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        dialog.setContentView(bottomSheet);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.show();
    }

    public final void showSortDialog() {
        try {
            CharSequence[] items = getResources().getTextArray(R.array.sortarticleby_entries);
            // The current sort index is preselected. Choosing one stores it and drops the adapter
            // from the field and the list, so the reload's pageSize falls back to 50 and its
            // onPostExecute builds a new adapter through setupLayout.
            new MaterialAlertDialogBuilder(getActivity()).setSingleChoiceItems(items, appContext.settings.getSortOrder(), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    appContext.settings.setSortOrder(which);
                    adapter = null;
                    recyclerView.setAdapter(null);
                    reloadItems();
                    dialog.dismiss();
                }
            }).show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    //region MarkAllReadTask

    public class MarkAllReadTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The spinner starts before the repository work; onPostExecute reloads, stops it and
            // refreshes the activity's unread counts.
            startRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Feed, Media and FeedGroup modules are marked by module id. FeedQuery marks the
                // first SQL query whose ModuleId belongs to the metadata module with this module's
                // Guid, then stops. Any other type, or no module, marks only the loaded items.
                if (module != null && (module.getType().equals("Feed") || module.getType().equals("Media") || module.getType().equals("FeedGroup"))) {
                    appContext.repository.markModuleRead(moduleId);
                } else if (module != null && module.getType().equals("FeedQuery")) {
                    for (MetadataModuleFeedSql sql : appContext.metadata.MetadataModuleFeedSqls) {
                        for (MetadataModule metadataModule : appContext.metadata.MetadataModules) {
                            if (metadataModule.Id == sql.ModuleId && metadataModule.Guid.equals(module.getGuid())) {
                                appContext.repository.markQueryRead(sql.Query);
                                return null;
                            }
                        }
                    }
                } else {
                    List<FeedItem> items = adapter.getItems();
                    appContext.repository.markItemsRead(items);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Skips all UI work when the fragment was detached while the task ran.
            if (!isAdded()) {
                return;
            }
            reloadItems();
            hideRefresh();
            mainActivity.updateUnreadCounts();
        }
    }

    public void confirmMarkAllRead() {
        try {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            new MarkAllReadTask().execute();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Do nothing
                            break;
                    }
                }
            };

            // The confirmation dialog appears only when the setting asks for it; otherwise the
            // task starts at once, and Cancel does nothing.
            if (appContext.settings.isConfirmMarkAllRead()) {
                new MaterialAlertDialogBuilder(getActivity()).setMessage(R.string.confirm_message)
                        .setPositiveButton(getString(R.string.ok), dialogClickListener)
                        .setNegativeButton(getString(R.string.cancel), dialogClickListener).show();
            } else {
                new MarkAllReadTask().execute();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    //endregion

    //region DeleteAllTask
    public class DeleteAllTask extends BackgroundTask<Void, Void, Void> {
        /**
         * Rows read by the display-type query, used only when no list was passed in.
         */
        public List<FeedItem> loadedItems;
        /**
         * Rows passed to the repository; undo reuses this same list.
         */
        public List<FeedItem> itemsToDelete;
        public int deletedCount = 0;
        public final boolean showUndo;
        public boolean onlyRead, hasItems;

        /**
         * A null list means doInBackground queries and filters the rows; a given list, as passed
         * by undo, is deleted as is.
         */
        public DeleteAllTask(List<FeedItem> items, boolean showUndo_, boolean onlyRead_) {
            showUndo = showUndo_;
            if (items == null) {
                itemsToDelete = new ArrayList<FeedItem>();
                onlyRead = onlyRead_;
                hasItems = false;
            } else {
                itemsToDelete = items;
                onlyRead = onlyRead_;
                hasItems = true;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefresh();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                if (hasItems == false) {
                    switch (displayType) {
                        case Module:
                        case Media: {
                            // Each display type runs the same query RefreshTask uses, with 50000
                            // and 0 in place of the paging arguments.
                            loadedItems = appContext.repository.getModuleItems(moduleId, 50000, 0);
                            break;
                        }
                        case FeedGroup: {
                            // A FeedGroup module's JSON data is parsed into FeedGroupData, and an
                            // empty moduleIds list queries nothing.
                            FeedGroupData data = new com.google.gson.Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                            if (data != null) {
                                List<Long> moduleIds = data.moduleIds;
                                if (moduleIds != null && moduleIds.size() > 0) {
                                    loadedItems = appContext.repository.getFeedGroupItems(data, 50000, 0);
                                }
                            }
                            break;
                        }
                        case All: {
                            loadedItems = appContext.repository.getAllItems(50000, 0);
                            break;
                        }
                        case Search: {
                            loadedItems = appContext.repository.searchItems(searchTerm, 50000, 0);
                            break;
                        }
                        case FeedQuery: {
                            loadedItems = appContext.metadataCache.queryItems(module, 50000, 0);
                            break;
                        }
                        case Download:
                            loadedItems = appContext.repository.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0",
                                    getDownloadRequestIds(), 50000, 0);
                            break;
                        default:
                            break;
                    }

                    // Starred items are always kept, unread items are kept when only read ones are
                    // targeted, and an item is deleted only when its feed has no metadata entry or
                    // its metadata allows deleting.
                    for (FeedItem item : loadedItems) {
                        if ((onlyRead && !item.getIsRead()) || item.getIsStar())
                            continue;
                        MetadataModuleFeed feed = appContext.metadataCache.metadataFeedsById.get(item.getFeed().getFeedId());
                        if (feed == null || feed.IsAllowDelete) {
                            itemsToDelete.add(item);
                        }
                    }
                }
                if (itemsToDelete != null) {
                    // The repository returns the count shown in the snackbar.
                    deletedCount = appContext.repository.deleteItems(itemsToDelete, showUndo);

                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                // With undo, the list reloads and a six-second snackbar shows the count with an
                // Undo action; without undo the list just reloads.
                if (showUndo) {
                    reloadItems();

                    hideRefresh();
                    mainActivity.updateUnreadCounts();
                    Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted),
                            6000);
                    appContext.themeManager.styleSnackbar(snackbar);
                    snackbar.setAction(R.string.undo, v -> undoDeleteAll(v));
                    snackbar.show();
                    mainActivity.showAd();
                } else {
                    reloadItems();
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        /**
         * Reruns the task over the same list with showUndo false, so it skips the query step and
         * offers no second undo.
         */
        private void undoDeleteAll(View view) {
            new DeleteAllTask(itemsToDelete, false, onlyRead).execute();
        }
    }

    /**
     * readItemsOnly is true for Delete all read and false for Delete all; confirming runs
     * DeleteAllTask with undo offered.
     */
    public void confirmDeleteAll(final boolean readItemsOnly) {
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new DeleteAllTask(null, true, readItemsOnly).execute();
                    sweetAlertDialog.dismiss();
                }
            });
            pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });
            pDialog.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    //endregion

    public final void confirmUnsubscribe() {
        // Confirming starts UnsubscribeTask; Cancel only closes the dialog.
        try {
            SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
            pDialog.setContentText(getResources().getString(R.string.confirm_message));
            pDialog.setConfirmText(getResources().getString(R.string.yes).toUpperCase());
            pDialog.setCancelText(getResources().getString(R.string.cancel).toUpperCase());
            pDialog.setCancelable(true);
            pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sweetAlertDialog) {
                    new UnsubscribeTask().execute();
                    sweetAlertDialog.dismiss();
                }
            });
            pDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog sDialog) {
                    sDialog.dismiss();
                }
            });
            pDialog.show();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    //region UnsubscribeTask
    public class UnsubscribeTask extends BackgroundTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            // Marks the module unsubscribed and then runs the repository's cleanUp; on completion
            // the screen pops itself off the back stack.
            appContext.repository.setSubscribed(moduleId, false);
            appContext.repository.cleanUp();
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            getActivity().getSupportFragmentManager().popBackStack();
        }

        @Override
        public void onPreExecute() {

        }

        @Override
        public void onProgressUpdate(Void... values) {

        }
    }

    //endregion

    @Override
    public boolean onBackPressed() {
        return false;
    }

    //region DeleteItemTask
    public class DeleteItemTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public final boolean showUndo;

        public DeleteItemTask(FeedItem item_, boolean showUndo_) {
            item = item_;
            showUndo = showUndo_;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Deletes only when the feed has no metadata entry or its metadata allows
                // deleting.
                MetadataModuleFeed feed = appContext.metadataCache.metadataFeedsById.get(item.getFeed().getFeedId());
                if (feed == null || feed.IsAllowDelete) {
                    appContext.repository.deleteItem(item, showUndo);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            // With undo, the row is removed from the adapter and its list at once and a six-second
            // snackbar offers Undo; without undo, the list reloads 500 ms later.
            if (showUndo) {
                adapter.removeItem(item);
                List<FeedItem> items = adapter.getItems();
                if (appContext.metadataCache != null && items != null) {
                    items.remove(item);
                }
                Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), 1 + " " + getResources().getString(R.string.deleted), 6000);
                appContext.themeManager.styleSnackbar(snackbar);
                snackbar.setAction(R.string.undo, v -> undoDelete(v));
                snackbar.show();
                mainActivity.showAd();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reloadItems();
                    }
                }, 500);
            }
            hideRefresh();
            mainActivity.updateUnreadCounts();
        }

        /**
         * Reruns the task for the same item with showUndo false, so the repository gets the item
         * again and the list reloads.
         */
        private void undoDelete(View view) {
            new DeleteItemTask(item, false).execute();
        }
    }

    public void deleteItemAt(final int position) {
        FeedItem item = getFeedItemAt(position);
        if (item == null)
            return;
        // Items already flagged deleted are ignored, so a second request on the same row starts no
        // second task; the flag is set on the UI thread before the task runs.
        if (item.getIsDeleted())
            return;

        item.setIsDeleted(true);
        new DeleteItemTask(item, true).execute();
    }

    //endregion


    public void downloadItemAt(int position) {
        FeedItem item = getFeedItemAt(position);
        if (item == null)
            return;
        if (ExoDownLoadManger.getSingle() == null) {
            return;
        }
        DownloadTracker downloadTracker = (ExoDownLoadManger.getSingle()).getExoDownloadTracker();
        Download download = downloadTracker.getDownload(item.getMediaUrl());
        // Starts a download only when the tracker has no record for the media URL, passing the
        // feed item id as a string, the title, the URL and "mp4"; a snackbar then names the item.
        if ( download == null) {
            downloadTracker.download(getFragmentManager(), item.getFeedItemId().toString(), item.getTitle(), item.getMediaUrl(), "mp4", new DefaultRenderersFactory(this.getContext()));

            Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + item.getTitle(), 6000);
            appContext.themeManager.styleSnackbar(snackbar);
            snackbar.show();
            mainActivity.showAd();
        }
    }

    public class ToggleStarTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        /**
         * The row is looked up by position in onPreExecute on the UI thread, so the task acts on
         * whatever entry is at that index when it starts.
         */
        public ToggleStarTask(int position_) {
            position = position_;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefresh();
            try {
                item = getFeedItemAt(position);
                if (item == null)
                    return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                if (item == null)
                    return null;
                // Flips the star on the item object and in the repository together.
                if (item.getIsStar()) {
                    item.setIsStar(false);
                    appContext.repository.setStar(item.getFeedItemId(), false);
                } else {
                    item.setIsStar(true);
                    appContext.repository.setStar(item.getFeedItemId(), true);
                    if (appContext.settings.isMarkUnreadOnStar()) {
                        // starring also marks the item unread when this setting is on
                        item.setIsRead(false);
                        appContext.repository.setRead(item, false);
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!isAdded()) {
                return;
            }
            hideRefresh();
            // Redraws only the changed row.
            adapter.refreshItem(item);
        }
    }

    //region ToggleReadTask

    public class ToggleReadTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public ToggleReadTask(int position_) {
            position = position_;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefresh();
            try {
                item = getFeedItemAt(position);
                if (item == null)
                    return;

            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Flips the read flag on the item and in the repository, then onPostExecute
                // redraws the row and refreshes unread counts.
                if (item.getIsRead()) {
                    item.setIsRead(false);
                    appContext.repository.setRead(item, false);
                } else {
                    item.setIsRead(true);
                    appContext.repository.setRead(item, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            hideRefresh();
            adapter.refreshItem(item);
            mainActivity.updateUnreadCounts();
        }
    }

    //endregion

    public class TogglePlayedTask extends BackgroundTask<Void, Void, Void> {
        public FeedItem item;
        public int position;

        public TogglePlayedTask(int position_) {
            position = position_;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            startRefresh();
            try {
                item = getFeedItemAt(position);
                if (item == null)
                    return;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Fully played (position equals a positive duration) resets to 0 and unread.
                // Otherwise a known duration jumps to the end and marks read; with no duration, a
                // position above 0 resets to 0 and unread, and 0 becomes 1 and read. E.g. duration
                // 300 at 120 goes to 300 and read, then back to 0 and unread.
                if (item.getEnclosureCurrentPosition() != null && item.getEnclosureDuration() != null && item.getEnclosureDuration() > 0 && item.getEnclosureDuration().equals(item.getEnclosureCurrentPosition())) {
                    if (item.getIsRead()) {
                        item.setIsRead(false);
                        appContext.repository.setRead(item, false);
                    }
                    item.setEnclosureCurrentPosition(0);
                    appContext.repository.setEnclosurePosition(item.getFeedItemId(), 0);
                } else {
                    if (item.getEnclosureDuration() != null && item.getEnclosureDuration() != 0) {
                        item.setEnclosureCurrentPosition(item.getEnclosureDuration());
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.repository.setRead(item, true);
                        }
                    } else if (item.getEnclosureCurrentPosition() != null && item.getEnclosureCurrentPosition() > 0) {
                        item.setEnclosureCurrentPosition(0);
                        if (item.getIsRead()) {
                            item.setIsRead(false);
                            appContext.repository.setRead(item, false);
                        }
                    } else {
                        item.setEnclosureCurrentPosition(1);
                        if (!item.getIsRead()) {
                            item.setIsRead(true);
                            appContext.repository.setRead(item, true);
                        }
                    }
                    // Every branch except the fully played one persists the new position here.
                    appContext.repository.setEnclosurePosition(item.getFeedItemId(), item.getEnclosureCurrentPosition());
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            hideRefresh();
            adapter.refreshItem(item);
            mainActivity.updateUnreadCounts();
        }
    }

    public final void toggleStarAt(final int position) {
        try {
            // The toggle wrappers only start a task; a failure to start is logged.
            new ToggleStarTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }


    public final void toggleReadAt(final int position) {
        try {
            new ToggleReadTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void togglePlayedAt(final int position) {
        try {
            new TogglePlayedTask(position).execute();
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    //region RefreshTask

    public class RefreshTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The empty label is hidden while loading and the spinner requested.
            emptyView.setVisibility(View.GONE);
            startRefresh();
            // A refresh always restarts paging from the first window and re-enables loading more.
            pageIndex = 0;
            endReached = false;
            if (scrollListener != null)
                scrollListener.reset();
            // An adapter holding 112 entries makes pageSize 112, so the reload asks for as many
            // rows as were shown; 50 or fewer give 50.
            if ((adapter != null) && (adapter.getItemCount() > 50)) {
                pageSize = adapter.getItemCount();
            } else {
                pageSize = 50;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // preload
                List<com.appyet.data.Module> modules = appContext.repository.getModules();
                // The map is kept across refreshes and only cleared when the repository returns no
                // modules.
                if (modulesById == null) {
                    modulesById = new Hashtable<Long, com.appyet.data.Module>();
                }

                if (modules != null) {
                    for (com.appyet.data.Module module : modules) {
                        modulesById.put(module.getModuleId(), module);
                    }
                } else {
                    modulesById.clear();
                }
                // The current module is looked up again on each refresh, so layout and type
                // changes stored in the repository are picked up.
                if (moduleId != null) {
                    module = modulesById.get(moduleId);
                } else {
                    module = null;
                }

                List<Feed> allFeeds = appContext.repository.getFeeds();
                appContext.metadataCache.feeds = allFeeds;
                if (feedsById == null) {
                    feedsById = new Hashtable<Long, Feed>();
                }
                // The metadata map is emptied and rebuilt on every refresh.
                if (appContext.metadataCache.metadataFeedsById == null) {
                    appContext.metadataCache.metadataFeedsById = new Hashtable<Long, MetadataModuleFeed>();
                } else {
                    appContext.metadataCache.metadataFeedsById.clear();
                }
                if (allFeeds != null) {
                    for (Feed feed : allFeeds) {
                        feedsById.put(feed.getFeedId(), feed);
                        // Each feed is paired with the first metadata entry whose Guid equals the
                        // feed's, so the map holds only feeds described in metadata.
                        for (MetadataModuleFeed moduleFeed : appContext.metadata.MetadataModuleFeeds) {
                            if (moduleFeed.Guid.equals(feed.getGuid())) {
                                appContext.metadataCache.metadataFeedsById.put(feed.getFeedId(), moduleFeed);
                                break;
                            }
                        }
                    }
                } else {
                    feedsById.clear();
                }
                appContext.metadataCache.feedsById = feedsById;

                switch (displayType) {
                    case Module:
                    case Media: {
                        // The first load asks for pageSize * (pageIndex + 1) rows from offset 0;
                        // pageIndex was just reset, so that is pageSize, e.g. 50.
                        items = appContext.repository.getModuleItems(moduleId, pageSize * (pageIndex + 1), 0);
                        break;
                    }
                    case FeedGroup: {
                        // No parse result or an empty moduleIds list leaves items null, which
                        // becomes an empty list below.
                        FeedGroupData data = new com.google.gson.Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                        if (data != null) {
                            List<Long> moduleIds = data.moduleIds;
                            if (moduleIds != null && moduleIds.size() > 0) {
                                items = appContext.repository.getFeedGroupItems(data, pageSize * (pageIndex + 1), 0);
                            }
                        }
                        break;
                    }
                    case All: {
                        items = appContext.repository.getAllItems(pageSize * (pageIndex + 1), 0);
                        break;
                    }
                    case Search: {
                        items = appContext.repository.searchItems(searchTerm, pageSize * (pageIndex + 1), 0);
                        break;
                    }
                    case FeedQuery: {
                        items = appContext.metadataCache.queryItems(module, pageSize * (pageIndex + 1), 0);
                        break;
                    }
                    case Download:
                        // Downloads are filtered to rows with an enclosure link that are not
                        // deleted, together with the tracker's request ids.
                        items = appContext.repository.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0",
                                getDownloadRequestIds(), pageSize * (pageIndex + 1), 0);
                        break;
                    case Preview:
                        Feed feed = new Feed();
                        feed.setLink(previewLink);
                        try {
                            // Preview tries the RSS parser, then Atom when that returns null or
                            // Failed, then RDF, and tags the feed type of whichever succeeds.
                            FetchResult fetchResult = (new RssParser(appContext)).fetch(feed);
                            if (fetchResult != null && fetchResult.getStatus() == FetchResult.Status.Success) {
                                fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.RSS);
                            }
                            if (fetchResult == null || fetchResult.getStatus() == FetchResult.Status.Failed) {
                                fetchResult = (new AtomParser(appContext)).fetch(feed);
                                if (fetchResult != null && fetchResult.getStatus() == FetchResult.Status.Success) {
                                    fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.ATOM);
                                }
                            }
                            if (fetchResult == null || fetchResult.getStatus() == FetchResult.Status.Failed) {
                                fetchResult = (new RdfParser(appContext)).fetch(feed);
                                if (fetchResult != null && fetchResult.getStatus() == FetchResult.Status.Success) {
                                    fetchResult.getFeed().setFeedType(Feed.FeedTypeEnum.RDF);
                                }
                            }

                            if (fetchResult != null && fetchResult.getStatus() != FetchResult.Status.Failed
                                    && fetchResult.getFeed() != null && fetchResult.getFeed().getFeedItems() != null) {
                                if (fetchResult.getStatus() == FetchResult.Status.NoChange) {
                                    return null;
                                }
                                items = fetchResult.getFeed().getFeedItems();
                                // module becomes a newly constructed Module so the layout code has
                                // one for the preview.
                                module = new com.appyet.data.Module();
                                // add feed to the cache
                                Feed previewfeed = new Feed();
                                // The preview feed gets id -1 and is registered in
                                // metadataCache.feedsById so rows can find it.
                                previewfeed.setFeedId(-1L);
                                previewfeed.setLink(previewLink);
                                previewfeed.setTitle(previewTitle);
                                if (previewImages != null && previewImages.size() > 0) {
                                    previewfeed.setImageLink(previewImages.get(0));
                                }
                                appContext.metadataCache.feedsById.put(previewfeed.getFeedId(),
                                        previewfeed);

                                // always reset id for the preview list
                                long feedItemId = 0;
                                for (FeedItem item : items) {
                                    item.setFeed(previewfeed);
                                    item.setFeedItemId(feedItemId);
                                    appContext.syncManager.prepareItem(previewfeed, item);
                                    feedItemId++;
                                }
                                // cache the items
                                appContext.syncManager.cacheItems(items, false);
                                break;
                            }
                            // Any other result (null, Failed, or without items) leaves items null,
                            // so the empty list shows.
                            break;
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                            break;
                        }
                    default:
                        break;
                }
                // No result of any kind becomes an empty list, so the header is still added and
                // the empty label shows.
                if (items == null)
                    items = new ArrayList<FeedItem>();
                // Counted before the header and placeholders are added.
                itemCount = items.size();
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        // Every loaded row's flag is reset to None.
                        items.get(i).setFlag(FeedItem.FlagEnum.None);
                    }
                }
                // Placeholders are placed before the header is added because their indexes are
                // counted without it; the header then shifts them all by one.
                if (!appContext.isAdFree)
                    insertPlaceholders(items, false, false);
                items.add(0, null);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                hideRefresh();

                // Inside a TabHostFragment the title is left to the host.
                if (!(getParentFragment() instanceof TabHostFragment)) {
                    updateTitle();
                }
                // A reload with an attached adapter swaps its items; otherwise setupLayout creates
                // the adapter, and builds a manager if none exists.
                if (adapter != null && recyclerView.getAdapter() != null) {
                    adapter.setItems(items);
                } else {
                    setupLayout(true, items,false, false);
                }
                // A count of 1 means only the header, so the empty label replaces the list.
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            // Cleared so the next reloadItems starts a new task.
            loadTask = null;
        }
    }

    //endregion

    /**
     * Load more items
     */
    public class LoadMoreTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {

                // pageIndex counts pages before querying, so page n starts at pageSize + (n - 1) *
                // 50: with pageSize 50 the first extra page starts at 50 and the second at 100;
                // with pageSize 130 they start at 130 and 180.
                pageIndex++;
                // No adapter or an ended list leaves items null, which onPostExecute treats as the
                // end.
                if (adapter != null) {
                    if (!endReached) {
                        switch (displayType) {
                            case Module:
                            case Media: {
                                items = appContext.repository.getModuleItems(moduleId, 50, pageSize + ((pageIndex - 1) * 50));
                                break;
                            }
                            case FeedGroup: {
                                FeedGroupData data = new com.google.gson.Gson().fromJson(module.getJsonData(), FeedGroupData.class);
                                if (data != null) {
                                    List<Long> moduleIds = data.moduleIds;
                                    if (moduleIds != null && moduleIds.size() > 0) {
                                        items = appContext.repository.getFeedGroupItems(data, 50, pageSize + ((pageIndex - 1) * 50));
                                    }
                                }
                                break;
                            }
                            case All: {
                                items = appContext.repository.getAllItems(50, pageSize + ((pageIndex - 1)
                                        * 50));
                                break;
                            }
                            case Search: {
                                items = appContext.repository.searchItems(searchTerm, 50, pageSize + ((pageIndex - 1)
                                        * 50));
                                break;
                            }
                            case FeedQuery: {
                                items = appContext.metadataCache.queryItems(module, 50, pageSize + ((pageIndex - 1)
                                        * 50));
                                break;
                            }
                            case Download:
                                items = appContext.repository.getDownloadItems("EnclosureLink is not null AND IsDeleted = 0",
                                        getDownloadRequestIds(), 50, pageSize + ((pageIndex - 1)
                                                * 50));
                                break;
                            default:
                                break;
                        }
                    }
                }

                // The load-more mode continues the placeholder spacing from where the adapter's
                // list ends.
                if (!appContext.isAdFree)
                    insertPlaceholders(items, false, true);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                // No rows sets endReached and stops further page queries.
                if ((items == null) || (items.size() == 0)) {
                    endReached = true;
                    return;
                }
                adapter.addItems(items);
                itemCount = adapter.getItemCount();
                // Fewer than 50 entries also ends paging; the size includes any placeholders
                // inserted in doInBackground.
                if (items.size() < 50)
                    endReached = true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    //region SyncChangesTask

    public class SyncChangesTask extends BackgroundTask<Void, Void, Void> {
        public List<FeedItem> items;
        public boolean changed;
        public Hashtable<Long, FeedItem> itemsById;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            startRefresh();
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // The repository returns fresh copies of the loaded rows, which are indexed by id
                // for the merge.
                items = appContext.repository.refreshItems(adapter.getItems());
                itemsById = new Hashtable<Long, FeedItem>();

                for (FeedItem item : items) {
                    itemsById.put(item.getFeedItemId(), item);
                }
                // Rows with a non-negative id whose fresh copy compares different take its changes
                // in place, so positions and placeholders stay where they are.
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    FeedItem item = adapter.getItem(i);
                    if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0)
                        continue;
                    FeedItem newItem = itemsById.get(item.getFeedItemId());
                    if (newItem != null) {
                        if (!newItem.compare(item, appContext)) {
                            item.applyChange(newItem);
                            changed = true;
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                hideRefresh();
                if (!(getParentFragment() instanceof TabHostFragment)) {
                    updateTitle();
                }
                // A full redraw happens only when at least one row changed.
                if (adapter != null && recyclerView.getAdapter() != null && changed) {
                    adapter.notifyDataSetChanged();
                }
                if (adapter.getItemCount() == 1) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    if (recyclerView.getAdapter() == null)
                        recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);
                }
                // Builds a manager only if the list has none; an existing one is kept.
                setupLayout(false, null,false, false);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            syncTask = null;
        }
    }

    //endregion

    public void reloadItems() {
        try {
            // Starts a RefreshTask only when none exists or the last one finished; a request while
            // one is pending or running is dropped.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.Status.FINISHED) {
                loadTask = new RefreshTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public void loadChanges() {
        try {
            // Same guard as reloadItems, for the merge task.
            if (syncTask == null || syncTask.getStatus() == BackgroundTask.Status.FINISHED) {
                syncTask = new SyncChangesTask();
                syncTask.execute();
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    // start and stop refreshing icon animation
    public final void startRefresh() {
        // The spinner appears only if refreshCount is still above zero after 500 ms, so a task
        // that calls hideRefresh within that time never shows it.
        refreshCount++;
        mSwipeRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (refreshCount > 0)
                    mSwipeRefreshLayout.setRefreshing(true);
            }
        }, 500);
    }

    public final void hideRefresh() {
        // Zeroes the count whatever else is still running and stops the spinner 500 ms later.
        refreshCount = 0;
        mSwipeRefreshLayout.postDelayed(() -> stopSwipeRefresh(), 500);

    }

    @Override
    public void onRefresh() {
        // The pull spinner is stopped after one second, independent of the reload started next.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stop the refresh animation
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);

        reloadItems();

        // Sync feeds
        if (displayType == DisplayType.Preview) {
            return;
        }
        // Feed modules only sync their own module; anything else starts a forced full sync when no
        // sync is active, and otherwise just reports that syncing has started.
        if (module != null && module.getType().equals("Feed")) {
            markModuleAsRead();
        } else if (appContext.getActiveSyncCount() == 0) {
            Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
            // Force sync feeds
            appContext.syncManager.syncAll(true);
        } else {
            Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
        }
    }

    private void stopSwipeRefresh() {
        // Stops the spinner only if it is showing.
        if (mSwipeRefreshLayout.isRefreshing())
            mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // Scrolling up hides the bottom bar and the player, scrolling down shows both again, and
        // each change happens only when the bar is in the opposite state.
        if (scrollState == ScrollState.UP) {
            if (mainActivity.isBottomBarVisible()) {
                mainActivity.hideBottomBar(null);
                appContext.playerManager.hidePlayer();
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (!mainActivity.isBottomBarVisible()) {
                mainActivity.showBottomBar(null);
                appContext.playerManager.showPlayer();
            }
        }
    }

    /**
     * Inserts null entries into items with a gap of limit rows. isScrollDirectionUp first strips
     * every null (header included) so the list can be re-spaced; isLoadMoreTask continues the
     * spacing of the adapter's current list for a page appended at its end.
     */
    public final void insertPlaceholders(List<FeedItem> items, boolean isScrollDirectionUp, boolean isLoadMoreTask) {
        if (isScrollDirectionUp) {
            Iterator<FeedItem> iter = items.iterator();
            while (iter.hasNext()) {
                FeedItem n = iter.next();
                if (n == null) {
                    iter.remove();
                }
            }
        }
        // Default gap of 10 rows; the grid and magazine branches below replace it with 5 rows of
        // the layout's cell count.
        int limit = 10;
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        // trueSpans and numberOfColumns use the same width thresholds as setupLayout: 1 below
        // edgeMargin * 2 + 660 dp, 2 at or above it.
        int trueSpans = 1;
        int numberOfColumns;
        if (getActivity() != null) {
            if (dpWidth >= edgeMargin * 2 + 640 + 20) {
                trueSpans = 2;
                numberOfColumns = 2;
            } else {
                numberOfColumns = 1;
            }
            if (dpWidth >= edgeMargin * 2 + 960 + 20) {
                trueSpans = 2;
                numberOfColumns = 2;
            }
        } else {
            numberOfColumns = 1;
        }

        if (this.module != null) {
            if (TextUtils.isEmpty(module.getLayout()))
                this.module.setLayout(appContext.settings.getDefaultLayout());
            // Grids get a gap of five rows, e.g. 3 cells and limit 15 on a phone or 6 cells and
            // limit 30 on a two-column screen; TILE uses 2 or 4 cells and limits 10 or 20.
            if (this.module.getLayout().equals("GRID") || this.module.getLayout().equals("GRID_COMPACT") || this.module.getLayout().equals("TILE")) {
                numberOfColumns = 3 * trueSpans;
                limit = 5 * numberOfColumns;
                if (this.module.getLayout().equals("TILE")) {
                    trueSpans = 2 * trueSpans;
                    limit = 5 * trueSpans;
                    numberOfColumns = trueSpans;
                }
            } else if (this.module.getLayout().equals("CARD_MAGAZINE") || this.module.getLayout().equals("CARD_MAGAZINE_X2") || this.module.getLayout().equals("CARD_MAGAZINE_X3") || this.module.getLayout().equals("CARD_MAGAZINE_FLAT") || this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                if (this.module.getLayout().contains("FLAT")) {
                    if (this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X2")) {
                        trueSpans = 2 * trueSpans;
                        limit = 5 * trueSpans;
                    } else if (this.module.getLayout().equals("CARD_MAGAZINE_FLAT_X3")) {
                        trueSpans = 3 * trueSpans;
                        limit = 5 * trueSpans;
                    }
                } else {
                    if (this.module.getLayout().equals("CARD_MAGAZINE_X2")) {
                        trueSpans = 2 * trueSpans;
                        limit = 5 * trueSpans;
                    } else if (this.module.getLayout().equals("CARD_MAGAZINE_X3")) {
                        trueSpans = 3 * trueSpans;
                        limit = 5 * trueSpans;
                    }
                }
                numberOfColumns = trueSpans;
            }
        }

        // For an appended page, offset is how far the adapter's list already is into the current
        // gap. With 56 entries (header, 50 rows, placeholders at 2, 13, 24, 35, 46) and LIST on a
        // phone: (56 - 1 - 2) % 11 = 9, so the first null goes at page index 1, which is list
        // index 57 = 46 + 11.
        if (isScrollDirectionUp == false && isLoadMoreTask == true) {
            int offset = (adapter.getItems().size() - numberOfColumns - 2) % (limit + 1);
            if (items != null) {
                for (int i = limit - offset; i <= items.size(); i += limit + 1) {
                    items.add(i, null);
                }
            }
        } else {
            if (items != null) {
                // For a full list the first null goes after one row of cells and then every limit
                // + 1 entries; for 25 rows, one column and limit 10, nulls land at 1, 12 and 23.
                for (int i = numberOfColumns; i <= items.size(); i += limit + 1) {
                    items.add(i, null);
                }
            }
        }
    }

    public void updateTitle() {
        try {
            // The title is set only when the app bar search box was found in onResume; the search
            // term wins over the preview title, which wins over the formatted module name.
            if (appBarSearch != null) {
                if (!TextUtils.isEmpty(searchTerm)) {
                    mainActivity.setToolbarTitle(searchTerm);
                } else if (!TextUtils.isEmpty(previewTitle)) {
                    mainActivity.setToolbarTitle(previewTitle);
                } else if (module != null) {
                    String title = TitleFormatter.format(appContext, module.getName());
                    mainActivity.setToolbarTitle(title);
                }
            }
        } catch (Exception e) {
            // Exceptions without a message are not logged.
            if (e.getMessage() != null)
                ErrorLogger.log(e);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState_) {
        super.onViewStateRestored(savedInstanceState_);
        if (savedInstanceState_ != null) {
            // The restored scroll state waits in listState until setupLayout builds the next
            // manager.
            listState = savedInstanceState_.getParcelable("LIST_STATE_KEY");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
        outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);
        // listState is refreshed from the live manager before being saved, so onViewStateRestored
        // gets the current position.
        if (recyclerView != null && recyclerView.getLayoutManager() != null) {
            listState = recyclerView.getLayoutManager().onSaveInstanceState();
            outState.putParcelable("LIST_STATE_KEY", listState);
        }
    }

    /**
     * Collects the request id of every download the tracker knows; each id string is parsed with
     * Long.valueOf, so one that is not a decimal number throws NumberFormatException to the
     * caller.
     */
    public final List<Long> getDownloadRequestIds() {
        List<Long> requestIds = new ArrayList<>();

        Map<Uri, Download> downloads = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads();
        for (Map.Entry<Uri, Download> entry : downloads.entrySet()) {

            Download download = entry.getValue();
            if (download != null) {
                DownloadRequest request = download.request;
                if (request != null)
                    requestIds.add(Long.valueOf(request.id));
            }
        }
        return requestIds;
    }

    @Override
    public void onLowMemory() {
        // Clears the app's memory cache before passing the call on.
        appContext.clearMemoryCache();
        super.onLowMemory();
    }

    /**
     * Implemented by the hosting activity, which onAttach checks; receives the loaded list and
     * paging state so the article screen can continue from this list.
     */
    public interface OnArticleSelectedListener {
        public void onArticleSelected(List<FeedItem> items, com.appyet.data.Module module, DisplayType displayType, String searchTerm,
                                      int pageIndex, boolean isEndReached, int position, Long moduleId);
    }

    public final void showLayoutDialog() {
        // The dialog gets the module and calls back onLayoutSelected on this fragment; the dismiss
        // listener does nothing.
        LayoutDialog dialog = LayoutDialog.newInstance();
        dialog.moduleId = moduleId;
        dialog.module = module;
        dialog.listener = this;
        dialog.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * Finds the module that owns a row's feed and opens it; used by the item sheet's open channel
     * action.
     */
    public class OpenModuleTask extends BackgroundTask<Void, Void, Void> {
        public com.appyet.data.Module module;
        public final int position;

        public OpenModuleTask(int position_) {
            position = position_;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            try {
                startRefresh();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Looks up the row's feed in feedsById off the UI thread and loads its module from
                // the repository; a null row, an unknown feed or a failure leaves module null, so
                // nothing opens.
                FeedItem item = adapter.getItem(position);
                if (item != null && item.getFeed() != null) {
                    Feed feed = feedsById.get(item.getFeed().getFeedId());
                    if (feed != null) {
                        this.module = appContext.repository.getModule(feed.getModuleId());
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                if (!isAdded()) {
                    return;
                }
                if (this.module != null) {
                    // Here module refers to this task's own field, which hides the fragment's
                    // module of the same name.
                    mainActivity.openModule(this.module.getType(), this.module.getModuleId(), module.getGuid(), true, true);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Starts a new OpenModuleTask for each request, with no guard against one already running.
     */
    public final void openModuleAt(final int position) {
        new OpenModuleTask(position).execute();
    }
}
