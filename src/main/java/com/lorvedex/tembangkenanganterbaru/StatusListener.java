/*
 * Callback with the cached item's key and the CacheState it was just given.
 */
package com.lorvedex.tembangkenanganterbaru;

/**
 * Told by AudioCacheMap of each state set on an item.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
