/*
 * An immutable snapshot of the seven status fields. empty() returns a single shared all-zero
 * instance with an empty title, so callers never receive null from the task.
 */
package com.quavebex.ritas;

/**
 * A SHOUTcast server's status (its /7.html page). empty() stands for a page that could not be had.
 */
public class ShoutcastMetadata {

    /**
     * All counts are zero, so streamStatus reads as offline, and the title is empty.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    // 0 = offline (no source connected), 1 = online.
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
