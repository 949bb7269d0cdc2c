/*
 * Tests the RSS, Atom and RDF fetchers against an in-process JDK HttpServer that serves files from
 * stubs/feeds. The handler returns 404 for a missing file, 304 when If-None-Match equals the
 * file's ETag, and 200 with the body otherwise. The ETag comes from the file name and length.
 * fetch builds a Feed with id 7, the served link and an optional ETag; parse also requires a
 * Success status and the same id in the result, and hands back the parsed Feed. Tests cover parsed
 * fields, the rejection of each other format and of missing files, and NoChange when the ETag
 * matches.
 */
package app.feed.parser.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {
    private HttpServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS pick a free port, and backlog 0 means the system default; url() reads
        // back the actual port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path loses its leading slash and is resolved under stubs/feeds, so
            // "/news.rss" maps to stubs/feeds/news.rss.
            File file = new File("stubs/feeds", exchange.getRequestURI().getPath().substring(1));
            // Name plus length in quotes: a 1234-byte news.rss gets "news.rss1234". It stays the
            // same between requests, which lets a repeated fetch match it.
            String etag = "\"" + file.getName() + file.length() + "\"";
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            // A missing file is checked first, so it gets 404 whatever ETag was sent. Only an
            // existing file can get 304 or 200.
            int code = !file.isFile() ? 404 : etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 200;
            exchange.getResponseHeaders().set("ETag", etag);
            // A length of -1 sends no body, so only a 200 response writes one.
            exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
            if (code == 200)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    private FetchResult fetch(FeedFetcher parser, String name, String etag) {
        Feed feed = new Feed();
        // The id is a marker: parse checks that the fetcher carries it into the result Feed.
        feed.setFeedId(7L);
        feed.setLink(url(name));
        feed.setETag(etag);
        return parser.fetch(feed);
    }

    private Feed parse(FeedFetcher parser, String name) {
        FetchResult result = fetch(parser, name, null);
        assertEquals(FetchResult.Status.Success, result.getStatus());
        assertEquals(Long.valueOf(7), result.getFeed().getFeedId());
        return result.getFeed();
    }

    private static Date utc(String time) {
        // Appends seconds and a Z, so a value ending "T16:05" becomes "...T16:05:00Z" and is read
        // as a UTC instant.
        return Date.from(Instant.parse(time + ":00Z"));
    }

    @Test
    public void rssParsesItemsEnclosuresAndThumbnails() {
        Feed news = parse(new RssParser(context), "news.rss");
        assertEquals(Feed.FeedTypeEnum.RSS, news.getFeedType());
        assertEquals("Daily News", news.getTitle());
        assertEquals(url("images/news.png"), news.getImageLink());
        List<FeedItem> items = news.getFeedItems();
        assertEquals(5, items.size());
        assertEquals("Rail line to reopen in spring", items.get(1).getTitle());
        assertEquals(utc("2026-12-15T16:05"), items.get(1).getPubDate());
        assertEquals("Transport Desk", items.get(1).getAuthor());
        // Items 0 and 3 both get thumbnails; item 3 has no enclosure, so its thumbnail does not
        // come from one.
        assertEquals(url("images/park.jpg"), items.get(0).getThumbnailLink());
        assertEquals(url("images/market.jpg"), items.get(3).getThumbnailLink());
        assertNull(items.get(3).getEnclosureLink());

        // A separate podcast file covers the enclosure URL, MIME type and duration.
        FeedItem episode = parse(new RssParser(context), "podcast.rss").getFeedItems().get(0);
        assertEquals(url("media/episode3.mp3"), episode.getEnclosureLink());
        assertEquals("audio/mpeg", episode.getEnclosureType());
        assertEquals(Integer.valueOf(3725), episode.getEnclosureDuration());
    }

    @Test
    public void atomParsesEntries() {
        Feed tech = parse(new AtomParser(context), "tech.atom");
        assertEquals(Feed.FeedTypeEnum.ATOM, tech.getFeedType());
        List<FeedItem> items = tech.getFeedItems();
        assertEquals(4, items.size());
        assertEquals("Ada Park", items.get(0).getAuthor());
        assertEquals(utc("2026-12-16T10:00"), items.get(0).getPubDate());
        assertEquals(utc("2026-12-14T13:30"), items.get(1).getPubDate());
        // The Atom content is kept as its HTML markup string, not as stripped text.
        assertEquals("<p>Three filters that help.</p>", items.get(1).getDescription());
        assertEquals("http://localhost:8090/tech/logs", items.get(1).getLink());
        assertEquals(url("media/talk.mp3"), items.get(3).getEnclosureLink());
    }

    @Test
    public void rdfParsesItemsWithDcDate() {
        Feed science = parse(new RdfParser(context), "science.rdf");
        assertEquals(Feed.FeedTypeEnum.RDF, science.getFeedType());
        assertEquals("Science Digest", science.getTitle());
        List<FeedItem> items = science.getFeedItems();
        assertEquals(3, items.size());
        assertEquals("Coral recovers faster than expected", items.get(1).getTitle());
        assertEquals(utc("2026-12-13T11:20"), items.get(1).getPubDate());
        // The RDF item's guid is checked against a stub value, separate from the title and date
        // checks.
        assertEquals("http://localhost:8090/science/comet", items.get(0).getGuid());
    }

    @Test
    public void failsOnOtherFormatsAndMissingFeeds() {
        FeedFetcher[] parsers = {new RssParser(context), new AtomParser(context), new RdfParser(context)};
        String[] files = {"news.rss", "tech.atom", "science.rdf"};
        // parsers and files line up by index, so p == f is each fetcher's own format. Every other
        // pairing, such as RssParser on tech.atom, must fail, and so must the 404 for missing.rss.
        for (int p = 0; p < 3; p++) {
            for (int f = 0; f < 3; f++) {
                if (p != f)
                    assertEquals(FetchResult.Status.Failed, fetch(parsers[p], files[f], null).getStatus());
            }
            assertEquals(FetchResult.Status.Failed, fetch(parsers[p], "missing.rss", null).getStatus());
        }
    }

    @Test
    public void answersNoChangeWhenNotModified() {
        // The ETag stored by a successful fetch is sent back; the server answers 304, which the
        // fetcher reports as NoChange.
        String etag = parse(new AtomParser(context), "tech.atom").getETag();
        assertEquals(FetchResult.Status.NoChange, fetch(new AtomParser(context), "tech.atom", etag).getStatus());
    }
}
