/*
 * Single-value enum: STREAM is the only playback type it defines.
 */
package com.quavebex.ritas;

/**
 * How the audio is played.
 */
public enum PlayerType {
    STREAM
}
