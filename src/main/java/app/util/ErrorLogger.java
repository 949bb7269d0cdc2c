package app.util;

import android.util.Log;

/**
 * The app's one error log: every screen reports caught exceptions and debug notes here.
 */
public final class ErrorLogger {
    public static final String TAG = "ContVideo";

    private ErrorLogger() {
    }

    public static void log(Exception ex) {
        Log.e(TAG, String.valueOf(ex), ex);
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
