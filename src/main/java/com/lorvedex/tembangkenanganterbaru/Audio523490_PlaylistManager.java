package com.lorvedex.tembangkenanganterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE one at a time on the worker thread. Each status is also stored in
 * shared preferences, so other components can poll it through readStatus.
 */
public class Audio523490_PlaylistManager extends IntentService {
  /**
   * Static, so it outlives service instances. It is replaced only by a successful load or expand.
   */
  private static Playlist currentPlaylist = null;
  
  private volatile boolean cancelled;
  
  private LocalBroadcastManager broadcaster;
  
  private volatile Playlist.PlaylistExpander expander;
  
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
  
  private volatile Playlist.PlaylistLoader storage;
  
  public Audio523490_PlaylistManager() {
    super("Audio523490_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check. Intents without this extra get one day instead.
   */
  static Intent createLoadIntent(Context paramContext, String paramString) {
    Intent intent = new Intent("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.action.LOAD", null, paramContext, Audio523490_PlaylistManager.class);
    intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", paramString);
    intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null on cancel, loader failure, staleness or I/O error. Cancel and loader failure
   * leave the status unchanged.
   */
  private Playlist loadPlaylist(String paramString, long paramLong) {
    Playlist playlist = null;
    this.storage = new Playlist.PlaylistLoader();
    if (this.storage != null) {
      try {
        long l1 = System.currentTimeMillis();
        this.storage.load(this, paramString);
        if (this.storage.hasFailed())
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
        if (this.storage.isCancelled() || this.storage.hasFailed())
          return playlist; 
        // A positive maximum age rejects playlists older than it, or stamped in the future
        long l2 = l1 - this.storage.lastModified;
        if (paramLong > 0L && (l2 < 0L || l2 > paramLong)) {
          setStatus(PlaylistManagerStatus.STALE);
          return null;
        } 
        playlist = this.storage.buildPlaylist(this);
        setStatus(PlaylistManagerStatus.FRESH);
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
  
  static PlaylistManagerStatus readStatus(ContextWrapper paramContextWrapper) {
    PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.UNKNOWN;
    SharedPreferences sharedPreferences = paramContextWrapper.getSharedPreferences("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager", 0);
    // valueOf throws IllegalArgumentException if the stored text is not a constant name.
    if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
      playlistManagerStatus = PlaylistManagerStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name())); 
    return playlistManagerStatus;
  }
  
  public static String getActionPrefix() {
    return "com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist) {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * A null playlist or an empty or null filename gives ERROR_SAVING. The error broadcast then
   * carries the filename as given, possibly null.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString) {
    if (paramPlaylist == null || paramString == null || "".equals(paramString)) {
      setStatus(PlaylistManagerStatus.ERROR_SAVING);
      broadcastError(paramString, (String)null);
      return;
    } 
    setStatus(PlaylistManagerStatus.SAVING);
    this.storage = new Playlist.PlaylistLoader(paramPlaylist);
    if (this.storage == null)
      return; 
    try {
      this.storage.save(this, paramString);
      setStatus(PlaylistManagerStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", paramString);
      this.broadcaster.sendBroadcast(intent);
    } catch (IOException iOException) {
      iOException.printStackTrace();
      setStatus(PlaylistManagerStatus.ERROR_SAVING);
      broadcastError(paramString, (String)null);
      return;
    } 
  }
  
  /**
   * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
   */
  private void setStatus(PlaylistManagerStatus paramPlaylistManagerStatus) {
    this.status = paramPlaylistManagerStatus;
    SharedPreferences sharedPreferences = getSharedPreferences("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager", 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("STATUS", paramPlaylistManagerStatus.name());
        editor.commit();
      } 
    } 
  }
  
  private void broadcastError(String paramString1, String paramString2) {
    Intent intent = new Intent();
    intent.setAction("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // Sends the last status set, so setStatus must run before this.
    intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", paramString1); 
    if (paramString2 != null)
      intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.PLAYLIST_ID", paramString2); 
    this.broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper) {
    return (readStatus(paramContextWrapper) == PlaylistManagerStatus.EXPANDING);
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper) {
    PlaylistManagerStatus playlistManagerStatus = readStatus(paramContextWrapper);
    return (playlistManagerStatus == PlaylistManagerStatus.LOADING || playlistManagerStatus == PlaylistManagerStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper) {
    PlaylistManagerStatus playlistManagerStatus = readStatus(paramContextWrapper);
    return (playlistManagerStatus == PlaylistManagerStatus.SAVING || playlistManagerStatus == PlaylistManagerStatus.EXPANDING);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A save in progress is not cancelled on destroy; loads are.
    if (this.status != PlaylistManagerStatus.SAVING && this.storage != null && (this.storage.isPending() || this.storage.isRunning()))
      this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
      this.expander.cancel(); 
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent) {
    if (paramIntent == null)
      return; 
    String str1 = paramIntent.getAction();
    if ("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.action.LOAD".equals(str1)) {
      setStatus(PlaylistManagerStatus.LOADING);
      str1 = paramIntent.getStringExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME");
      // 86400000 ms is one day, used only when the extra is absent.
      long l = paramIntent.getLongExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if (str1 == null || "".equals(str1)) {
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
        broadcastError(str1, (String)null);
        return;
      } 
      Playlist playlist = loadPlaylist(str1, l);
      // Checked after loading, so a cancel during the load reports CANCELLED_LOADING even if a
      // playlist was built.
      if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
        broadcastError(str1, (String)null);
        return;
      } 
      if (playlist != null) {
        if (playlist != null) {
          paramIntent = new Intent();
          paramIntent.setAction("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.broadcast.PLAYLIST_LOADED");
          paramIntent.addCategory("android.intent.category.DEFAULT");
          // Set before the broadcast so receivers calling getCurrentPlaylist see the new playlist.
          currentPlaylist = playlist;
          paramIntent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", str1);
          paramIntent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
          this.broadcaster.sendBroadcast(paramIntent);
        } 
        return;
      } 
      paramIntent = new Intent();
      paramIntent.setAction("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      paramIntent.addCategory("android.intent.category.DEFAULT");
      paramIntent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.STATUS", this.status.name());
      paramIntent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", str1);
      this.broadcaster.sendBroadcast(paramIntent);
      return;
    } 
    if ("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.action.EXPAND".equals(str1)) {
      setStatus(PlaylistManagerStatus.EXPANDING);
      Playlist playlist1 = currentPlaylist;
      if (playlist1 == null) {
        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
        broadcastError((String)null, (String)null);
        return;
      } 
      // Id kept so later error broadcasts still name the source playlist.
      String playlistId = playlist1.playlistId;
      // All four array ids must be supplied. 0 is never a valid resource id, and getStringArray
      // throws NotFoundException for it.
      int i = paramIntent.getIntExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILES_RES_ID", 0);
      int j = paramIntent.getIntExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.TITLES_RES_ID", 0);
      int k = paramIntent.getIntExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int m = paramIntent.getIntExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String str = paramIntent.getStringExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME");
      // Saving after expanding needs the flag and a non-empty filename. A null filename passes
      // here and then fails in savePlaylist with ERROR_SAVING.
      boolean bool = ("".equals(str) || !paramIntent.getBooleanExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? false : true;
      Playlist playlist2 = null;
      if (this.cancelled) {
        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
        broadcastError((String)null, playlist1.playlistId);
        return;
      } else if (playlist1 != null) {
        Resources resources = getResources();
        if (resources != null) {
          this.expander = new Playlist.PlaylistExpander(playlist1.playlistId, playlist1.playlistName);
          if (this.expander != null) {
            String[] arrayOfString1 = resources.getStringArray(i);
            String[] arrayOfString2 = resources.getStringArray(j);
            String[] arrayOfString3 = resources.getStringArray(k);
            String[] arrayOfString4 = resources.getStringArray(m);
            this.expander.source = playlist1.source;
            this.expander.shuffleMode = playlist1.shuffleMode;
            this.expander.repeatMode = playlist1.repeatMode;
            this.expander.activityClassName = playlist1.activityClassName;
            playlist2 = this.expander.expandFrom(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          } 
        } 
      } 
      if (this.expander != null && this.expander.isCancelled()) {
        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
        broadcastError((String)null, playlistId);
        return;
      } 
      if (playlist2 != null) {
        setStatus(PlaylistManagerStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist2);
        if (playlist2 != null) {
          Intent intent = new Intent();
          intent.setAction("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          intent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = playlist2;
          intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.PLAYLIST_ID", playlist2.playlistId);
          this.broadcaster.sendBroadcast(intent);
        } 
        if (bool) {
          savePlaylist(playlist2, str);
          return;
        } 
      } else {
        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
        broadcastError((String)null, playlistId);
      } 
      return;
    } 
    if ("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.action.SAVE".equals(str1)) {
      setStatus(PlaylistManagerStatus.SAVING);
      // Saves whatever currentPlaylist holds; null gives ERROR_SAVING.
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME"));
      return;
    } 
    // CANCEL does nothing once it is dequeued here; it already took effect in onStartCommand.
    if ("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.action.CANCEL".equals(str1));
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2) {
    // Runs on the main thread, so the cancel reaches a load or expand still running in
    // onHandleIntent. The intent is still queued through super.
    if (paramIntent != null && "com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())) {
      this.cancelled = true;
      if (this.storage != null)
        this.storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
      if (this.expander != null)
        this.expander.cancel(); 
      stopSelf();
    } 
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
