/*
 * Three public tag strings; any of them is null until it is set.
 */
package com.quavebex.ritas;

/**
 * A track's artist, album and year tags.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
