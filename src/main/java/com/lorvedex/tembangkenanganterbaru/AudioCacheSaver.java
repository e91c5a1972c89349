package com.lorvedex.tembangkenanganterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground worker: writes the map registered under FILENAME (AudioCacheService.getCacheMap) to
 * that file, then broadcasts SAVED; else ERROR, or CANCELLED when the service was stopped first.
 * Each broadcast echoes FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started by startForegroundService: the foreground comes at once. The "audio_cache"
        // channel is AudioCacheService's.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (stopped) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
            }
        }
        Intent broadcast = new Intent("com.lorvedex.tembangkenanganterbaru.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
