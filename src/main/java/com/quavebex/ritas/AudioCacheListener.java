package com.quavebex.ritas;

/**
 * Marks a component that serves the audio cache (AudioCacheService).
 */
public interface AudioCacheListener {
}
