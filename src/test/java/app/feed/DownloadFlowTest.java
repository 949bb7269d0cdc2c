/*
 * Robolectric tests of podcast downloads and playback from the article list: the item menu offers
 * the download actions that fit each download's state, rows show progress and a playing marker,
 * and the downloads tab lists tracked items. Before each test a feed server starts, everything
 * syncs, the active network gets a validated capability and the shared download tracker is taken.
 * Tests then drive the UI on the main looper and poll the tracker until a download reaches the
 * expected state.
 */
package app.feed;

import static app.feed.FeedTestSupport.*;
import static com.google.android.exoplayer2.offline.Download.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.*;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.*;
import com.appyet.manager.PlayerManager;
import com.me.contro.te.video.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import app.feed.article.ArticleListFragment;
import stubs.feeds.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {
    FeedServer server;
    DownloadTracker tracker;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        syncAll();
        // Gives the active network a validated capability in the shadow connectivity manager
        // before any download starts.
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The tracker comes from the singleton, so tests see the downloads that the UI started.
        tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static void idle() {
        // Runs the tasks queued on the main looper that are due now, without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ViewGroup menu(ArticleListFragment f, int position) {
        f.showItemMenu(position);
        idle();
        // The item menu is a bottom sheet dialog; the first child under design_bottom_sheet holds
        // one view per row, read in order.
        return (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.design_bottom_sheet)).getChildAt(0);
    }

    static List<String> rows(ViewGroup menu) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++)
            rows.add(text(menu.getChildAt(i)));
        return rows;
    }

    static List<String> offers(ViewGroup menu) {
        List<String> rows = rows(menu);
        // Keeps only the download actions, in menu order, so other rows do not affect the
        // assertions.
        rows.retainAll(List.of("Download", "Resume download", "Pause download", "Delete download"));
        return rows;
    }

    static void click(ViewGroup menu, String row) {
        // A missing row gives index -1, getChildAt returns null and the click fails the test with
        // a NullPointerException.
        menu.getChildAt(rows(menu).indexOf(row)).performClick();
        idle();
    }

    /** Lets the fragment's once-a-second row update run. */
    static View row(ArticleListFragment f, int position, int id) {
        // Advances the clock 1100 ms, just past one second, so at least one periodic row update
        // has run before the row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        return f.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    static String text(View v) {
        // A view that is not visible reads as null, so a test can assert that a label is not
        // shown.
        return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
    }

    void waitState(Uri uri, int state) {
        // The null check comes first so the state is never read from a download the tracker does
        // not have.
        waitFor(() -> tracker.getDownload(uri) != null && tracker.getDownload(uri).state == state);
    }

    @Test
    public void menuDownloadStartsOneAndTheRowFollowsIt() {
        MainActivity a = start();
        ArticleListFragment f = openModule(a, "Podcast");
        // Position 0 is the header row, so position 1 is the first episode.
        FeedItem ep3 = f.adapter.getItem(1);
        ViewGroup menu = menu(f, 1);
        assertEquals(List.of("Download"), offers(menu));
        click(menu, "Download");
        assertEquals("Downloading: Episode 3: Listening well", text(a.findViewById(R.id.snackbar_text)));
        // The download request id is the feed item id as a string, which ties a download back to
        // its item.
        assertEquals(ep3.getFeedItemId().toString(), tracker.getDownload(ep3.getMediaUrl()).request.id);
        waitState(ep3.getMediaUrl(), STATE_COMPLETED);
        assertEquals(FeedServer.MEDIA_BYTES, tracker.getDownload(ep3.getMediaUrl()).getBytesDownloaded());
        // A tracker made anew (the next start) finds the finished download in the index.
        assertEquals(STATE_COMPLETED, new DownloadTracker(ExoDownLoadManger.getSingle().getDownloadManager())
                .getDownload(ep3.getMediaUrl()).state);
        // row waits past the periodic update so the label reflects the finished download.
        assertEquals("Downloaded", text(row(f, 1, R.id.feeditem_download)));
        // Choosing download again keeps the finished download as it is.
        f.downloadItemAt(1);
        idle();
        assertEquals(STATE_COMPLETED, tracker.getDownload(ep3.getMediaUrl()).state);

        menu = menu(f, 1);
        assertEquals(List.of("Delete download"), offers(menu));
        click(menu, "Delete download");
        // Deleting is asynchronous, so the test polls until the tracker forgets the download, then
        // expects the label hidden.
        waitFor(() -> tracker.getDownload(ep3.getMediaUrl()) == null);
        assertNull(text(row(f, 1, R.id.feeditem_download)));
    }

    @Test
    public void pauseAndResumeFollowTheDownloadState() throws Exception {
        // The gate completes on its own after 10 seconds, so a blocked handler still returns if
        // the test stops early.
        CompletableFuture<Void> gate = new CompletableFuture<Void>().completeOnTimeout(null, 10, TimeUnit.SECONDS);
        HttpServer media = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        media.createContext("/", exchange -> {
            // Each request blocks until the gate opens, holding the download in STATE_DOWNLOADING
            // at 0% while pause is tried.
            gate.join();
            exchange.sendResponseHeaders(200, 1000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.close();
        });
        media.start();
        try {
            ArticleListFragment f = openModule(start(), "Podcast");
            FeedItem ep2 = f.adapter.getItem(3);
            // Points the episode's enclosure at the gated server, whose port was picked free by
            // binding to port 0.
            ep2.setEnclosureLink("http://127.0.0.1:" + media.getAddress().getPort() + "/ep2.mp3");
            click(menu(f, 3), "Download");
            waitState(ep2.getMediaUrl(), STATE_DOWNLOADING);
            assertEquals("Downloading 0%", text(row(f, 3, R.id.feeditem_download)));
            ViewGroup menu = menu(f, 3);
            assertEquals(List.of("Pause download", "Delete download"), offers(menu));

            click(menu, "Pause download");
            waitState(ep2.getMediaUrl(), STATE_STOPPED);
            assertEquals("Download paused", text(row(f, 3, R.id.feeditem_download)));
            menu = menu(f, 3);
            assertEquals(List.of("Resume download", "Delete download"), offers(menu));

            // The gate opens before resuming so the resumed request gets its 1000 bytes and
            // completes.
            gate.complete(null);
            click(menu, "Resume download");
            waitState(ep2.getMediaUrl(), STATE_COMPLETED);
            assertEquals("Downloaded", text(row(f, 3, R.id.feeditem_download)));
        } finally {
            media.stop(0);
        }
    }

    @Test
    public void downloadListShowsTrackedItemsThatAreNotDeleted() {
        List<FeedItem> episodes = app().repository.getModuleItems(2L, 50, 0);
        for (FeedItem ep : episodes.subList(0, 2))
            tracker.download(null, ep.getFeedItemId().toString(), ep.getTitle(), ep.getMediaUrl(), "mp4", null);
        waitFor(() -> tracker.getDownloads().size() == 2);
        // The second item is deleted after both are tracked, so the downloads list must drop it
        // though the tracker still holds it.
        app().repository.deleteItem(episodes.get(1), true);
        MainActivity a = start();
        a.findViewById(R.id.bottom_downloads).performClick();
        ArticleListFragment f = loaded(a);
        assertEquals(List.of(episodes.get(0).getFeedItemId()), items(f).stream().map(FeedItem::getFeedItemId).toList());
    }

    /**
     * Native graphics mode makes the bottom bar labels' line counts come from real text
     * measurement.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void selectingAnEpisodePlaysItAndTheRowsFollow() {
        MainActivity a = start();
        ArticleListFragment f = openModule(a, "Podcast");
        FeedItem ep3 = f.adapter.getItem(1);
        f.openArticleAt(1);
        assertEquals(ep3.getFeedItemId(), app().playingFeedItemId);
        assertEquals(PlayerManager.STATE_PLAYING, app().playState);
        View player = ((ViewGroup) a.findViewById(R.id.bottom_sheet_frame)).getChildAt(0);
        assertEquals(ep3.getTitle(), text(player.findViewById(R.id.player_title)));
        // The sheet covers the bottom bar with a background of its own; the bar's labels fit at 320 dp.
        assertNotNull(a.findViewById(R.id.bottom_sheet_frame).getBackground());
        for (int id : new int[]{R.id.bottom_home, R.id.bottom_all, R.id.bottom_downloads})
            assertEquals(1, ((TextView) a.findViewById(id)).getLineCount());
        assertEquals(View.VISIBLE, row(f, 1, R.id.feeditem_playing).getVisibility());
        assertEquals(View.GONE, row(f, 3, R.id.feeditem_playing).getVisibility());

        // Toggling the player pauses it; row is called only to let the periodic update run before
        // the item's state is read.
        player.findViewById(R.id.player_toggle).performClick();
        row(f, 1, R.id.feeditem_playing);
        assertEquals(PlayerManager.STATE_PAUSED, ep3.playState);

        // The placeholder row is no article: the playing one stays.
        f.openArticleAt(2);
        assertEquals(ep3.getFeedItemId(), app().playingFeedItemId);
        // Opening position 3 switches playback, so the playing marker moves from row 1 to row 3.
        f.openArticleAt(3);
        assertEquals(View.GONE, row(f, 1, R.id.feeditem_playing).getVisibility());
        assertEquals(View.VISIBLE, row(f, 3, R.id.feeditem_playing).getVisibility());
        // Read again after the switch so the visibility checks use the current player view.
        player = ((ViewGroup) a.findViewById(R.id.bottom_sheet_frame)).getChildAt(0);
        app().playerManager.hidePlayer();
        assertEquals(View.GONE, player.getVisibility());
        app().playerManager.showPlayer();
        assertEquals(View.VISIBLE, player.getVisibility());
    }
}
