/*
 * Only a map that AudioCacheService already holds for the file can be saved; with none, ERROR is
 * broadcast and the file is left untouched.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.content.Intent;

import java.io.IOException;

/**
 * Foreground worker: writes the map registered under FILENAME (AudioCacheService.getCacheMap) to
 * that file, then broadcasts SAVED; else ERROR, or CANCELLED when the service was stopped first.
 * Each broadcast echoes the request's extras (FILENAME).
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // The stopped check comes before the write, so a service that is being destroyed never
        // starts one.
        if (stopped) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
            }
        }
        broadcast(result, intent);
    }
}
