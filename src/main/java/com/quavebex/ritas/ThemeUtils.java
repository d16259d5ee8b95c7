/*
 * Resolves colors from theme attributes and from a style id. getSwatch reads three colors from the
 * style into an array, and the small getters pick entries from that array by fixed index: 0
 * primary, 1 secondary, 2 toolbar.
 */
package com.quavebex.ritas;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads the theme's toolbar swatch: a style holding a primary, a secondary and a toolbar color.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource that the theme attribute points at, or 0 when it is not set.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // With resolveRefs true, references are followed, and resourceId is the final resource
            // behind the attribute.
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The swatch's primary, secondary and toolbar colors; 0 where the style has none.
     */
    public static int[] getSwatch(Context context, int styleId) {
        // The order fixes the indexes the getters below read.
        return new int[]{color(context, styleId, R.attr.colorPrimary), color(context, styleId, R.attr.colorSecondary),
                color(context, styleId, R.attr.colorToolbar)};
    }

    public static int getPrimaryColor(int[] swatch) {
        return swatch[0];
    }

    /**
     * Falls back to the primary color when the swatch has no secondary one.
     */
    public static int getSecondaryColor(int[] swatch, int primaryColor) {
        // A color of 0 counts as missing here, so a fully transparent black secondary color is
        // also replaced by the primary.
        return swatch[1] != 0 ? swatch[1] : primaryColor;
    }

    public static int getToolbarColor(int[] swatch) {
        return swatch[2];
    }

    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true means data holds the color value itself rather than a resource id.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    private static int color(Context context, int styleId, int attr) {
        // The one-element attribute array makes index 0 the requested attribute. The TypedArray is
        // recycled before returning and must not be used afterwards.
        TypedArray array = context.obtainStyledAttributes(styleId, new int[]{attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }
}
