package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;

/**
 * SKELETON (to be written): the media player and the enclosures' downloads.
 */
public class PlayerManager {
    public PlayerManager(ApplicationContext appContext) { }
    public void removeDownload(FeedItem item) { throw new UnsupportedOperationException(); }
    public void resumeDownload(FeedItem item) { throw new UnsupportedOperationException(); }
    public void pauseDownload(FeedItem item) { throw new UnsupportedOperationException(); }
    public void hidePlayer() { throw new UnsupportedOperationException(); }
    public void showPlayer() { throw new UnsupportedOperationException(); }
}
