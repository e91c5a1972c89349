/*
 * Runs an Android service that keeps one named audio cache in memory and drives separate worker
 * services to download items, save the cache, load it, and record downloads made for another cache
 * file. Requests arrive through the public methods, reached via the binder, or through
 * start-command actions. Results come back as local broadcasts from the downloader, loader, saver
 * and updater. Four inner receivers handle those broadcasts, update the current AudioCacheMap and
 * re-announce each outcome as an AudioCache broadcast. A static table maps cache filenames to
 * AudioCacheMap objects and is shared by every instance. Each started download raises a counter
 * and puts the service in the foreground; completions, cancellations and errors lower it, and at
 * zero the cache is saved if it changed and the foreground notification is removed.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.lorvedex.tembangkenanganterbaru.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements IAudioCacheService {
    /**
     * Static table shared by every instance of the service, mapping a cache filename to its
     * AudioCacheMap. putCacheMap creates it lazily as a ConcurrentHashMap, and getCacheMap reads
     * it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys whose downloads this service started or saw begin, so that later downloader and updater
     * events for them lower activeDownloads. It is reset to null whenever it becomes empty, so
     * every reader checks for null first; isPendingDownload wraps that check.
     */
    private Set<String> pendingDownloads;
    private String loadingFilename;
    private String savingFilename;
    /**
     * Filename of the cache held in cacheMap, empty until a switch selects one. Downloader
     * broadcasts compare their AUDIO_CACHE_FILENAME extra against it to tell events for the
     * current file from events for another file.
     */
    private String currentFilename = "";
    /**
     * A load to start once the current save finishes. The saver receiver starts it, and loadCache
     * or a matching LOADED clears it.
     */
    private String queuedFilename = "";
    /**
     * Number of started downloads not yet reported as finished, cancelled or failed. Each
     * decrement is followed by a clamp to 0. Reaching 0 triggers a save-if-changed and
     * stopForeground.
     */
    private int activeDownloads;
    /**
     * lastSaveTime and lastChangeTime are System.currentTimeMillis stamps compared by
     * hasUnsavedChanges. A status change or a completed load moves lastChangeTime; a SAVED reply
     * moves lastSaveTime.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private StatusListener externalListener;

    /**
     * Handles AudioCacheLoader results. A plain load is applied only when it is for the current
     * filename. A load flagged MERGE_AND_DELETE combines the loaded cache with the current one and
     * removes the loaded file. CANCELLED, FILE_NOT_FOUND and ERROR for a plain load count only
     * when they name loadingFilename, so replies for an abandoned load are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvedex.tembangkenanganterbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.FILENAME");
                // A LOADED broadcast without a filename is dropped before any state changes.
                if (filename == null || filename.length() <= 0) {
                    return;
                }

                boolean mergeAndDelete = intent.getBooleanExtra("com.lorvedex.tembangkenanganterbaru.extra.MERGE_AND_DELETE", false);
                boolean mergedSuccessfully = false;
                if (mergeAndDelete) {
                    // Merge the loaded cache into the current one, then delete its file
                    if (!filename.equals(currentFilename)) {
                        // A merge request naming the current file is skipped, since otherwise the
                        // current cache's own file would be deleted. Only a map already present in
                        // the static table under this filename is merged; if none is there,
                        // nothing changes, the file is kept and no LOADED is re-broadcast.
                        AudioCacheMap loadedCache = getCacheMap(filename);
                        if (loadedCache != null) {
                            if (loadedCache != null) {
                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusCallback = statusCallback;
                                // merge is called on the loaded map with the in-memory map as its
                                // argument, so the loaded map is the object that survives. The
                                // identity check keeps a map from being merged into itself.
                                if (loadedCache != cacheMap && cacheMap != null) {
                                    loadedCache.merge(cacheMap);
                                }
                                cacheMap = loadedCache;
                                // The surviving map is registered under currentFilename rather
                                // than the merged file's name, so the merged items now belong to
                                // the current cache. If currentFilename is empty, putCacheMap
                                // ignores the call.
                                putCacheMap(currentFilename, cacheMap);
                            }
                            // The merged file is deleted in the background. The callback ignores
                            // the result, so a failed delete produces no broadcast.
                            File audioCacheFile = getFileStreamPath(filename);
                            final String audioCachePath = audioCacheFile.getAbsolutePath();
                            if (audioCacheFile.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onResult(boolean success) {
                                    }
                                }).execute(audioCachePath);
                            }
                            // The not-found flag keeps mergeAndDeleteCache from requesting the
                            // same file again. Removing the table entry drops the old filename's
                            // map from the table.
                            markNotFound(AudioCacheService.this, filename);
                            if (!(filename == null || filename.length() <= 0 || cacheMaps == null)) {
                                cacheMaps.remove(filename);
                            }
                            mergedSuccessfully = true;
                        }
                    }
                    if (mergedSuccessfully) {
                        // Moving lastChangeTime marks the merged cache as unsaved, so the next
                        // saveCurrentIfChanged or ONLY_IF_CHANGED save writes it.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        return;
                    }
                    return;
                } else if (filename.equals(currentFilename)) {
                    // With merge=true, switchCache rewires the listeners onto the map found in the
                    // static table and merges the in-memory map into it, so items touched while
                    // the load ran are kept. If no map is found there, switchCache registers an
                    // empty one and starts a fresh load.
                    switchCache(filename, true);
                    if (filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    // Clearing loadingFilename lets loadCache start another load for the same name
                    // later.
                    loadingFilename = "";
                    return;
                } else {
                    return;
                }
            } else if ("com.lorvedex.tembangkenanganterbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.lorvedex.tembangkenanganterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.FILENAME");
                // For a merge-and-delete request, a missing file is only recorded as not found,
                // with no error broadcast, so it is not requested again.
                if (intent.getBooleanExtra("com.lorvedex.tembangkenanganterbaru.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.sendError();
                    loadingFilename = "";
                }
            } else if ("com.lorvedex.tembangkenanganterbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped silently; only a failure of the
                // current plain load is reported.
                if (!intent.getBooleanExtra("com.lorvedex.tembangkenanganterbaru.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    AudioCacheService.this.sendError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Any outcome (saved, cancelled or failed) that matches
     * savingFilename clears it and starts the queued load if there is one, so a queued load waits
     * for the preceding save. Only SAVED updates lastSaveTime and broadcasts SAVED.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvedex.tembangkenanganterbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.FILENAME");
                // A reply for a file other than savingFilename is ignored. For example, after
                // startSaving("a") and then startSaving("b"), savingFilename is "b", so a late
                // SAVED for "a" does nothing.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.lorvedex.tembangkenanganterbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.lorvedex.tembangkenanganterbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    AudioCacheService.this.sendError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a cache file other than the
     * current one. On success the AUTOPLAY PendingIntent is fired here. Any outcome for a pending
     * key releases that key and its share of activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvedex.tembangkenanganterbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String itemKey = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.KEY");
                if (itemKey != null && itemKey.length() > 0) {
                    String filePath = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.PATH");
                    // The PendingIntent reaches this point because the downloader receiver copies
                    // all of its extras into the updater intent. A CanceledException means the
                    // target no longer accepts it, and the exception is ignored.
                    if (intent.getBooleanExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a key still in pendingDownloads lowers the counter. A key that
                    // FileDownloaderReceiver already removed while handling DOWNLOADED is only
                    // re-announced as downloaded further below.
                    if (AudioCacheService.this.isPendingDownload(itemKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(itemKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(itemKey, filePath);
                        // The clamp keeps the counter at zero if more endings arrive than
                        // downloads were started. At zero, any unsaved change is saved and
                        // stopForeground(true) removes the download notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveCurrentIfChanged();
                            stopForeground(true);
                            return;
                        }
                        return;
                    }
                    AudioCacheService.this.broadcastDownloaded(itemKey, filePath);
                }
            } else if ("com.lorvedex.tembangkenanganterbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String itemKey = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.KEY");
                if (itemKey != null && itemKey.length() > 0 && AudioCacheService.this.isPendingDownload(itemKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(itemKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.lorvedex.tembangkenanganterbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String itemKey = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.KEY");
                if (itemKey != null && itemKey.length() > 0 && AudioCacheService.this.isPendingDownload(itemKey)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(itemKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each one names the cache file that was current when its
     * download was requested. Events for the current file are applied; events for another file
     * touch the in-memory map only when cacheMap.isDownloaded reports the key. DOWNLOADED for
     * another file is also forwarded to AudioCacheUpdater, and PROGRESS only refreshes the
     * notification.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean pendingDownload = true;
            String action = intent.getAction();
            String extraCurrent = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.AUDIO_CACHE_FILENAME");
            // Example: a download requested while currentFilename was "a" that finishes after a
            // switch to "b" arrives with extraCurrent "a", so isCurrent is false.
            boolean isCurrent = extraCurrent != null && extraCurrent.equals(currentFilename);
            if ("com.lorvedex.tembangkenanganterbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String itemKey = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI");
                // Skipped when the key is missing or empty, or when the event is for another file
                // and the current map does not report the key as downloaded. The DOWNLOADED branch
                // below uses the same test.
                if (!(itemKey == null || itemKey.length() <= 0 || (!isCurrent && !cacheMap.isDownloaded(itemKey)))) {
                    String filePath = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.TO_PATH");
                    cacheMap.setState(itemKey, CacheState.DOWNLOADING);
                    // pendingDownloads is a set, so adding a key that download() already added
                    // leaves it unchanged. A key first seen here now counts as pending.
                    addPendingDownload(itemKey);
                    AudioCacheService.this.broadcastDownloading(itemKey, filePath);
                }
            }
            if ("com.lorvedex.tembangkenanganterbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String itemKey = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI");
                if (!(itemKey == null || itemKey.length() <= 0 || (!isCurrent && !cacheMap.isDownloaded(itemKey)))) {
                    String filePath = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.TO_PATH");
                    // The saved flag and the DOWNLOADED state are set on the in-memory map before
                    // any autoplay intent is fired.
                    cacheMap.setSaved(itemKey, true);
                    cacheMap.setState(itemKey, CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // pendingDownload starts true and turns false only for another file's key that
                    // is not pending. So a download for the current file always lowers
                    // activeDownloads, and so does a pending download for another file.
                    if (!isCurrent && !AudioCacheService.this.isPendingDownload(itemKey)) {
                        pendingDownload = false;
                    }
                    // The key is removed before the counter update, so a later updater SAVED for
                    // the same key only re-broadcasts and does not decrement a second time.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(itemKey);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(itemKey, filePath);
                    if (pendingDownload) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!isCurrent) {
                    // Downloaded for another cache file: let the updater record it there
                    String extraPath = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.TO_PATH");
                    // The forward needs the originating filename, the key and the destination
                    // path; if any of them is null or empty, nothing is sent. This test runs even
                    // when the block above was skipped, so itemKey can still be null here.
                    if (!(extraCurrent == null || extraCurrent.isEmpty() || itemKey == null || itemKey.isEmpty() || extraPath == null || extraPath.isEmpty())) {
                        Intent updateIntent = new Intent("com.lorvedex.tembangkenanganterbaru.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All extras of the downloader broadcast are copied first, including
                            // AUTOPLAY and AUTOPLAY_INTENT. The three puts that follow then
                            // overwrite any copied extras with the same names.
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.AUDIO_CACHE_FILENAME", extraCurrent);
                        updateIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.KEY", itemKey);
                        updateIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PATH", extraPath);
                        // ContextCompat.startForegroundService uses startForegroundService on API
                        // 26 and above, and plain startService below.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            } else if ("com.lorvedex.tembangkenanganterbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String itemKey = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI");
                if (itemKey != null && itemKey.length() > 0) {
                    // Progress is shown for the current file, and for another file only when the
                    // key is reported as downloaded, which matches the test used by the other
                    // branches.
                    if (!isCurrent ? cacheMap.isDownloaded(itemKey) : true) {
                        long progress = intent.getLongExtra("com.lorvedex.tembangkenanganterbaru.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.lorvedex.tembangkenanganterbaru.extra.TOTAL_BYTES", 0);
                        String notice = "";
                        String filePath = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.TO_PATH");
                        if (filePath != null) {
                            // Only the last path segment is shown. For "/storage/music/song.mp3",
                            // lastIndexOf('/') is 14 and the text becomes "song.mp3". A backslash
                            // is tried only when the path has no slash; with neither, the whole
                            // path is shown.
                            int pos = filePath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filePath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filePath = filePath.substring(pos + 1);
                            }
                            notice = filePath;
                        }
                        // The single shared builder posts under the same id that startForeground
                        // used, so each update replaces that notification. Missing byte counts
                        // default to 0, and both counts are cast to int for setProgress.
                        Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(notice).setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.lorvedex.tembangkenanganterbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String itemKey = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI");
                if (itemKey != null && itemKey.length() > 0) {
                    // CANCELLED and ERROR record the item's state on the in-memory map. They
                    // release a download slot only when the event is for the current file or its
                    // key is still pending.
                    if (isCurrent ? true : cacheMap.isDownloaded(itemKey)) {
                        cacheMap.setState(itemKey, CacheState.CANCELLED);
                        if (isCurrent || isPendingDownload(itemKey)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(itemKey);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.lorvedex.tembangkenanganterbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                String itemKey = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI");
                if (itemKey != null && itemKey.length() > 0) {
                    if (isCurrent ? true : cacheMap.isDownloaded(itemKey)) {
                        cacheMap.setState(itemKey, CacheState.ERROR);
                        String msg = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.ERROR_MESSAGE");
                        // A missing or empty ERROR_MESSAGE produces the generic error broadcast
                        // with an empty FILE extra; otherwise the message itself is broadcast.
                        if (msg == null || msg.length() <= 0) {
                            sendError();
                        } else {
                            AudioCacheService.this.broadcastError(msg);
                        }
                        if (isCurrent || isPendingDownload(itemKey)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(itemKey);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives results of deletions carried out by AudioCacheMap and turns them into DELETED or
     * ERROR broadcasts. The error text is the unable_to_delete_file string formatted with the
     * path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map for currentFilename. deleteListener is declared above this field, so it is already
     * assigned when this initializer runs. Where the map is replaced (switchCache, the loader's
     * merge path, onCreate), both listeners are attached again. onDestroy sets it to null, after
     * which the public accessors return defaults.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    /**
     * Stamps lastChangeTime so that hasUnsavedChanges becomes true, broadcasts STATUS_CHANGE, and
     * forwards the change to externalListener when one is set.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheState status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, status);
            if (AudioCacheService.this.externalListener != null) {
                AudioCacheService.this.externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Registers the map for a filename, or removes the entry when cache is null. A null or empty
     * filename is ignored, and the table is created on first use.
     */
    public static void putCacheMap(String audioCacheFilename, AudioCacheMap cache) {
        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(audioCacheFilename, cache);
                } else {
                    cacheMaps.remove(audioCacheFilename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been stored, or when no entry
     * exists for the name.
     */
    public static AudioCacheMap getCacheMap(String audioCacheFilename) {
        if (audioCacheFilename == null || audioCacheFilename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(audioCacheFilename);
    }

    /**
     * Starts a save of the current map only when a change is newer than the last save. It runs
     * when the last active download ends and from onDestroy.
     */
    private void saveCurrentIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Stores a notfound_<filename> flag in the private AudioCacheService preferences, using apply,
     * which writes asynchronously. mergeAndDeleteCache reads the same key to skip files already
     * merged or missing. The method is static, so it needs only a Context.
     */
    private static void markNotFound(Context context, String audioCacheFilename) {
        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
                if (sharedPrefsEditor != null) {
                    sharedPrefsEditor.putBoolean("notfound_" + audioCacheFilename, true);
                    sharedPrefsEditor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver unless the name is empty, the map is null, or a save of that same
     * file is already in flight. The intent carries only the filename; the map is put into the
     * static table under that name first. Saving "a" twice in a row starts one saver; saving "a"
     * then "b" starts two.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            saveIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Makes filename current. With no map in the static table, it registers an empty map and
     * starts a load; the LOADED reply later calls back here with merge=true. With a map already
     * present, it reuses that map, attaches this service's listeners and, when merge is true,
     * merges the outgoing map into it.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusCallback = statusCallback;
            putCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            newCache.deleteListener = deleteListener;
            newCache.statusCallback = statusCallback;
            // switchToFile passes merge=false after it has already saved the outgoing cache under
            // its own name, so those items are not copied into the next file.
            if (merge && cacheMap != null && newCache != cacheMap) {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        currentFilename = filename;
    }

    /**
     * True when the newest change stamp is later than the newest save stamp. For example, a change
     * at 5000 ms and a save at 4000 ms give true. Both stamps start at 0, so a service with no
     * changes reports false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once on the audio_cache channel that onCreate creates, then reused for every download
     * notification; callers change only the text and the progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Creates the set on demand, because the removers reset it to null whenever it empties.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Every broadcast helper sends through LocalBroadcastManager, so only receivers in this
     * process see the intent, and every one adds the DEFAULT category.
     */
    void broadcastLoaded(String audioCacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.tembangkenanganterbaru.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FILENAME", audioCacheFilename);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String audioCacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.tembangkenanganterbaru.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FILENAME", audioCacheFilename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, and the item key is stored under the FILE extra.
     */
    void broadcastStatusChange(String key, CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.tembangkenanganterbaru.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.STATUS", status.name());
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(String key, String destPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.tembangkenanganterbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI", key);
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TO_PATH", destPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Switching to the file that is already current does nothing. If no file is current yet, the
     * items gathered so far are merged into the target. Otherwise the outgoing map is stored and
     * saved under its own name before switching without a merge. A null argument throws, because
     * length() is called first.
     */
    public final void switchToFile(String audioCacheFilename) {
        if (audioCacheFilename.length() > 0) {
            if (this.cacheMap != null) {
                if (audioCacheFilename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                    switchCache(audioCacheFilename, true);
                    return;
                }
                // When cacheMap is null, as it is after onDestroy, the save is skipped and the
                // switch happens directly.
                putCacheMap(this.currentFilename, this.cacheMap);
                saveCache(this.currentFilename);
            }
            switchCache(audioCacheFilename, false);
        }
    }

    /**
     * notFound holds the stored flag. The load starts only if the file was not recorded as
     * missing and is not the current file.
     */
    public final void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = true;
            if (filename.length() > 0) {
                notFound = false;
                SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (sharedPrefs != null) {
                    notFound = sharedPrefs.getBoolean("notfound_" + filename, false);
                }
            }
            // The request carries MERGE_AND_DELETE. Loader replies that carry this flag take the
            // merge path in AudioCacheLoaderReceiver.
            if (!notFound && !filename.equals(this.currentFilename)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FILENAME", filename);
                loadIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Null-safe membership test; false for a null key or while no download is pending.
     */
    boolean isPendingDownload(String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    void broadcastDownloading(String key, String destPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.tembangkenanganterbaru.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI", key);
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TO_PATH", destPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String destPath) {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.tembangkenanganterbaru.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI", key);
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TO_PATH", destPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error: ERROR with an empty FILE extra. broadcastError(msg) puts the message under
     * FILE, while broadcastError(key, msg) puts the key under FILE and the text under
     * ERROR_MESSAGE, so receivers read different extras depending on the overload.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.tembangkenanganterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastError(String msg) {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.tembangkenanganterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FILE", msg);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastError(String key, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.tembangkenanganterbaru.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader unless the name is empty or that name is already loading.
     * loadingFilename is set before startService, so a second call for the same name is ignored
     * until a reply clears it.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FILENAME", filename);
            this.loadingFilename = filename;
            startService(intent);
            // A queued request for this name is dropped, since the load is now running.
            if (filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * These accessors delegate to cacheMap. Once cacheMap is null they return false,
     * CacheItem.empty() or an empty string.
     */
    public final boolean isDownloaded(String itemKey) {
        return this.cacheMap != null && this.cacheMap.isDownloaded(itemKey);
    }

    public final CacheItem getItem(String key) {
        return this.cacheMap != null ? this.cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isInCache(String itemKey) {
        return this.cacheMap != null && this.cacheMap.contains(itemKey);
    }

    public final String getFilePath(String itemKey) {
        return this.cacheMap != null ? this.cacheMap.getPath(itemKey) : "";
    }

    /**
     * Plain download: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean enqueueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, its file is already present, or a download was
     * started. Returns false for a null map, a null or empty key, or when
     * CacheSettings.isAvailable() is false. The outcome arrives later as FileDownloader
     * broadcasts.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        String destPath;
        // Checked first, so a repeated request for a pending key neither starts a second download
        // nor raises activeDownloads again.
        if (isPendingDownload(key)) {
            return true;
        }
        if (this.cacheMap == null || key == null || key.length() <= 0) {
            return false;
        }
        boolean fileExists;
        // Unless overwrite is set, an existing entry whose file is still on disk is reused: its
        // state becomes READY and ALREADY_IN_CACHE is broadcast. An entry whose file is gone falls
        // through to a fresh download.
        if (!overwrite && this.cacheMap.contains(key)) {
            destPath = this.cacheMap.getPath(key);
            fileExists = new File(destPath).exists();
            if (fileExists) {
                this.cacheMap.setState(key, CacheState.READY);
                broadcastAlreadyInCache(key, destPath);
                return true;
            }
        }
        if (CacheSettings.isAvailable()) {
            Notification notification = getNotificationBuilder().setContentText("").build();
            // The counter rises here and falls only in the receivers, when the downloader or
            // updater reports that the download ended.
            this.activeDownloads++;
            // The service enters the foreground once a download is requested, so it keeps running
            // while the downloader works.
            startForeground(R.id.audio_download_notification, notification);
            this.cacheMap.setState(key, CacheState.QUEUED);
            // The cache directory is created if needed, and the entry is pointed at a new
            // temporary path before the downloader starts, so the TO_PATH extra read below is that
            // new path.
            new File(this.cacheMap.getDirectory()).mkdirs();
            destPath = this.cacheMap.createTempPath(key);
            this.cacheMap.setPath(key, destPath);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI", key);
            downloadIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TO_PATH", this.cacheMap.getPath(key));
            downloadIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY", autoplay);
            // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME of each downloader
            // broadcast with currentFilename to decide whether the event is for the current file.
            downloadIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
            downloadIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) {
                downloadIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            // The downloader always receives OVERWRITE false; the overwrite argument only decides
            // whether an existing cached file is reused above. Responses typed text/html are
            // listed as unacceptable.
            downloadIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.lorvedex.tembangkenanganterbaru.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(downloadIntent);
            // startService returns before the downloader runs, and the key is marked pending
            // before this method returns.
            addPendingDownload(key);
            return true;
        }
        // Reached only when CacheSettings.isAvailable() is false; the counter and the foreground
        // state are left untouched.
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The downloader receives the CANCEL action,
     * and the state change and slot release happen when its CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String key) {
        if (this.cacheMap != null && key != null && key.length() > 0) {
            CacheState status = this.cacheMap.getState(key);
            if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.lorvedex.tembangkenanganterbaru.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI", key);
                intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, the key is null or empty, the cache is unavailable, or
     * the key is unknown. An entry without a path counts as done and is left unchanged. An
     * existing file is deleted in the background and the outcome is broadcast from the callback.
     */
    public final boolean deleteFromCache(final String key) {
        if (this.cacheMap == null || key == null || key.length() <= 0 || !CacheSettings.isAvailable() || !this.cacheMap.contains(key)) {
            return false;
        }
        String destPath = this.cacheMap.getPath(key);
        if (destPath == null || destPath.length() <= 0) {
            return true;
        }
        File destFile = new File(destPath);
        if (destFile.exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onResult(boolean result) {
                    if (result) {
                        // On success the entry stays in the map, marked unsaved and READY.
                        AudioCacheService.this.cacheMap.setSaved(key, false);
                        AudioCacheService.this.cacheMap.setState(key, CacheState.READY);
                        AudioCacheService.this.broadcastDeleted(key, destPath);
                        return;
                    }
                    AudioCacheService.this.broadcastError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, destPath));
                }
            });
            task.execute(destPath);
            return true;
        }
        // When the file is already missing, the entry is reset synchronously and no DELETED
        // broadcast is sent.
        this.cacheMap.setSaved(key, false);
        this.cacheMap.setState(key, CacheState.READY);
        return true;
    }

    void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.tembangkenanganterbaru.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI", key);
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * These setters forward to the current map and do nothing once cacheMap is null.
     */
    public final void setProgress2(String itemKey, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(itemKey, progress);
        }
    }

    public final void setItemSaved(String itemKey, boolean saved) {
        if (this.cacheMap != null) {
            this.cacheMap.setSaved(itemKey, saved);
        }
    }

    public final void setItemStatus(String itemKey, CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setState(itemKey, status);
        }
    }

    void broadcastCancelled(String audioCacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.tembangkenanganterbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FILENAME", audioCacheFilename);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // "notification" is the value of Context.NOTIFICATION_SERVICE.
        this.notificationManager = (NotificationManager) getSystemService("notification");
        if (Build.VERSION.SDK_INT >= 26) {
            // Notification channels exist only from API 26 on. Importance 2 is IMPORTANCE_LOW and
            // lockscreen visibility -1 is VISIBILITY_SECRET; with badge, lights and vibration also
            // off, the download notification stays quiet. The channel id must match the one used
            // in getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), 2);
            channel.setLockscreenVisibility(-1);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // The map is replaced only when it is missing or is the shared EMPTY_MAP. It is then wired
        // to statusCallback so that changes reach the broadcasts.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY_MAP) {
            this.cacheMap = new AudioCacheMap(deleteListener);
        }
        this.cacheMap.statusCallback = this.statusCallback;
        // Each receiver is created and registered once, behind a null check, and unregistered in
        // onDestroy. Registering the saver and loader receivers also resets their in-flight
        // filenames, so no stale save or load blocks a new one.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.lorvedex.tembangkenanganterbaru.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lorvedex.tembangkenanganterbaru.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lorvedex.tembangkenanganterbaru.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lorvedex.tembangkenanganterbaru.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lorvedex.tembangkenanganterbaru.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.lorvedex.tembangkenanganterbaru.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lorvedex.tembangkenanganterbaru.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lorvedex.tembangkenanganterbaru.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.lorvedex.tembangkenanganterbaru.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lorvedex.tembangkenanganterbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lorvedex.tembangkenanganterbaru.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lorvedex.tembangkenanganterbaru.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.lorvedex.tembangkenanganterbaru.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lorvedex.tembangkenanganterbaru.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lorvedex.tembangkenanganterbaru.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent workIntent, int flags, int startId) {
        // Requires a non-null intent with a non-null action. Returning START_NOT_STICKY means
        // the system does not restart the service with a null intent.
        String action = workIntent.getAction();
        if (action.equals("com.lorvedex.tembangkenanganterbaru.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        // Without a FILENAME extra, the current filename is used. With ONLY_IF_CHANGED set, the
        // save runs only when hasUnsavedChanges is true. If both names are empty, startSaving
        // ignores the request.
        if (action.equals("com.lorvedex.tembangkenanganterbaru.AudioCache.action.SAVE_CACHE")) {
            String filename = workIntent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            if (!workIntent.getBooleanExtra("com.lorvedex.tembangkenanganterbaru.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.lorvedex.tembangkenanganterbaru.AudioCache.action.LOAD_CACHE")) {
            String filename = workIntent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            loadCache(filename);
        } else if (!action.equals("com.lorvedex.tembangkenanganterbaru.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.lorvedex.tembangkenanganterbaru.AudioCache.action.DOWNLOAD")) {
                download(workIntent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI"), workIntent.getBooleanExtra("com.lorvedex.tembangkenanganterbaru.extra.OVERWRITE", false), workIntent.getBooleanExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY", false), (PendingIntent) workIntent.getParcelableExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.lorvedex.tembangkenanganterbaru.AudioCache.action.DELETE")) {
                deleteFromCache(workIntent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The receivers are unregistered first, so this instance does not handle the results of its
     * final save. The save must run before cacheMap is cleared, because startSaving needs the map
     * and puts it into the static table, which outlives the instance.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveCurrentIfChanged();
        // The listeners are detached before the reference is dropped, so the map left in the
        // static table no longer calls into this destroyed service.
        if (this.cacheMap != null) {
            this.cacheMap.statusCallback = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }
}
