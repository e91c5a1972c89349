/*
 * Changes the live map when AudioCacheService holds one for the file, so readers of that map see
 * the new record at once. Otherwise it builds a private map from the file, or an empty map when
 * the file does not exist yet, and writes that back over the file.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.content.Intent;

import com.lorvedex.tembangkenanganterbaru.CacheItem.CacheState;

import java.io.IOException;

/**
 * Foreground worker for SET_DOWNLOADED: records KEY as saved and DOWNLOADED at PATH in the cache
 * file AUDIO_CACHE_FILENAME (in its registered map, else in the file's records) and writes the
 * file, then broadcasts SAVED; else ERROR, or CANCELLED when the service was stopped first. Each
 * broadcast echoes the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
            if (cache == null) {
                cache = new AudioCacheMap(null);
                // getFileStreamPath looks in the same app files directory that openFileInput
                // reads, so a first update starts from an empty map instead of failing the load.
                if (getFileStreamPath(filename).exists()) {
                    cache.load(this, filename);
                }
            }
            cache.setPath(key, intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.PATH"));
            cache.setSaved(key, true);
            // setState calls the map's statusCallback, if any, on this worker thread.
            cache.setState(key, CacheState.DOWNLOADED);
            // stopped is checked only after the change, so a registered map keeps the new record
            // even when CANCELLED is broadcast and nothing is written.
            if (stopped) {
                result = "CANCELLED";
            } else {
                cache.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
        }
        broadcast(result, intent);
    }
}
