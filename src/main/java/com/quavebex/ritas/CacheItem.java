/*
 * Holds the mutable state of one cache entry; empty() always returns the same shared instance, and
 * copy() gives an independent item carrying the same five field values.
 */
package com.quavebex.ritas;

/**
 * One entry of an AudioCacheMap: where a url's file is cached and how far it got.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Shared by every caller of empty(), so writing its public fields would change them for all of
     * those callers.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public String localFilename = "";
    public String path = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.localFilename = localFilename;
        item.path = path;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
