/*
 * Mirrors the DownloadManager's downloads in a map keyed by media Uri and turns Uri-based requests
 * into manager calls by download id. The constructor registers as listener and then loads the
 * stored download index, and the two listener callbacks keep the map in step afterwards. Removing,
 * pausing and resuming look the Uri up in the map first and do nothing when it has no entry.
 */
package com.appyet.exoplayer;

import android.net.Uri;

import androidx.fragment.app.FragmentManager;

import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.util.ErrorLogger;

/**
 * The current downloads by media Uri, kept in step with the DownloadManager; starts, pauses, resumes and removes them.
 */
public class DownloadTracker implements DownloadManager.Listener {
    /** The stop reason of a download the user paused. */
    private static final int STOP_REASON_PAUSED = 1;

    private final DownloadManager downloadManager;
    /**
     * Keyed by request Uri, so two downloads with the same Uri but different ids leave only the
     * one reported last in the map.
     */
    private final Map<Uri, Download> downloads = new HashMap<>();

    public DownloadTracker(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        // Registering before reading the index means changes the manager reports from here on also
        // reach the map.
        downloadManager.addListener(this);
        // The cursor is closed by try-with-resources; on an IOException the error is logged and
        // the map keeps whatever rows were read before it.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException ex) {
            ErrorLogger.log(ex);
        }
    }

    /** The download of uri, or null when there is none. */
    public Download getDownload(Uri uri) {
        return downloads.get(uri);
    }

    public Map<Uri, Download> getDownloads() {
        return downloads;
    }

    /** Starts a progressive download of uri under id, with the title as its data. */
    public void download(FragmentManager fragmentManager, String id, String title, Uri uri, String extension, RenderersFactory renderersFactory) {
        // The title travels as UTF-8 bytes in the request data. The Uri gets a map entry only once
        // the manager reports the new download through onDownloadChanged.
        downloadManager.addDownload(new DownloadRequest.Builder(id, uri).setData(title.getBytes(StandardCharsets.UTF_8)).build());
    }

    public void removeDownload(Uri uri) {
        // The map supplies the request id the manager needs; an unknown Uri is ignored.
        Download download = downloads.get(uri);
        if (download != null)
            downloadManager.removeDownload(download.request.id);
    }

    public void pauseDownload(Uri uri) {
        // A non-zero stop reason makes the manager hold the download stopped; resuming sets
        // STOP_REASON_NONE so it may run again.
        setStopReason(uri, STOP_REASON_PAUSED);
    }

    public void resumeDownload(Uri uri) {
        setStopReason(uri, Download.STOP_REASON_NONE);
    }

    private void setStopReason(Uri uri, int stopReason) {
        Download download = downloads.get(uri);
        if (download != null)
            downloadManager.setStopReason(download.request.id, stopReason);
    }

    @Override
    public void onDownloadChanged(DownloadManager manager, Download download, Exception finalException) {
        // Each state change replaces the entry for the request's Uri with the latest Download the
        // manager reported.
        downloads.put(download.request.uri, download);
    }

    @Override
    public void onDownloadRemoved(DownloadManager manager, Download download) {
        // Removal is keyed by Uri, so it drops whatever entry currently holds that Uri.
        downloads.remove(download.request.uri);
    }
}
