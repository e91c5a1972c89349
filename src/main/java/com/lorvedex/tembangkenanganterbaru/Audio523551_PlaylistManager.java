/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The latest playlist lives in a static field
 * that other code reads and sets. EXPAND and SAVE work on it, and a fresh, uncancelled LOAD or a
 * successful EXPAND replaces it. Each step records a status both in a volatile field and in
 * private shared preferences, so other components can query it with readStatus without reaching
 * the service instance. A cancel intent is acted on in onStartCommand on the main thread by
 * flagging the running loader or expander, and the worker checks those flags after each step.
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

	public class Audio523551_PlaylistManager extends IntentService {
	    /**
	     * Static so it outlives each service instance; the next request, even on a new instance,
	     * still sees the last playlist.
	     */
	    private static Playlist currentPlaylist;
	    /**
	     * Written by the worker thread and read on the main thread in onStartCommand and
	     * onDestroy, hence volatile like the fields below.
	     */
	    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	    private volatile Playlist.PlaylistLoader loader;
	    private volatile Playlist.PlaylistExpander expander;
	    /**
	     * Set by a cancel intent and never reset in this class, so later intents handled by the
	     * same instance also see it.
	     */
	    private volatile boolean cancelled;
	    private LocalBroadcastManager localBroadcastManager;
	    
	    static Playlist getCurrentPlaylist() { return currentPlaylist; }
	    
	    /**
	     * These checks read the persisted status rather than the instance field, so any context
	     * can call them even when no service instance exists.
	     */
	    static boolean isExpanding(ContextWrapper contextWrapper) {
	        PlaylistManagerStatus status = readStatus(contextWrapper);
	        return (status == PlaylistManagerStatus.EXPANDING);
	    }
	    
	    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
	        PlaylistManagerStatus status = readStatus(contextWrapper);
	        return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
	    }
	    
	    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
	        PlaylistManagerStatus status = readStatus(contextWrapper);
	        return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING); 
	    }
	    
	    public Audio523551_PlaylistManager() {
	        // The name is given to the IntentService worker thread.
	        super("Audio523551_PlaylistManager");
	    }
	    
	    @Override
	    public void onCreate() { super.onCreate(); localBroadcastManager = LocalBroadcastManager.getInstance(this); }
	    
	    @Override
	    public void onDestroy() {
	        // A loader is left alone while status is SAVING, so a save in progress is not flagged
	        // cancelled when the service is destroyed.
	        if (status != PlaylistManagerStatus.SAVING && loader != null &&
	                (loader.isPending() || loader.isRunning())) {
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	        if (expander != null && (expander.isPending() || expander.isRunning())) {
	            expander.cancel();
	        }
	        super.onDestroy();
	    }
	    
	    @Override
	    public int onStartCommand(Intent intent, int flags, int startId) {
	        // This runs on the main thread before the intent is queued, so a cancel takes effect
	        // while the worker is still busy. The cancel intent still goes to super and is queued,
	        // where onHandleIntent does nothing with it.
	        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	            cancelled = true;
	            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            if (expander != null) expander.cancel();
	            stopSelf();
	        }
	        return super.onStartCommand(intent, flags, startId);
	    }
	    
	    @Override
	    protected void onHandleIntent(Intent intent) {
	        if (intent != null) {
	            final String action = intent.getAction();
	            if (ACTION_LOAD.equals(action)) {
	                setStatus(PlaylistManagerStatus.LOADING);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // if playlist hasn't been modified in last 24h don't load
	                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
	                		86400000L);
	                // A null or empty filename fails before any file access, with status
	                // ERROR_LOADING.
	                if (filename == null || "".equals(filename)) {
	                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
	                    broadcastError(filename, null);
	                } else {
	                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
	                    // Cancellation is checked after loadPlaylist returns because the main
	                    // thread may flag the loader mid-load. A cancelled load leaves
	                    // currentPlaylist unchanged even if a playlist was built.
	                    if (cancelled || (loader != null && loader.isCancelled()) ||
	                            (expander != null && expander.isCancelled())) {
	                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
	                        broadcastError(filename, null);
	                    } else if (playlist != null) {
	                        if (playlist != null) {
		                        Intent i = new Intent();
		                        i.setAction(BROADCAST_PLAYLIST_LOADED);
		                        i.addCategory(Intent.CATEGORY_DEFAULT);
		                        // Replaced only on a successful, uncancelled load.
		                        currentPlaylist = playlist;
		                        i.putExtra(EXTRA_FILENAME, filename);
		                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
		                        localBroadcastManager.sendBroadcast(i);
	                    	}
	                    } else {
	                        // Receivers read EXTRA_STATUS to tell a stale file (STALE) from a
	                        // missing one (NOT_FOUND) or a read failure (ERROR_LOADING).
	                        Intent i = new Intent();
	                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                        i.addCategory(Intent.CATEGORY_DEFAULT);
	                        i.putExtra(EXTRA_STATUS, status.name());
	                        i.putExtra(EXTRA_FILENAME, filename);
	                        localBroadcastManager.sendBroadcast(i);
	                    }
	                }
	            } else if (ACTION_EXPAND.equals(action)) {
	                setStatus(PlaylistManagerStatus.EXPANDING);
	                Playlist playlist = null;
	                // Expansion builds on the current static playlist, so a load or
	                // setCurrentPlaylist must come first. With none, the error broadcast carries
	                // no id.
	                Playlist data = currentPlaylist;
	                if (data == null) {
	                	setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
	                	broadcastError(null, null);
	                } else {
	                	// Kept so error broadcasts still carry the id of the playlist that was
	                	// being expanded.
	                	final String id = data.playlistId;
		                // The four extras name string-array resources that expandFrom reads side
		                // by side.
		                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		                String filename = intent.getStringExtra(EXTRA_FILENAME);
		                // Saving needs both the flag and a filename that is not empty. A null
		                // filename passes this test and savePlaylist then reports ERROR_SAVING.
		                boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
		                if (cancelled) {
		                	setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
		                	broadcastError(null, data.playlistId);
		                	return;
		                } else {
		                    if (data != null) {
		                        Resources res = getResources();
		                        if (res != null) {
		                            // The expander takes the current playlist's id and name, and
		                            // the lines below copy its source, shuffle, repeat and
		                            // activity class name, so the expanded playlist keeps these
		                            // settings.
		                            expander = new Playlist.PlaylistExpander(data.playlistId, data.playlistName);
		                            if (expander != null) {
		                                String[] files = res.getStringArray(filesId);
		                                String[] titles = res.getStringArray(titlesId);
		                                String[] descriptions = res.getStringArray(descriptionsId);
		                                String[] trackTypesStr = res.getStringArray(trackTypesId);
		                                expander.source = data.source;
		                                expander.shuffleMode = data.shuffleMode;
		                                expander.repeatMode = data.repeatMode;
		                                expander.activityClassName = data.activityClassName;
		                                playlist = expander.expandFrom(
		                                        files, titles, descriptions, trackTypesStr)
		                                        .build();
		                            }
		                        }
		                    }
		                }
		                // The expander may be cancelled from the main thread during expandFrom, so
		                // this is checked before the result counts as success.
		                if (expander != null && expander.isCancelled()) {
		                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
		                    broadcastError(null, id);
		                } else if (playlist != null) {
		                    setStatus(PlaylistManagerStatus.EXPANDED);
		                    // AudioService is told before the broadcast goes out and before
		                    // currentPlaylist is replaced below.
		                    AudioService.onPlaylistExpanded(playlist);
		                    if (playlist != null) {
			                    Intent i = new Intent();
			                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			                    i.addCategory(Intent.CATEGORY_DEFAULT);
			                    currentPlaylist = playlist;
			                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			                    localBroadcastManager.sendBroadcast(i);
	                        }
		                    // Saving runs after the EXPANDED broadcast, so status then moves on to
		                    // SAVING and then SAVED or ERROR_SAVING, and receivers get a separate
		                    // saved or error broadcast.
		                    if (save) {
		                        savePlaylist(playlist, filename);
		                    }
		                } else {
		                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
		                    broadcastError(null, id);
		                }
	                }
	            } else if (ACTION_SAVE.equals(action)) {
	                setStatus(PlaylistManagerStatus.SAVING);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // With no current playlist, savePlaylist reports ERROR_SAVING.
	                savePlaylist(currentPlaylist, filename);
	            } else if (ACTION_CANCEL.equals(action)) {
	                // cancelling is handled in onStartCommand
	            }
	        }
	    }
	    
	    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
	    	Playlist playlist = null;
		    	// Stored in the field so onStartCommand and onDestroy can flag it cancelled.
		    	loader = new Playlist.PlaylistLoader();
						if (loader != null) {
							try { 
								// Taken before the load, so time spent reading does not count
								// toward the file's age.
								long curTimeMilliseconds = System.currentTimeMillis();
								loader.load(this, filename);
								if (!(loader.isCancelled() || loader.hasFailed())) {
									long lastTimeModified = loader.lastModified;
									// Example: with maxAge 86400000 and a file modified 25 hours
									// earlier, the difference is 90000000, which is above the
									// limit, so status is STALE and null is returned. A
									// lastModified in the future gives a negative difference and
									// is also STALE. A maxAge of 0 or less skips the check.
									if (maxAgeMilliseconds <= 0 || (curTimeMilliseconds - lastTimeModified >= 0 &&
										curTimeMilliseconds - lastTimeModified <= maxAgeMilliseconds)) {
										playlist = loader.buildPlaylist(this);
										setStatus(PlaylistManagerStatus.FRESH);
										// AudioService is told here, before the caller checks for
										// cancellation.
										AudioService.onPlaylistLoaded(playlist);
									} else {
										setStatus(PlaylistManagerStatus.STALE);
									}
								} else if (loader.hasFailed()) {
									setStatus(PlaylistManagerStatus.ERROR_LOADING);
								}
						    } catch (FileNotFoundException e) {
								setStatus(PlaylistManagerStatus.NOT_FOUND);
						    } catch (IOException e) { 
						    	e.printStackTrace(); 
						    	setStatus(PlaylistManagerStatus.ERROR_LOADING);
						    }
						}
	        return playlist;
	    }
	    
	    private void savePlaylist(Playlist data, String filename) {
	        if ((data == null) || (filename == null) || "".equals(filename)) {
	            setStatus(PlaylistManagerStatus.ERROR_SAVING);
	            broadcastError(filename, null);
	        } else {
	            setStatus(PlaylistManagerStatus.SAVING);
	            // The field now holds this save loader while status is SAVING, which makes
	            // onDestroy leave it uncancelled.
	            loader = new Playlist.PlaylistLoader(data);
	            if (loader != null) {
		            try {
			            loader.save(this, filename);
		            	// SAVED is set only when save returns without throwing.
		            	setStatus(PlaylistManagerStatus.SAVED);
		                Intent i = new Intent();
		                i.setAction(BROADCAST_PLAYLIST_SAVED);
		                i.addCategory(Intent.CATEGORY_DEFAULT);
		                i.putExtra(EXTRA_FILENAME, filename); 
		                localBroadcastManager.sendBroadcast(i);
			        } catch (IOException e) {
			        	e.printStackTrace();
			        	setStatus(PlaylistManagerStatus.ERROR_SAVING);
			        	broadcastError(filename, null);
			        }
	            }
	        }
	    }
	    
	    private void setStatus(PlaylistManagerStatus status) {
	        this.status = status;
	        // commit writes synchronously, so a readStatus call made after this returns sees the
	        // new value.
	        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
	        if (preferences != null) {
		        SharedPreferences.Editor editor = preferences.edit();
		        if (editor != null) {
		            editor.putString(STATUS_PREF_KEY, status.name());
		            editor.commit();
		        }
	        }
	    }
	    
	    private void broadcastError(String filename, String id) {
	        Intent i = new Intent();
	        i.setAction(BROADCAST_ERROR);
	        i.addCategory(Intent.CATEGORY_DEFAULT);
	        // Callers set the status first, so the broadcast carries the failure reason.
	        i.putExtra(EXTRA_STATUS, status.name());
	        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
	        if (id != null) i.putExtra(EXTRA_PLAYLIST_ID, id);
	        localBroadcastManager.sendBroadcast(i);
	    }
	    
	    /**
	     * Lets other code install the playlist that later EXPAND and SAVE requests work on.
	     */
	    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	    
	    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
	        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	        SharedPreferences pref = contextWrapper.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
	        // valueOf round-trips because in this class only setStatus writes this key, using
	        // name(). A string that is not a constant name would throw IllegalArgumentException.
	        if (pref != null && pref.contains(STATUS_PREF_KEY)) {
	            status = PlaylistManagerStatus.valueOf(pref.getString(STATUS_PREF_KEY, 
	                    PlaylistManagerStatus.UNKNOWN.name()));
	        }
	        return status;
	    }

		/**
		 * The shared prefix for action and broadcast names. It also gives the preferences file
		 * name below.
		 */
		public static String getActionPrefix() { return "com.lorvedex.tembangkenanganterbaru.Audio523551.PlaylistManager."; }
	
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    private static final String EXTRA_PREFIX = "com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * lastIndexOf finds the trailing dot, so the preferences name is the prefix without that final
     * dot.
     */
    private static final String SHARED_PREFERENCES = getActionPrefix().substring(0,
            getActionPrefix().lastIndexOf("."));
    private static final String STATUS_PREF_KEY = "STATUS";
	    
	/**
	 * The intent names this class explicitly. Its max age of 0 makes loadPlaylist accept the file
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio523551_PlaylistManager.ACTION_LOAD, null, context,
                Audio523551_PlaylistManager.class);
        intent.putExtra(Audio523551_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(
            Audio523551_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
            0L);
		return intent;
	}
	
};
