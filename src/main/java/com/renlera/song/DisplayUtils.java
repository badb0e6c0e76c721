/*
 * Static reads of two resource values, a flag and a width, so each can differ by resource
 * qualifier.
 */
package com.renlera.song;

import android.content.Context;

/**
 * Reference screen values for ColumnGridLayoutManager, read from resources.
 */
final class DisplayUtils {

    /**
     * Private so the class is never instantiated.
     */
    private DisplayUtils() {
    }

    static boolean useAdaptiveColumns(final Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    static int getReferenceWidth(final Context context) {
        return context.getResources().getInteger(R.integer.reference_width);
    }
}
