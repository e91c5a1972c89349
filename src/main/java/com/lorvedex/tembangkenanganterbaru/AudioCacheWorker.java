/*
 * Subclasses handle one request at a time on the IntentService worker thread and call broadcast
 * with their result. onStartCommand puts foreground workers into the foreground before the request
 * is queued, and onDestroy raises stopped, which subclasses test before their last step.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the cache's worker services: each reports to AudioCacheService with the local broadcast
 * "<its class name>.broadcast.<result>", which echoes the request's extras, and reads as stopped
 * once the service is destroyed.
 */
public abstract class AudioCacheWorker extends IntentService {
    /**
     * volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
     * worker thread.
     */
    volatile boolean stopped;
    private final boolean foreground;

    /** foreground: the worker is started by startForegroundService. */
    AudioCacheWorker(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started by startForegroundService: the foreground comes at once. The "audio_cache"
        // channel is AudioCacheService's.
        if (foreground) {
            startForeground(1, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    void broadcast(String result, Intent request) {
        // Example: AudioCacheSaver reporting SAVED sends
        // com.lorvedex.tembangkenanganterbaru.AudioCacheSaver.broadcast.SAVED.
        Intent broadcast = new Intent(getClass().getName() + ".broadcast." + result);
        // Receivers' IntentFilters must also list CATEGORY_DEFAULT, since a filter matches only
        // when it holds every category of the intent.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Set before super.onDestroy quits the worker's looper; a request that is already running
        // goes on and sees stopped at its next check.
        stopped = true;
        super.onDestroy();
    }
}
