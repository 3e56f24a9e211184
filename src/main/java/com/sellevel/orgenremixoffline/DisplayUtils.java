package com.sellevel.orgenremixoffline;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayUtils {

    /**
     * Whether grids may adapt their column count in this context (the use_adaptive_columns
     * resource, which a configuration can turn off).
     */
    static boolean useAdaptiveColumns(Context context) {
        // The value can differ between configurations, so it is read anew from the context each
        // call.
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /**
     * The width in pixels that a grid's default span count is designed for: the narrower side of
     * the display.
     */
    static int getReferenceGridWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The narrower side stays the same on rotation: 1080 x 1920 gives 1080 in portrait and in
        // landscape.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
