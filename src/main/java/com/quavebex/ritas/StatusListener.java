/*
 * A callback that receives a key together with the CacheItem.CacheStatus it now has.
 */
package com.quavebex.ritas;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
