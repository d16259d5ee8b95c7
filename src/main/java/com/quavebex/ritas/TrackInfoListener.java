/*
 * A single-method callback that receives a TrackInfo holding artist, album and year.
 */
package com.quavebex.ritas;

/**
 * Receives a track's tags, or null when there are none (Audio547313_TrackInfoListener).
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
