package app.util;

import android.graphics.Color;

/**
 * Colour helpers for text and icons drawn on a themed background.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * The readable foreground colour on the given background ("#RRGGBB"): white on a dark one,
     * black on a light one.
     */
    public static int getForegroundColor(String backgroundColor) {
        int c = Color.parseColor(backgroundColor);
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }
}
