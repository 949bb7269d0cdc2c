package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the sync manager's "items stored" broadcast to the visible screen.
 */
public class DownloadReceiver extends BroadcastReceiver {
    public final RefreshableScreen screen;

    public DownloadReceiver(RefreshableScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        screen.onRefreshRequested(intent);
    }
}
