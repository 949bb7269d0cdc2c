package app.forum;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.appyet.context.ApplicationContext;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.forum.ForumServer;

/** Starts the forum server stand-in on a free port and points the app at it. */
public final class ForumTestSupport {
    public static final long FORUM_MODULE = 10;

    private ForumTestSupport() {
    }

    public static ForumServer startServer(String dataFile) {
        ForumServer server = new ForumServer(Path.of(dataFile));
        server.start(0);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString(ApplicationContext.PREF_FORUM_URL, server.baseUrl()).commit();
        return server;
    }

    public static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }
}
