/*
 * Runs playlist jobs one at a time on an IntentService worker thread. LOAD reads a saved playlist,
 * EXPAND builds a larger playlist from string-array resources on top of the current one, and SAVE
 * writes the current playlist to a file. Each step records its status both in a field and in
 * private shared preferences, so the static is... helpers can answer from any component without a
 * reference to the service. Results go out as local broadcasts, and the loaded or expanded
 * playlist is kept in a static field read through getCurrentPlaylist. A CANCEL intent is handled
 * in onStartCommand on the main thread, so it can reach the job that is already running.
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

public class Audio523490_PlaylistManager extends IntentService {
  /**
   * This field is shared by every instance and by callers of the static accessors. It is replaced
   * only after a successful load or expansion, and always before the matching broadcast is sent.
   */
  private static Playlist currentPlaylist = null;
  
  /**
   * It is set by onStartCommand on the main thread and read by the worker thread, which is why it
   * is volatile.
   */
  private volatile boolean cancelled;
  
  private LocalBroadcastManager broadcaster;
  
  /**
   * The current job objects are kept here so that onStartCommand and onDestroy can cancel
   * whichever one is running.
   */
  private volatile Playlist.PlaylistExpander expander;
  
  /**
   * This is the in-memory copy of the last status; broadcastError and PLAYLIST_NOT_LOADED read it
   * for their STATUS extra.
   */
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
  
  private volatile Playlist.PlaylistLoader storage;
  
  public Audio523490_PlaylistManager() {
    super("Audio523490_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a LOAD built here accepts a
   * file of any age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.action.LOAD", null, context, Audio523490_PlaylistManager.class);
    intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null on failure, staleness or cancellation and sets the matching status first. On
   * cancellation alone the status stays LOADING, and onHandleIntent replaces it.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    this.storage = new Playlist.PlaylistLoader();
    if (this.storage != null) {
      try {
        long now = System.currentTimeMillis();
        this.storage.load(this, filename);
        if (this.storage.hasFailed())
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
        if (this.storage.isCancelled() || this.storage.hasFailed())
          return playlist; 
        // A positive maximum age rejects playlists older than it, or stamped in the future
        long age = now - this.storage.lastModified;
        // Example: with the one-day default of 86,400,000 ms, a file modified two days earlier has
        // an age of 172,800,000 and ends as STALE.
        if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
          setStatus(PlaylistManagerStatus.STALE);
          return null;
        } 
        playlist = this.storage.buildPlaylist(this);
        setStatus(PlaylistManagerStatus.FRESH);
        // AudioService is told about the playlist before onHandleIntent sets currentPlaylist and
        // broadcasts PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      } catch (FileNotFoundException fileNotFoundException) {
        setStatus(PlaylistManagerStatus.NOT_FOUND);
      } catch (IOException iOException) {
        iOException.printStackTrace();
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
      } 
      return playlist;
    } 
    return playlist;
  }
  
  /**
   * Reads the value written by setStatus, so other components can poll progress without binding.
   * valueOf throws IllegalArgumentException if the stored text names no constant.
   */
  static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
      status = PlaylistManagerStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name())); 
    return status;
  }
  
  public static String getActionPrefix() {
    return "com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Failure is reported for a null playlist or a null or empty name; a successful write sends
   * PLAYLIST_SAVED with the file name.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistManagerStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    } 
    setStatus(PlaylistManagerStatus.SAVING);
    this.storage = new Playlist.PlaylistLoader(playlist);
    if (this.storage == null)
      return; 
    try {
      this.storage.save(this, filename);
      setStatus(PlaylistManagerStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", filename);
      this.broadcaster.sendBroadcast(intent);
    } catch (IOException iOException) {
      iOException.printStackTrace();
      setStatus(PlaylistManagerStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    } 
  }
  
  /**
   * commit writes synchronously, so a readStatus call made after this returns sees the new value.
   */
  private void setStatus(PlaylistManagerStatus newStatus) {
    this.status = newStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      } 
    } 
  }
  
  /**
   * The STATUS extra comes from the field, so callers must set the failing status first; null
   * arguments are left out of the intent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", filename); 
    if (playlistId != null)
      intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.PLAYLIST_ID", playlistId); 
    this.broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING);
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistManagerStatus status = readStatus(contextWrapper);
    return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistManagerStatus status = readStatus(contextWrapper);
    return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A running save is left alone; only a pending or running load, and any pending or running
    // expansion, are flagged as cancelled.
    if (this.status != PlaylistManagerStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning()))
      this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
      this.expander.cancel(); 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent workIntent) {
    if (workIntent == null)
      return; 
    String action = workIntent.getAction();
    if ("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistManagerStatus.LOADING);
      String filename = workIntent.getStringExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME");
      // One day, used only when the extra is absent.
      long maxAgeMillis = workIntent.getLongExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      } 
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // The cancel flags may have been set by onStartCommand while loadPlaylist ran, and that
      // outcome overrides any result.
      if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      } 
      if (playlist != null) {
        if (playlist != null) {
          Intent intent = new Intent();
          intent.setAction("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.broadcast.PLAYLIST_LOADED");
          intent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = playlist;
          intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", filename);
          intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
          this.broadcaster.sendBroadcast(intent);
        } 
        return;
      } 
      // This is reached when loadPlaylist returned null; the STATUS extra then carries what it
      // set, such as STALE, NOT_FOUND or ERROR_LOADING.
      Intent intent = new Intent();
      intent.setAction("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.STATUS", this.status.name());
      intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", filename);
      this.broadcaster.sendBroadcast(intent);
      return;
    } 
    if ("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistManagerStatus.EXPANDING);
      Playlist basePlaylist = currentPlaylist;
      if (basePlaylist == null) {
        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      } 
      String playlistId = basePlaylist.playlistId;
      // All four ids must name string-array resources; the default of 0 names none.
      int filesResId = workIntent.getIntExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = workIntent.getIntExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = workIntent.getIntExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = workIntent.getIntExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = workIntent.getStringExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME");
      // A null filename still passes this test, and savePlaylist then ends with ERROR_SAVING.
      boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      Playlist expandedPlaylist = null;
      if (this.cancelled) {
        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
        broadcastError(null, basePlaylist.playlistId);
        return;
      } else if (basePlaylist != null) {
        Resources resources = getResources();
        if (resources != null) {
          this.expander = new Playlist.PlaylistExpander(basePlaylist.playlistId, basePlaylist.playlistName);
          if (this.expander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The expanded playlist keeps the base playlist's source, shuffle and repeat modes,
            // and activity class.
            this.expander.source = basePlaylist.source;
            this.expander.shuffleMode = basePlaylist.shuffleMode;
            this.expander.repeatMode = basePlaylist.repeatMode;
            this.expander.activityClassName = basePlaylist.activityClassName;
            expandedPlaylist = this.expander.expandFrom(files, titles, descriptions, trackTypes).build();
          } 
        } 
      } 
      // An expansion cancelled while it was running ends here, even if it produced a playlist.
      if (this.expander != null && this.expander.isCancelled()) {
        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      } 
      // The order is: status, then AudioService, then currentPlaylist and the PLAYLIST_EXPANDED
      // broadcast, then the optional save.
      if (expandedPlaylist != null) {
        setStatus(PlaylistManagerStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null) {
          Intent intent = new Intent();
          intent.setAction("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          intent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expandedPlaylist;
          intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
          this.broadcaster.sendBroadcast(intent);
        } 
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, filename);
          return;
        } 
      } else {
        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      } 
      return;
    } 
    if ("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.action.SAVE".equals(action)) {
      setStatus(PlaylistManagerStatus.SAVING);
      // Saves whatever currentPlaylist holds now; that is null before any load or expansion, and
      // the save then fails as ERROR_SAVING.
      savePlaylist(currentPlaylist, workIntent.getStringExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME"));
      return;
    } 
    if ("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.action.CANCEL".equals(action));
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as the intent arrives, while the worker may still be inside a job,
    // so cancellation reaches that job at once instead of waiting in the queue.
    if (intent != null && "com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      this.cancelled = true;
      if (this.storage != null)
        this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
      if (this.expander != null)
        this.expander.cancel(); 
      stopSelf();
    } 
    // super still queues the CANCEL intent, and onHandleIntent takes no action for it.
    return super.onStartCommand(intent, flags, startId);
  }
}
