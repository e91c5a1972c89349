/*
 * Handles one load request at a time on the IntentService worker thread. A read that fails or is
 * cut short leaves no map registered, because only a complete read into a fresh map is handed to
 * AudioCacheService.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService.putCacheMap, then broadcasts LOADED; else FILE_NOT_FOUND, ERROR, or CANCELLED
 * when the service was stopped meanwhile. Each broadcast echoes the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap(null);
        String result;
        try {
            cache.load(this, filename);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // context.openFileInput throws FileNotFoundException when the file does not exist yet,
            // so that case gets its own result, apart from other read errors.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // stopped is checked after the read, so once the service is being destroyed CANCELLED
        // replaces every other result, even FILE_NOT_FOUND.
        if (stopped) {
            result = "CANCELLED";
        } else if (result.equals("LOADED")) {
            AudioCacheService.putCacheMap(filename, cache);
        }
        broadcast(result, intent);
    }
}
