/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. Each step also writes a status name to private shared preferences,
 * so other components can query progress through the static helpers without a reference to the
 * service. LOAD reads a file through Playlist.PlaylistLoader, checks its age and stores the built
 * playlist in the static currentPlaylist. EXPAND and SAVE then work on that stored playlist, so a
 * LOAD or a setCurrentPlaylist call must come first. CANCEL is handled in onStartCommand on the
 * calling thread, which sets volatile fields that the worker checks between steps.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so a load, an
 * expand and a save never overlap inside one instance.
 */
public class Audio523511_PlaylistManager extends IntentService {
    /**
     * Assigned in onCreate and used for every broadcast, so every result stays inside the app
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL in onStartCommand and never reset here, so once set, any later LOAD or
     * EXPAND in this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives each service instance; it is written after a successful LOAD
     * or EXPAND and by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it, while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the persisted status, read by broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    public Audio523511_PlaylistManager() {
        super("Audio523511_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for startService; sending max age 0 overrides the one-day
     * default that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.action.LOAD", null, context, Audio523511_PlaylistManager.class);
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 accepts a stored playlist of any age
        long maxAgeMillis = 0;
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled.
     * In that last case the status stays LOADING.
     */
    private Playlist loadPlaylist(String playlistPath, long maxAgeMillis) {
        // Shadows the field and is filled only by the catch blocks, which then persist it.
        PlaylistManagerStatus status = null;
        // Each load replaces the previous loader, so a CANCEL or onDestroy reaches the one now
        // running.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // Taken before load, so time spent loading does not count toward the file's age.
                long nowMillis = System.currentTimeMillis();
                // Can throw FileNotFoundException, recorded as NOT_FOUND, or another IOException,
                // recorded as ERROR_LOADING; either way the method returns null.
                this.loader.load(this, playlistPath);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: with a one-day max age of 86,400,000 ms and a file modified
                    // 90,000,000 ms before nowMillis, the age exceeds the limit and the file
                    // counts as STALE. A negative age, from a timestamp later than now, is STALE
                    // too, and a max age of 0 skips both tests.
                    long ageMillis = nowMillis - this.loader.lastModified;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        this.setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        // FRESH is written only after the build returns, and AudioService is told
                        // before the caller broadcasts.
                        playlist = this.loader.buildPlaylist(this);
                        this.setStatus(PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    // Null here means the file was stale, and STALE is already persisted.
                    return playlist;
                }
                if (this.loader.hasFailed()) {
                    this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
                return playlist;
            }
            catch (FileNotFoundException e) {
                status = PlaylistManagerStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                status = PlaylistManagerStatus.ERROR_LOADING;
            }
            // Persists NOT_FOUND or ERROR_LOADING after an exception.
            this.setStatus(status);
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        // Must be the same preferences file that setStatus writes, in private mode.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // setStatus stores enum name(), so valueOf maps it back; the default is never used
            // because contains was checked first.
            status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the prefix of the action strings only; the extra keys lack the Audio523511 segment.
     */
    public static String getPrefix() {
        return "com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE read without running a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filePath) {
        // A null or empty path, or no playlist, ends as ERROR_SAVING, and the path, possibly null,
        // goes out with the error broadcast.
        if (playlist == null || filePath == null || "".equals(filePath)) {
            this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
            this.broadcastError(filePath, null);
        } else {
            this.setStatus(PlaylistManagerStatus.SAVING);
            // Stored in the field, but onDestroy skips cancelling the loader while the status is
            // SAVING, so a save in progress is left to finish.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                // An IOException here becomes ERROR_SAVING plus an error broadcast instead of
                // PLAYLIST_SAVED.
                this.loader.save(this, filePath);
                this.setStatus(PlaylistManagerStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", filePath);
                this.broadcastManager.sendBroadcast(intent);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistManagerStatus.ERROR_SAVING);
                this.broadcastError(filePath, null);
            }
        }
    }

