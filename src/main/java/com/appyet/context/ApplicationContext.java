/*
 * Sets up the app process and holds the shared state that screens reach through their application
 * context. onCreate reads assets/metadata.json into metadata first, because themeManager and
 * getMetadataModule read it. It then starts the Fresco image pipeline and builds the preferences
 * and managers in a fixed order. Module lookup by id and the choice of forum server both go
 * through the metadata. startActivity is overridden so that activities started through this
 * context open in a new task.
 */
package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.Repository;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.ForumManager;
import com.appyet.manager.PlayerManager;
import com.appyet.manager.SettingsManager;
import com.appyet.manager.SyncManager;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModule;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import app.util.ErrorLogger;
import stubs.ads.Ads;
import stubs.ads.Analytics;

/**
 * The app: loads the bundled metadata and holds the managers every screen reaches through it.
 */
public class ApplicationContext extends Application {
    /** Setting that points every forum module at another forum server. */
    public static final String PREF_FORUM_URL = "forum_url";

    public Metadata metadata;
    public ThemeManager themeManager;
    public ForumManager forumManager;
    public Preferences preferences;
    public ConversationSelection conversationSelection = new ConversationSelection();
    public SettingsManager settings;
    public Repository repository;
    public MetadataCache metadataCache;
    public SyncManager syncManager;
    public PlayerManager playerManager;
    public Navigation navigation;
    public ActivityTracker activityTracker = new ActivityTracker();
    public Analytics analytics = new Analytics();
    public Ads ads = new Ads();
    public RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /** Whether the user bought the ad-free app; the store stand-in answers unpaid. */
    public boolean isAdFree = false;
    /** Broadcast once a sync stored new items. */
    public String downloadAction;
    /** The item the player holds, and its state. */
    public Long playingFeedItemId;
    public int playState;

    @Override
    public void onCreate() {
        super.onCreate();
        // A missing or unreadable metadata file stops the app at start, since everything built
        // below depends on metadata.
        try (Reader reader = new InputStreamReader(getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            metadata = new Gson().fromJson(reader, Metadata.class);
        } catch (Exception ex) {
            throw new IllegalStateException("assets/metadata.json", ex);
        }
        // Fresco is initialized once here, before any screen can ask for an image.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true).build());
        themeManager = new ThemeManager(metadata.MetadataTheme);
        preferences = new Preferences(this);
        forumManager = new ForumManager(this);
        // The action is built from the package name, e.g. package a.b gives
        // a.b.action.ITEMS_STORED, so broadcasts stay tied to this app.
        downloadAction = getPackageName() + ".action.ITEMS_STORED";
        navigation = new Navigation(this);
        settings = new SettingsManager(this);
        repository = new Repository(this);
        metadataCache = new MetadataCache(this);
        syncManager = new SyncManager(this);
        ExoDownLoadManger.init(this);
        playerManager = new PlayerManager(this);
    }

    public int getActiveSyncCount() {
        return syncManager.getActiveSyncCount();
    }

    public void clearMemoryCache() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    /** Screens start activities through the app as well: those start in a new task. */
    @Override
    public void startActivity(Intent intent) {
        // Starting an activity from a non-activity context without FLAG_ACTIVITY_NEW_TASK throws
        // on Android, so the flag is added to the caller's own intent before it is passed on.
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public MetadataModule getMetadataModule(long moduleId) {
        // Linear scan of the metadata modules; the first module with the id wins, and null comes
        // back when none matches.
        for (MetadataModule module : metadata.MetadataModules) {
            if (module.Id == moduleId)
                return module;
        }
        return null;
    }

    /** The forum server of a Forum module: the forum_url setting when set, else the module's own. */
    public String getForumUrl(long moduleId) {
        // A stored forum_url overrides the module's Data for every forum module; only a missing
        // setting falls back to the module.
        String url = PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_FORUM_URL, null);
        if (url == null) {
            MetadataModule module = getMetadataModule(moduleId);
            url = module != null ? module.Data : null;
        }
        // Null is still returned after the debug log, so callers must handle a forum without a
        // server.
        if (url == null)
            ErrorLogger.debug("No forum server for module " + moduleId);
        return url;
    }
}
