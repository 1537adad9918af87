package com.cymezo.photocollector.widget;

import android.content.Context;
import android.util.TypedValue;

public final class DimensionUtils {
    private DimensionUtils() {
    }

    /**
     * Converts value in the given TypedValue unit (e.g. COMPLEX_UNIT_DIP, COMPLEX_UNIT_SP) to pixels
     * for the context's display.
     */
    public static float toPixels(Context context, float value, int unit) {
        // With COMPLEX_UNIT_DIP this multiplies by the display density: 16 dp at density 2.0 is 32
        // px.
        return TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics());
    }
}