    /**
     * Every caller runs on the worker thread, so the blocking commit only delays the current
     * request, and a getStatus call made afterwards sees the new value.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
        this.status = newStatus;
        // Must stay the same file name that getStatus reads.
        SharedPreferences prefs = this.getSharedPreferences("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn which failure occurred from the status extra; the file and playlist ID
     * extras are added only when they are non-null.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Every caller sets the status just before calling, so this reports the current failure.
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.STATUS", this.status.name());
        if (filePath != null) {
            intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", filePath);
        }
        if (playlistId != null) {
            intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This helper and the two below read the persisted status, not the field, so they work from
     * any component with a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio523511_PlaylistManager.getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = Audio523511_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = Audio523511_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before delivering any intent, so the broadcasts in
        // onHandleIntent always find this set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Leaves a save running, since stopping it could leave the file half written; a pending or
        // running load is marked cancelled through its state field.
        if (this.status != PlaylistManagerStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            String file;
            Playlist playlist;
            String playlistId;
            String action = workIntent.getAction();
            if ("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the path is checked, so an invalid request still
                // passes through LOADING.
                this.setStatus(PlaylistManagerStatus.LOADING);
                String filePath = workIntent.getStringExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME");
                // Absent extra means one day; createLoadIntent sends 0, which disables the age
                // test.
                long maxAgeMillis = workIntent.getLongExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filePath == null || "".equals(filePath)) {
                    this.setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    this.broadcastError(filePath, null);
                    return;
                }
                playlist = this.loadPlaylist(filePath, maxAgeMillis);
                // Any of three cancel signals wins over the result. The expander field still holds
                // the expander from the last EXPAND, so a cancelled earlier expand also makes this
                // load count as cancelled.
                if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent intent = new Intent();
                            intent.setAction("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent.addCategory("android.intent.category.DEFAULT");
                            // Stored before sending, so a receiver that calls getCurrentPlaylist
                            // sees the new playlist.
                            currentPlaylist = playlist;
                            intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", filePath);
                            intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                            this.broadcastManager.sendBroadcast(intent);
                        }
                        return;
                    } else {
                        // The status extra says why, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent intent = new Intent();
                        intent.setAction("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.STATUS", this.status.name());
                        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", filePath);
                        this.broadcastManager.sendBroadcast(intent);
                        return;
                    }
                } else {
                    this.setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    this.broadcastError(filePath, null);
                    return;
                }
            }
            if ("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistManagerStatus.EXPANDING);
                // Snapshot of the shared playlist; the expanded one replaces it only on success.
                Playlist previousPlaylist = currentPlaylist;
                if (previousPlaylist != null) {
                    playlistId = previousPlaylist.playlistId;
                    // A missing resource ID stays 0, which getStringArray rejects with
                    // Resources.NotFoundException, so senders must supply all four IDs.
                    int fileRes = workIntent.getIntExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesRes = workIntent.getIntExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsRes = workIntent.getIntExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesRes = workIntent.getIntExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filePath = workIntent.getStringExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME");
                    // A null path still passes the empty test, and the save that follows then ends
                    // as ERROR_SAVING.
                    boolean alsoSave = !"".equals(filePath) && workIntent.getBooleanExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    playlist = null;
                    // Checked before any resource is read, so a cancel that came earlier skips the
                    // expansion entirely.
                    if (this.cancelled) {
                        this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, previousPlaylist.playlistId);
                        return;
                    } else if (previousPlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Seeded with the ID and name of the loaded playlist.
                            this.expander = new Playlist.PlaylistExpander(previousPlaylist.playlistId, previousPlaylist.playlistName);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(fileRes);
                                String[] titles = res.getStringArray(titlesRes);
                                String[] descriptions = res.getStringArray(descsRes);
                                String[] trackTypes = res.getStringArray(typesRes);
                                // Copies the identity fields so the expanded playlist keeps the
                                // source, shuffle and repeat modes and screen of the loaded one.
                                this.expander.source = previousPlaylist.source;
                                this.expander.shuffleMode = previousPlaylist.shuffleMode;
                                this.expander.repeatMode = previousPlaylist.repeatMode;
                                this.expander.activityClassName = previousPlaylist.activityClassName;
                                playlist = this.expander.expandFrom(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that arrived while expandFrom was running, and drops the
                    // result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    // On success the order is EXPANDED, the AudioService callback, the broadcast
                    // and then the optional save, whose SAVED or ERROR_SAVING status replaces
                    // EXPANDED.
                    if (playlist != null) {
                        this.setStatus(PlaylistManagerStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent intent = new Intent();
                            intent.setAction("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                            this.broadcastManager.sendBroadcast(intent);
                        }
                        if (alsoSave) {
                            this.savePlaylist(playlist, filePath);
                        }
                    } else {
                        this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached when no playlist was loaded, so the error carries no playlist ID.
                this.setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            if ("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is still
                // null.
                this.setStatus(PlaylistManagerStatus.SAVING);
                file = workIntent.getStringExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME");
                playlist = currentPlaylist;
                this.savePlaylist(playlist, file);
            } else {
                // The cancel work is done in onStartCommand before this queued copy arrives, so
                // nothing is left to do here.
                if ("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.action.CANCEL".equals(action)) {
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests act at once instead of waiting in the work queue
        if (intent != null && "com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // The worker reads this flag between steps, so a running request stops at its next
            // check.
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // Stops the service, so onDestroy runs and cancels whatever is still pending.
            this.stopSelf();
        }
        // The superclass still queues the intent, so a CANCEL also reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
