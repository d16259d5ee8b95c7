/*
 * Holds one process-wide flag; volatile makes a change made on any thread visible to readers on
 * other threads.
 */
package com.quavebex.ritas;

/**
 * Whether tracks may be downloaded into the audio cache. On unless turned off.
 */
public final class CacheSettings {

    private static volatile boolean enabled = true;

    private CacheSettings() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
