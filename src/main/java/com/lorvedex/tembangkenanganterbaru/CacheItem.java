/*
 * Holds the cache record of one URI: whether its file is complete, the file's path, a CacheState
 * and a play position.
 */
package com.lorvedex.tembangkenanganterbaru;

/**
 * Record of one cached URI, kept by AudioCacheMap under the URI.
 */
public class CacheItem {
    /**
     * Where an item stands; name() travels in the STATUS extra and in the cache file.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * The file at filename holds the whole track.
     */
    public boolean saved;
    /**
     * Path of the downloaded file, "" for none.
     */
    public String filename = "";
    /**
     * NONE is the state of an item that was never queued.
     */
    public CacheState state = CacheState.NONE;
    /**
     * Play position in ms.
     */
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
