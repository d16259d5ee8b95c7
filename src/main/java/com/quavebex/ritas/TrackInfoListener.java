package com.quavebex.ritas;

/**
 * Receives a track's tags, or null when there are none (Audio547313$17).
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
