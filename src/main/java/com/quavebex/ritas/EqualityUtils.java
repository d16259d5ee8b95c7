/*
 * Holds a null-safe equality helper; when the first argument is non-null, its own equals decides.
 */
package com.quavebex.ritas;

public final class EqualityUtils {

    private EqualityUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
