/*
 * Scales dp by display density, rounding to the nearest pixel: 16 dp at density 2.75 gives 44 px.
 */
package app.util;

import android.content.Context;

/**
 * Converts density-independent pixels to screen pixels.
 */
public final class DimensionUtils {
    private DimensionUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
