/*
 * Three static switches for the download cache. Only isAvailable depends on the device; the other
 * two always return true.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.os.Environment;

/**
 * Switches of the download cache, which lives on external storage (AudioCacheMap.getDirectory).
 */
public final class CacheSettings {
    /**
     * External storage is mounted, so the cache directory can be used.
     */
    public static boolean isAvailable() {
        // Any other storage state, including a read-only mount, counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Downloaded files are kept and played from the cache.
     */
    public static boolean isKeepCached() {
        return true;
    }

    /**
     * Items left QUEUED are downloaded again when a screen syncs its list with the cache.
     */
    public static boolean autoDownloadQueued() {
        return true;
    }
}
