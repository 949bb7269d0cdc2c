/*
 * Starts the forum and feed servers, stores their URLs in the app's settings, then builds
 * MainActivity and steps through home, forum boards, the forum's second tab, back home, and the
 * News module before and after a refresh. After each step, show settles the main looper for a
 * fixed time, draws the window into a PNG and saves the texts gathered by collect. Both servers
 * are stopped at the end.
 */
package app.start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.feed.article.ArticleListFragment;
import stubs.feeds.FeedServer;
import stubs.forum.ForumServer;

/**
 * Starts the app under Robolectric, its host here: the forum server stand-in (port -Dforum.port)
 * and the feeds' server stand-in (-Dfeed.port; default free ports) run on this machine, and the
 * forum_url and feed_base_url settings point the app at them. Each screen visited is written to
 * target/start/NAME.png and NAME.txt (its visible texts).
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Resolved against the working directory.
     */
    final Path out = Path.of("target", "start");

    @Test
    public void start() throws Exception {
        ForumServer forum = new ForumServer(Path.of("stubs/forum-data.json"));
        // Integer.getInteger reads the system property; when it is unset, 0 asks for any free
        // port.
        forum.start(Integer.getInteger("forum.port", 0));
        ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ApplicationContext.PREF_FORUM_URL, forum.baseUrl()).commit();
        FeedServer feeds = new FeedServer(Path.of("stubs").toAbsolutePath());
        feeds.start(Integer.getInteger("feed.port", 0));
        app.settings.setFeedBaseUrl(feeds.baseUrl());
        Files.createDirectories(out);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(activity, "1-home");
        ListView modules = activity.findViewById(android.R.id.list);
        // Clicks the list position equal to each Forum module's index in MetadataModules.
        for (int i = 0; i < app.metadata.MetadataModules.size(); i++) {
            if ("Forum".equals(app.metadata.MetadataModules.get(i).Type))
                shadowOf(modules).performItemClick(i);
        }
        show(activity, "2-forum-boards");
        // Tab 1 is the one saved as the account screen.
        activity.tabLayout.selectTab(activity.tabLayout.getTabAt(1));
        show(activity, "3-forum-account");
        // Returns to the module list before the News module is chosen.
        activity.showHome();
        for (int i = 0; i < app.metadata.MetadataModules.size(); i++) {
            if ("News".equals(app.metadata.MetadataModules.get(i).Name))
                shadowOf(modules).performItemClick(i);
        }
        show(activity, "4-news-before-sync");
        ((ArticleListFragment) activity.currentFragment).onRefresh();
        show(activity, "5-news");
        forum.stop();
        feeds.stop();
    }

    void show(MainActivity activity, String name) throws Exception {
        // About two seconds: forty rounds of idling the main looper and sleeping 50 ms, so
        // background work can post its results; no condition is checked.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        // Sized to the decor view as laid out after the waiting above.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(out.resolve(name + ".png").toFile())) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        Files.writeString(out.resolve(name + ".txt"), texts);
        System.out.println("== " + name + "\n" + texts);
    }

    static void collect(View view, StringBuilder texts) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Any TextView with text counts, buttons and edit fields included, collected in
        // depth-first child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
