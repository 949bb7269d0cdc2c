package app.feed;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.feed.article.ArticleListFragment;
import app.forum.ForumTestSupport;
import stubs.feeds.FeedServer;

/** Serves stubs (its feeds/) on a free port, points the app at it, and opens article lists. */
public final class FeedTestSupport {
    private FeedTestSupport() {
    }

    public static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    public static FeedServer startServer() throws Exception {
        FeedServer server = new FeedServer(Path.of("stubs").toAbsolutePath());
        server.start(0);
        app().settings.setFeedBaseUrl(server.baseUrl());
        return server;
    }

    /** Stores the feeds of every module, as a sync does, and waits for it. */
    public static void syncAll() {
        app().syncManager.syncAll(true);
        waitFor(() -> app().getActiveSyncCount() == 0);
    }

    public static void waitFor(java.util.function.BooleanSupplier condition) {
        ForumTestSupport.waitFor(condition);
    }

    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Opens the home list's module with this name and waits for its list to load. */
    public static ArticleListFragment openModule(MainActivity activity, String name) {
        List<String> names = new ArrayList<>();
        app().metadata.MetadataModules.forEach(m -> names.add(m.Name));
        shadowOf((ListView) activity.findViewById(android.R.id.list)).performItemClick(names.indexOf(name));
        return loaded(activity);
    }

    /** The article list now shown, once its load finished. */
    public static ArticleListFragment loaded(MainActivity activity) {
        waitFor(() -> activity.currentFragment instanceof ArticleListFragment
                && ((ArticleListFragment) activity.currentFragment).adapter != null);
        ArticleListFragment f = (ArticleListFragment) activity.currentFragment;
        shadowOf(Looper.getMainLooper()).idle();
        return f;
    }

    /** The real items shown (header and placeholders left out). */
    public static List<FeedItem> items(ArticleListFragment f) {
        List<FeedItem> items = new ArrayList<>();
        for (FeedItem item : f.adapter.getItems())
            if (item != null)
                items.add(item);
        return items;
    }

    public static void finished(AsyncTask<?, ?, ?> task) {
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
    }

    public static Module module(long id) {
        return app().repository.getModule(id);
    }
}
