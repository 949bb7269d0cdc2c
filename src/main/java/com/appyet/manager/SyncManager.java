/*
 * Runs feed syncs on a single-thread executor, so they execute one at a time in submission order
 * while activeSyncs counts each from submission until it ends. A sync fetches every feed of one or
 * all modules, trying RSS, then Atom, then RDF, prepares the items, updates the feed and inserts
 * new items through the repository. The broadcast is sent only when at least one item was
 * inserted. cacheItems separately either keeps a preview list in memory or stores items grouped by
 * their feed.
 */
package com.appyet.manager;

import android.content.Intent;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.feed.parser.rss.AtomParser;
import app.feed.parser.rss.FetchResult;
import app.feed.parser.rss.RdfParser;
import app.feed.parser.rss.RssParser;
import app.util.ErrorLogger;

/**
 * Fetches the modules' feeds on one background thread, stores their new items and broadcasts
 * appContext.downloadAction when a sync stored any.
 */
public class SyncManager {
    /**
     * Captures the src value of an img tag, in single or double quotes, case-insensitively: <IMG
     * alt="x" src='a.png'> gives a.png.
     */
    private static final Pattern IMG = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)", Pattern.CASE_INSENSITIVE);

    /** The items of the last preview, kept in memory only. */
    public List<FeedItem> cachedItems = new ArrayList<>();
    private final ApplicationContext appContext;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Includes tasks still waiting in the executor queue, not only the running one.
     */
    private final AtomicInteger activeSyncs = new AtomicInteger();

    public SyncManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public void syncModule(Long moduleId, boolean force) {
        submit(() -> syncFeeds(appContext.repository.getFeeds(moduleId), force));
    }

    public void syncAll(boolean force) {
        submit(() -> {
            // No modules, or a null list, stores nothing, so no broadcast is sent.
            int stored = 0;
            List<Module> modules = appContext.repository.getModules();
            if (modules != null) {
                for (Module module : modules)
                    stored += syncFeeds(appContext.repository.getFeeds(module.getModuleId()), force);
            }
            return stored;
        });
    }

    /** Syncs queued or running. */
    public int getActiveSyncCount() {
        return activeSyncs.get();
    }

    public void prepareItem(Feed feed, FeedItem item) {
        item.setFeed(feed);
        item.setFeedId(feed.getFeedId());
        // Only an item with no thumbnail takes the first image from its description.
        if (item.getThumbnailLink() == null && item.getDescription() != null) {
            Matcher img = IMG.matcher(item.getDescription());
            if (img.find())
                item.setThumbnailLink(img.group(1));
        }
        if (item.getTitle() != null)
            item.setTitle(item.getTitle().trim());
    }

    /** persist=false keeps the items (a preview) in cachedItems; true stores them under their feeds. */
    public void cacheItems(List<FeedItem> items, boolean persist) {
        if (!persist) {
            // A copy, so later changes to the caller's list do not change the preview.
            cachedItems = new ArrayList<>(items);
            return;
        }
        // LinkedHashMap keeps feeds in order of first appearance; grouping follows Feed's equals
        // and hashCode.
        Map<Feed, List<FeedItem>> byFeed = new LinkedHashMap<>();
        for (FeedItem item : items) {
            if (!byFeed.containsKey(item.getFeed()))
                byFeed.put(item.getFeed(), new ArrayList<>());
            byFeed.get(item.getFeed()).add(item);
        }
        for (Map.Entry<Feed, List<FeedItem>> entry : byFeed.entrySet())
            appContext.repository.insertNewItems(entry.getKey(), entry.getValue());
    }

    private void submit(Callable<Integer> sync) {
        // Counted before queuing, so getActiveSyncCount is non-zero as soon as a sync is
        // submitted.
        activeSyncs.incrementAndGet();
        executor.execute(() -> {
            try {
                if (sync.call() > 0)
                    appContext.sendBroadcast(new Intent(appContext.downloadAction).setPackage(appContext.getPackageName()));
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            } finally {
                // Runs after success or a logged failure, so the count always drops back once the
                // task ends.
                activeSyncs.decrementAndGet();
            }
        });
    }

    /** Fetches each feed with the first parser that knows its format; returns how many items were new. */
    private int syncFeeds(List<Feed> feeds, boolean force) {
        int stored = 0;
        for (Feed feed : feeds) {
            if (force) {
                // A forced sync passes a copy holding only id, module id, guid and link, so the
                // fetch sees none of the feed's other stored fields.
                Feed copy = new Feed();
                copy.setFeedId(feed.getFeedId());
                copy.setModuleId(feed.getModuleId());
                copy.setGuid(feed.getGuid());
                copy.setLink(feed.getLink());
                feed = copy;
            }
            FetchResult result = new RssParser(appContext).fetch(feed);
            // Only a Failed status moves on to the next parser; any other non-success status skips
            // the feed without trying the others.
            if (result.getStatus() == FetchResult.Status.Failed)
                result = new AtomParser(appContext).fetch(feed);
            if (result.getStatus() == FetchResult.Status.Failed)
                result = new RdfParser(appContext).fetch(feed);
            if (result.getStatus() != FetchResult.Status.Success)
                continue;
            Feed fetched = result.getFeed();
            for (FeedItem item : fetched.getFeedItems())
                prepareItem(fetched, item);
            // The feed is updated before its items are inserted; the items were prepared against
            // the fetched feed.
            appContext.repository.updateFeed(fetched);
            // insertNewItems returns how many items it added; the per-feed counts are summed for
            // the broadcast decision.
            stored += appContext.repository.insertNewItems(fetched, fetched.getFeedItems());
        }
        return stored;
    }
}
