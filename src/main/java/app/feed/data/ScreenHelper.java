package app.feed.data;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The screen metrics, read again on every configuration change.
 */
public final class ScreenHelper {
    public static final DisplayMetrics metrics = new DisplayMetrics();

    private ScreenHelper() {
    }

    public static void refresh(Activity activity) {
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }
}
