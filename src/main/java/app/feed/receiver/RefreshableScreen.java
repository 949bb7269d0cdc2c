package app.feed.receiver;

import android.content.Intent;

/**
 * A screen that reloads when new items were stored.
 */
public interface RefreshableScreen {
    void onRefreshRequested(Intent intent);
}
