/*
 * Runs playlist load, save and expand jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Progress is kept as a
 * PlaylistManagerStatus in two places: a volatile field and a private shared-preferences entry.
 * Other components can read that entry through the static helpers without a service instance. The
 * playlist from the last successful load or expansion lives in a static field shared by every
 * instance. Save and expand jobs read it, and successful load and expand jobs replace it. Cancel
 * intents are first seen by onStartCommand on the main thread, which sets flags that the worker
 * checks after a load or an expansion.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvedex.tembangkenanganterbaru.Playlist.PlaylistExpander;
import com.lorvedex.tembangkenanganterbaru.Playlist.PlaylistLoader;
import com.lorvedex.tembangkenanganterbaru.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues each started intent and hands it to onHandleIntent on one background
 * thread, while onStartCommand and onDestroy run on the main thread; the fields both sides touch
 * are declared volatile.
 */
public class Audio523545_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
        "com.lorvedex.tembangkenanganterbaru.Audio523545.PlaylistManager.";
    private static final String BROADCAST_PREFIX =
        ACTION_PREFIX + "broadcast.";
    /**
     * Extra keys use their own prefix without the class-specific segment that action and broadcast
     * names carry.
     */
    private static final String EXTRA_PREFIX =
        "com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.";
    
    // Actions we handle
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // One day.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    // Broadcasts we send
    public static final String ACTION_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR =
            BROADCAST_PREFIX + "ERROR";
    
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    // Extras used when expanding a playlist
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Shared Preferences
    private static final String SHARED_PREFERENCES = ACTION_PREFIX;
    /**
     * The status name is stored under this key in a private preferences file whose name is the
     * action prefix.
     */
    private static final String KEY_STATUS = "STATUS";
    
    /**
     * Static, so it outlives any single service instance and is what getCurrentPlaylist,
     * setCurrentPlaylist, the save branch and the expand branch all read or write.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Holds the last value passed to setStatus; broadcasts read this field rather than the
     * persisted copy.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    
    /**
     * Replaced on every load and every save, so onDestroy and cancel requests act on whichever
     * loader was created last.
     */
    private volatile PlaylistLoader loader;
    
    private volatile PlaylistExpander expander;
    /**
     * Set only by a cancel request and never cleared in this class; both the load and expand
     * branches test it.
     */
    private volatile boolean cancelled;

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which runs only when
     * maxAgeMillis > 0, so the file is used however old it is. Under the one-day default, a file
     * modified 25 hours earlier would come back STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio523545_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Reads the persisted status, not the instance field, so any component holding a Context can
     * call it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistManagerStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return ((status == PlaylistManagerStatus.LOADING) ||
                (status == PlaylistManagerStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status = getStatus(context);
        return ((status == PlaylistManagerStatus.SAVING) ||
                (status == PlaylistManagerStatus.EXPANDING));
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns UNKNOWN when no status has ever been stored. A stored string that is not a
     * PlaylistManagerStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper context) {
        PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(SHARED_PREFERENCES,
                        ContextWrapper.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(KEY_STATUS)) {
                String status = preferences.getString(KEY_STATUS,
                        PlaylistManagerStatus.UNKNOWN.name());
                result = PlaylistManagerStatus.valueOf(status);
            }
        }
        return result;
    }
    
    /**
     * The field is set before the preferences write, and commit writes synchronously, so a
     * getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences preferences =
                this.getSharedPreferences(SHARED_PREFERENCES,
                        ContextWrapper.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends ACTION_ERROR with the current status name in EXTRA_STATUS, which lets receivers tell
     * failure kinds apart. Callers therefore set the status first. Filename and playlist id are
     * attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(
                EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(
                EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio523545_PlaylistManager.currentPlaylist = playlist;
    }

    public Audio523545_PlaylistManager() {
        // The name given to the superclass names the worker thread.
        super("Audio523545_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast is sent from onHandleIntent, which runs only after
        // onCreate; broadcasts sent through it stay inside this app.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a write in progress is not marked
        // cancelled; a pending or running load is. The expander is cancelled whatever the status
        // is.
        if (this.status != PlaylistManagerStatus.SAVING) {
            if (this.loader != null) {
                if (this.loader.isPending() || this.loader.isRunning())
                    loader.state = LoaderState.CANCELLED;
            }
        }
        if (this.expander != null) {
            boolean running =
                    (this.expander.isPending() || this.expander.isRunning());
            if (running)
                this.expander.cancel();
        }
        super.onDestroy();
    }
    
    /*
     * (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets its working status first, so getStatus reports LOADING, SAVING or
        // EXPANDING while the job runs. ACTION_CANCEL, which onStartCommand still passes on to the
        // queue, matches no branch and changes nothing here.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);
                
                // Maximum age of the playlist file.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                
                // A missing or empty filename fails at once, before any loader is created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist leaves the status as FRESH, STALE, NOT_FOUND or ERROR_LOADING,
                    // and returns a playlist only on the FRESH path.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals, including an expander kept from an earlier
                    // expand intent, turns the result into CANCELLED_LOADING, even when a playlist
                    // was built.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (this.expander != null && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // A null result without cancellation goes out as PLAYLIST_NOT_LOADED,
                            // and EXTRA_STATUS carries the status loadPlaylist set, such as STALE
                            // or NOT_FOUND, so receivers can tell why.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS,
                                    this.status.name());
                            broadcastIntent.putExtra(
                                    EXTRA_FILENAME,
                                    filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and ends at SAVED or ERROR_SAVING. It writes
                // whatever playlist is current when this intent is processed.
                setStatus(PlaylistManagerStatus.SAVING);
                
                final String filename;
                
                filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                savePlaylist(Audio523545_PlaylistManager.currentPlaylist,
                        filename);
                
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion rebuilds the current playlist from four string-array resources whose
                // ids arrive as intent extras.
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist playlist = null;
                Playlist currentPlaylist =
                        Audio523545_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.playlistId;
                    final String[] files;
                    final String[] titles;
                    final String[] descriptions;
                    final String[] trackTypes;
                    // Each resource id defaults to 0 when its extra is absent.
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
            			intent.getStringExtra(
            				EXTRA_FILENAME);
                    // Saving after expansion needs the flag extra set and a filename that is not
                    // empty. A null filename passes this test, but savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        ((!"".equals(filename)) &&
                         intent.getBooleanExtra(
                             EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this point ends the job before any resource is
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The source, cache and folder names and the creation time are copied from
                            // the current playlist, so the expanded playlist keeps them.
                            this.expander = new PlaylistExpander(
                                currentPlaylist.playlistId, currentPlaylist.playlistName);
                            if (this.expander != null) {
                                // The four arrays are passed to expandFrom by position, and
                                // build() produces the new playlist object.
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(
                                        descriptionsResId);
                                trackTypes = resources.getStringArray(
                                        trackTypesResId);
                                // Shuffle mode, repeat mode and activity class name are carried
                                // over from the current playlist.
                                this.expander.source =
                                        currentPlaylist.source;
                                this.expander.shuffleMode =
                                        currentPlaylist.shuffleMode;
                                this.expander.repeatMode =
                                        currentPlaylist.repeatMode;
                                this.expander.activityClassName =
                                        currentPlaylist.activityClassName;
                                playlist = this.expander.expandFrom(files, titles,
                                    descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Tested before the success case, so a cancel during expandFrom wins even when
                    // a playlist was built.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService is told first; broadcastPlaylistExpanded then replaces the
                        // static current playlist and notifies listeners.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcastPlaylistExpanded(currentPlaylist, playlist);
                        }
                        // The save runs on this same worker thread, so the next queued intent
                        // waits for it. The status then ends as SAVED or ERROR_SAVING in place of
                        // EXPANDED.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is delivered, ahead of queued work, so it
        // can flag the job the worker is busy with. stopSelf also leads to onDestroy, which
        // repeats the cancellation.
        if ((intent != null) &&
            ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent still goes to the superclass, so it is queued like any other.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Age is measured from a time read just before loading starts. Example: with a max age of
     * 86,400,000 ms and a file last modified 90,000,000 ms earlier, age exceeds the limit, so the
     * status becomes STALE and null is returned. A lastModified later than now gives a negative
     * age and is also STALE. A max age of 0 skips both tests.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null) {
            PlaylistManagerStatus errorStatus = PlaylistManagerStatus.UNKNOWN;
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled without failing leaves errorStatus at UNKNOWN. The
                // status then stays LOADING, and the caller's cancel test reports the outcome.
                if (!loader.isCancelled() && !loader.hasFailed()) {
	                long age = now - loader.lastModified;
	                if ((maxAgeMillis > 0) &&
	                		((age < 0) || (age > maxAgeMillis))) {
	                    setStatus(PlaylistManagerStatus.STALE);
	                } else {
	                    playlist = loader.buildPlaylist(this);
	                    setStatus(PlaylistManagerStatus.FRESH);
	                    AudioService.onPlaylistLoaded(playlist);
	                }
                } else if (loader.hasFailed()) {
                    errorStatus = PlaylistManagerStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistManagerStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistManagerStatus.ERROR_LOADING;
            }
            if (errorStatus != PlaylistManagerStatus.UNKNOWN)
                setStatus(errorStatus);
        }
        return playlist;
    }
    
    /**
     * A loader built around the playlist does the writing, and success sends ACTION_PLAYLIST_SAVED
     * with the filename. Any of these falls through to ERROR_SAVING and an error broadcast: a null
     * playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) &&
                !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);

                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(
                    EXTRA_FILENAME,
                    filename);
                broadcaster.sendBroadcast(playlistSavedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The loaded playlist becomes the static current one before the broadcast goes out, so
     * receivers calling getCurrentPlaylist already see it.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

        // If we have a valid playlist,  set the current playlist and tell
        // the UI (or anything else listening) that we've done so.
	        
        if (playlist != null) {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
            playlistLoadedIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
            Audio523545_PlaylistManager.currentPlaylist = playlist;
            playlistLoadedIntent.putExtra(
                EXTRA_FILENAME, filename);
            playlistLoadedIntent.putExtra(
                EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcaster.sendBroadcast(playlistLoadedIntent);
        }
    }

    /**
     * Receivers get only the new playlist id. The playlist itself is read through
     * getCurrentPlaylist, which this method updates before sending.
     */
    private void broadcastPlaylistExpanded(Playlist currentPlaylist,
            Playlist playlist) {
        if (playlist != null) {
            Intent playlistExpandedtIntent = new Intent();
            playlistExpandedtIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            playlistExpandedtIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio523545_PlaylistManager.currentPlaylist = playlist;
            playlistExpandedtIntent.putExtra(
                EXTRA_PLAYLIST_ID,
                playlist.playlistId);
            broadcaster.sendBroadcast(playlistExpandedtIntent);
        }
    }

}
