/*
 * Empty method bodies: no ad ever loads or refreshes.
 */
package com.quavebex.ritas;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ads, so the ad slot stays empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Context context, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
