package com.appyet.exoplayer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.google.android.exoplayer2.offline.Download;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Test
    public void downloadPausesResumesAndRemoves() throws Exception {
        byte[] body = new byte[50 * 1024];
        new Random(1).nextBytes(body);
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/episode.mp4", exchange -> {
            try {
                gate.await(10, TimeUnit.SECONDS); // holds the first request until the test paused it
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
            DownloadTracker tracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
            // The DownloadManager waits for a VALIDATED network, which Robolectric lacks by default.
            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
            shadowOf(Looper.getMainLooper()).idle();
            Uri uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/episode.mp4");
            FeedItem item = new FeedItem();
            item.setEnclosureLink(uri.toString());

            tracker.download(null, "42", "Episode", uri, "mp4", null);
            waitFor(() -> tracker.getDownload(uri) != null);
            app.playerManager.pauseDownload(item);
            waitFor(() -> tracker.getDownload(uri).state == Download.STATE_STOPPED);

            gate.countDown();
            app.playerManager.resumeDownload(item);
            waitFor(() -> tracker.getDownload(uri).state == Download.STATE_COMPLETED);
            Download download = tracker.getDownload(uri);
            assertEquals("42", download.request.id);
            assertEquals("Episode", new String(download.request.data, UTF_8));
            assertEquals(body.length, download.getBytesDownloaded());
            assertEquals(download, tracker.getDownloads().get(uri));
            assertEquals(Download.STATE_COMPLETED, new DownloadTracker(ExoDownLoadManger.getSingle().getDownloadManager()).getDownload(uri).state);

            app.playerManager.removeDownload(item);
            waitFor(() -> tracker.getDownload(uri) == null);
        } finally {
            server.stop(0);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean())
                return;
            Thread.sleep(100);
        }
        fail("timed out");
    }
}
