/*
 * Looks up a screen's title string by its position in the table, with the app name for any
 * position outside it.
 */
package com.quavebex.ritas;

import android.content.Context;

/**
 * The titles of the activities in activity_000_classes, in the same order.
 */
public final class ActivityTitles {

    private static final int[] TITLES = {R.string.Audio547313_activity_title};

    private ActivityTitles() {
    }

    /**
     * An index outside the list (such as -1) gives the app's name.
     */
    public static String getTitle(Context context, int index) {
        // The table holds one entry, so only index 0 yields a screen title.
        if (index >= 0 && index < TITLES.length) {
            return context.getString(TITLES[index]);
        }
        return context.getString(R.string.app_name);
    }
}
