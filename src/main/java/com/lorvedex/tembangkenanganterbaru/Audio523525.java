/*
 * Drives a screen that lists a fixed set of audio tracks and controls their playback through a
 * bound AudioService. The list is built in onCreate straight from resource arrays, or, when those
 * arrays need expanding, it is loaded, expanded and saved by Audio523525_PlaylistManager, whose
 * results come back as local broadcasts to PlaylistManagerReceiver. onStart binds the player
 * service and registers the receivers; playerConnection then matches the screen's playlist against
 * the service's with isSamePlaylist and fires any pending auto-play; onStop saves, unbinds and
 * unregisters in mirror order. Playback broadcasts drive the seek bar, times, title and play/pause
 * buttons, while shuffle and repeat choices are kept in a preferences file and pushed to both
 * playlists. Long-press menus set a track as ringtone, notification or alarm sound after
 * permission steps, share it, show its info in a managed dialog, or drive the cache service.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the adapter's item-click and
 * context-menu callback. A tapped row goes to onItemClick and then playTrack. A long-pressed row
 * gets its menu from onCreateItemContextMenu, and the chosen entry comes back through
 * onContextItemSelected with the row position as the item id.
 */
public class Audio523525 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed-dialog API. Id 2 is the filled track-info dialog. Id 3 is the
     * indeterminate progress dialog, whose onPrepareDialog starts the info lookup that later swaps
     * it for dialog 2.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it so that a
     * ringtone, notification or alarm request held in pendingType and pendingTrackIndex can resume
     * after the user returns.
     */
    private static final int SET_RINGTONE_REQ = 50;

    /**
     * Taken from the binder in playerConnection and set to null in onDestroy. Most uses check it
     * for null first, because clicks and broadcasts can arrive before the binding completes.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcast;
    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop,
     * so the null checks in onStart keep a second start from registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list shown in the RecyclerView. It can be a different object from the service's playlist
     * even when isSamePlaylist reports a match, which is why the binding and broadcast code
     * compare the two before handing either one over.
     */
    private Playlist playlist;
    /**
     * Set to false in onCreate and again after use. When true, onServiceConnected or
     * refreshTrackList plays track 0.
     */
    private boolean pendingAutoPlay;
    /**
     * Background cache reconciliation. onStop cancels it with interruption allowed and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track-info dialog, kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Passed to AppTitles.getTitle to build fallback share text when no track text is available.
     */
    int titleId = -1;
    /**
     * Vertical scroll of the track-info dialog. It is saved across recreation, restored after the
     * description is laid out, and reset to 0 when a fresh lookup result is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog. An empty or null artist, album, year, stream or
     * description field hides its heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static boolean enabled = true;
    /**
     * Static, so it is shared by every instance of this screen. isParentReachable asks it whether
     * a parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Track whose info is being fetched. A non-null value means a lookup is pending; it is saved
     * as a Parcelable so that a recreated screen reopens the progress dialog and restarts the
     * lookup.
     */
    AudioItem trackInfoItem;
    /**
     * Running info lookup. It is cancelled from the progress dialog's cancel listener and in
     * onDestroy, and set to null when a result is delivered.
     */
    TrackInfoTask<?> infoTask;
    /**
     * Saved and restored with the instance state. isNewStatus compares a stream uri with it to
     * decide whether to start a new network lookup or show empty stream info.
     */
    volatile String lastHtml;
    /**
     * True when the track arrays must be expanded by the playlist manager. In that case the list
     * is loaded, saved and refreshed through that service instead of being built synchronously in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;
    /**
     * Refresh menu item whose action view is expanded while the manager works. It is null until
     * the menu is created, and it stays null when refresh is not needed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress that came before the menu existed, so that
     * onCreateOptionsMenu can honor it. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is open. Its OK and cancel handlers clear it, and
     * onSaveInstanceState stores it so the dialog's state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Set-as request (1 ringtone, 2 notification, 3 alarm) held while a permission prompt is
     * answered, with pendingTrackIndex holding its row. The value -1 means nothing is pending, and
     * each dismissal path resets both fields.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Primary toolbar color last applied to the controls strip by onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. Stop handling
     * compares it with the no_track string to decide whether to blank the title, and it is saved
     * across recreation.
     */
    private String statusText;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * cacheService is set by cacheConnection when that binding completes. Until then the download,
     * queue and delete actions fall back to sending intents to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Reloaded from podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so quick mode taps replace the text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * ARGB tints for the control icons and texts; the 0xDF alpha gives about 87% opacity.
     * applyThemeColors replaces both values with colors derived from the toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * bindPending marks a bindService call whose connection has not arrived yet. It stops onStart
     * from binding twice and lets onStop unbind a binding that is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Feature switches for the context menu entries and the share action. In this class all of
     * them start as true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The seek bar is looked up again by updateControls and set to null in onStop, so
     * progressUpdater stops touching it once the screen is stopped.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Holds the visibility the blinker's next tick applies to the elapsed-time text.
     */
    private boolean blinkOn = false;
    /**
     * While playback is paused, the blinker's runnable toggles the elapsed-time text between
     * visible and invisible. stopBlinking stops it and forces the text visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkOn? View.VISIBLE: View.INVISIBLE));
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Created with the activity on the main thread. Task callbacks use it to post dialog changes
     * back to that thread.
     */
    private final Handler handler = new Handler();
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Display rotation read in onCreate; -1 until it is read.
     */
    private int rotation = -1;
    /**
     * Row index from the AutoPlayTrack intent extra. It is played once the service and the list
     * are both ready, then reset to -1 so that a reconnect does not restart it.
     */
    private int autoPlayTrack = -1;

    /**
     * Walks the playlist in the background and reconciles each track's cache record with the files
     * on disk and with the service's now-playing track. It reports whether any record changed, so
     * that the main thread can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Screen whose playlist, services and list the task reads. It has to be set before
         * execute, because doInBackground dereferences it on its first line.
         */
        Audio523525 activity;

        /**
         * Both branches apply the saved/downloaded reconciliation. With the player bound there are
         * two more steps: stale PLAYING or STREAMING marks are reset, and the current track's
         * record is set from live service state.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            // Becomes true as soon as one record is rewritten. The result is boxed as a Boolean
            // for onPostExecute.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isKeepCached();
                boolean queueEnabled = CacheSettings.autoDownloadQueued();
                if (activity.audioService != null) {
                    // True when the service holds this same playlist, whether it is playing,
                    // paused or stopped.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is in the service, AudioItem.empty() stands as the
                    // current item, so isSameTrack compares every row against that placeholder.
                    AudioItem currentItem = (isPlaying? activity.audioService.getCurrentItem(): AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        // Checked once per track, so a cancel(true) from onStop ends the pass at
                        // the next row.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);
                        // Tracks without a cache record are skipped by this block; only the
                        // current-track step below can touch them.
                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A record marked saved stays saved only while caching is on and its
                            // file name is non-empty and exists on disk. For example, turning
                            // keep-cached off makes the check false for every saved record, so
                            // each one is unmarked.
                            if (cacheItem.saved) {
                                boolean saved = (cacheEnabled && 
                                                 activity.cacheService != null && 
                                                 cacheItem.filename != null && 
                                                 cacheItem.filename.length() > 0 && 
                                                 new File(activity.cacheService.getFilePath(cacheItem.filename)).exists());
                                if (!saved) {
                                    activity.cacheService.setItemSaved(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean saved = (cacheEnabled && 
                                                 activity.cacheService != null && 
                                                 cacheItem.filename != null && 
                                                 cacheItem.filename.length() > 0 && 
                                                 new File(activity.cacheService.getFilePath(cacheItem.filename)).exists());
                                if (saved) {
                                    activity.cacheService.setItemSaved(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a queued record is handed to the download
                            // queue again, skipping items that are not downloadable and live
                            // streams.
                            if (queueEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A record still marked PLAYING or STREAMING for a track the
                                // service is not on is reset to STOPPED, so the row no longer
                                // shows it as active.
                                if (!isPlaying || !isCurrentItem) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track of this playlist gets STREAMING or PLAYING while sound
                        // is running and PAUSED while paused. A stopped service leaves the record
                        // as it is.
                        if (isPlaying && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the saved and downloaded reconciliation runs,
                    // and play-state marks are left untouched.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(trackIndex);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.saved) {
                                boolean saved = (cacheEnabled && 
                                                 activity.cacheService != null && 
                                                 cacheItem.filename != null && 
                                                 cacheItem.filename.length() > 0 && 
                                                 new File(activity.cacheService.getFilePath(cacheItem.filename)).exists());
                                if (!saved) {
                                    activity.cacheService.setItemSaved(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean saved = (cacheEnabled && 
                                                 activity.cacheService != null && 
                                                 cacheItem.filename != null && 
                                                 cacheItem.filename.length() > 0 && 
                                                 new File(activity.cacheService.getFilePath(cacheItem.filename)).exists());
                                if (saved) {
                                    activity.cacheService.setItemSaved(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the result of doInBackground. A cancelled task does not reach onPostExecute,
            // which is why onCancelled is separate.
            boolean changed = (Boolean)result;
            if (!isCancelled()) {
                // Redraws the rows only when a record changed and the task was not cancelled.
                if (changed) {
                    if (activity.trackList != null) {
                        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Runs when the AudioService binding completes. It adopts the service, reconciles the two
     * playlists, fires a pending auto-play and syncs the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the null checks that follow cover a
            // get() that returns null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Set before updateControls and playTrack so that playTrack updates the controls
            // instead of binding again.
            serviceBound = true;
            updateControls();
            // When the screen is returned to a paused track of this list, the blinking time
            // restarts.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty copy of this playlist, the screen
                // adopts the service's object and hands it to the adapter, so both sides share one
                // current index and playback state.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Clearing resumePosition and the resume request keeps the next play from
                        // jumping to an old offset.
                        audioService.resumePosition = 0;
                        audioService.setResumeRequested(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by the screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeRequested(false);
                }
                // An AutoPlayTrack index wins over pendingAutoPlay. Both are consumed here, so a
                // later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The icons are read back from preferences rather than from the adopted playlist.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for the cache service. It first switches the service to the audio_cache.dat
     * file, then passes this screen's own cache file name to mergeAndDeleteCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio523525_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache handle is dropped together with the binding.
            cacheHandle = null;
        }
    };

    private AudioCacheApi cacheHandle;

    /**
     * Mirrors playback broadcasts into the controls. Any broadcast that arrives while the service
     * is on another playlist is dropped by the first check, so another screen's playback does not
     * change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.lorvedex.tembangkenanganterbaru.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.STATE");
                intent.getIntExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets the seek bar and elapsed time, shows the play button and
                    // stops blinking. The title is blanked unless it already reads no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the incoming track's now-playing text and the pause button
                    // before audio starts, and zeroes the progress.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing goes through updateControls, which reads the new duration, sets the
                    // seek bar maximum and starts the one-second progress updater.
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts the blinking elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The rows show per-track playback state, so the list redraws after every state
                // change. trackList is used without a check here.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorvedex.tembangkenanganterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.lorvedex.tembangkenanganterbaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("com.lorvedex.tembangkenanganterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped, a title other than
                // no_track is blanked instead of replaced; for example, stopped with the title
                // "Song A", the new text is discarded and the title becomes empty.
                String text = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.lorvedex.tembangkenanganterbaru.broadcast.ERROR".equals(action)) {
                // The error message replaces the title when one is present; a missing message
                // leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorvedex.tembangkenanganterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvedex.tembangkenanganterbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded list replaces the screen's
     * playlist, a failed load triggers expansion, and an expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorvedex.tembangkenanganterbaru.Audio523525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service against the
                // old list. It is true when the service is bound and holds either no playlist or
                // the same one. For example, a null service gives false, a service holding another
                // screen's list gives false, and a service with no list gives true.
                boolean autoPlay = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // The current modes are read from preferences first, so the loaded list takes the
                // user's choices rather than the modes stored with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio523525_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshTrackList, so the new list already
                    // carries the service's current index and playback state when the adapter
                    // receives it.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // When the service was idle or on this same list, it also gets the new object
                    // directly and its resume position is cleared.
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.lorvedex.tembangkenanganterbaru.Audio523525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale cached list is rebuilt from the resource arrays through the
                // manager.
                expandPlaylist();
            } else if ("com.lorvedex.tembangkenanganterbaru.Audio523525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that no save request is sent (the
                // expand request already asks the manager to save) and the controls are not
                // refreshed. The refresh spinner is hidden whether or not a list arrived.
                boolean autoPlay = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio523525_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshItem();
            } else if (!"com.lorvedex.tembangkenanganterbaru.Audio523525.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorvedex.tembangkenanganterbaru.Audio523525.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistManagerStatus constant.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            // An expand error is the one status that changes the UI here: it stops
                            // the refresh spinner.
                            hideRefreshItem();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the controls and the list, restores dialog, title and refresh state, then starts the
     * playlist from resources or through the manager. Binding to the player waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart registers the receivers.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio523525_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own layout id instead of overriding it.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View musicControlsView = musicControls.inflate();
            if (musicControlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Buttons are found once here. updatePlayPauseButtons reuses the same fields and looks
        // them up only when they are still null.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The recycler must exist in audio_main, because the next line dereferences it.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // -1 marks "no title id read yet".
        if (titleId == -1) {
            titleId = AppTitles.getTitleId(this);
        }
        // True when the saved state had the info dialog open or a lookup in flight. It lowers the
        // playlist cache age below to 0.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // Keys read here must match those written by onSaveInstanceState.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once and also stored back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which disables auto-play of a chosen row.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // If the manager is already loading or expanding, for example across a rotation, the
        // screen waits for its broadcast instead of sending another request.
        if (!Audio523525_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio523525_track_types, R.array.Audio523525_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Cache age limit is one day (DAY_IN_MILLIS, 86,400,000 ms) on a normal start, and
                // 0 when the info dialog is showing or being fetched. needRefresh is set so the
                // refresh item appears.
                loadPlaylistCache(!showingTrackInfo && !trackInfoPending? DateUtils.DAY_IN_MILLIS: 0L);
            } else {
                // The list is built synchronously from the file, title, description and type
                // arrays and shown at once, with the saved modes applied.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio523525/playlist_963586_245788_523525";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, 
                                              R.array.Audio523525_track_files, 
                                              R.array.Audio523525_track_titles, 
                                              R.array.Audio523525_track_descriptions, 
                                              R.array.Audio523525_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.activityClassName = this.getClass().getName();
                playlist = tracksExpander.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are recomputed from the
            // arrays; a restored state keeps the values it saved.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio523525_track_types, R.array.Audio523525_track_files);
                needRefresh = playlistExpandable;
            }
            // The spinner reflects an expansion that is already running.
            if (Audio523525_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyThemeColors to take the active color from the toolbar theme instead of a
        // given content color.
        applyThemeColors(-1);
    }

    /**
     * Saves the info-dialog flags and texts, its scroll offset, the title and the refresh flags.
     * The keys must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending lookup is saved, so that onCreate reopens the progress path for the same
        // track.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open. Otherwise
        // the stored value is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Stores the list position and current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * When the screen returns from the background with an expandable list, the manager's last
     * status decides the follow-up. EXPANDED leads to another expansion, SAVED reloads the cached
     * list with a one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistManagerStatus status = Audio523525_PlaylistManager.readStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylistCache(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Marks that the activity is being retained for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to AudioService with the START action and registers the three local receivers. Each
     * step is guarded, so a repeated onStart does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                // BIND_AUTO_CREATE creates the service if needed, and the action and PLAYER_TYPE 0
                // travel in the bind intent.
                Intent intent = new Intent("com.lorvedex.tembangkenanganterbaru.audio.action.START", 
                                           null, 
                                           this, 
                                           AudioService.class);
                intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvedex.tembangkenanganterbaru.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvedex.tembangkenanganterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvedex.tembangkenanganterbaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvedex.tembangkenanganterbaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvedex.tembangkenanganterbaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvedex.tembangkenanganterbaru.Audio523525.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvedex.tembangkenanganterbaru.Audio523525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvedex.tembangkenanganterbaru.Audio523525.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvedex.tembangkenanganterbaru.Audio523525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvedex.tembangkenanganterbaru.Audio523525.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        // Redraws the controls from whatever state is known before the binding completes.
        updateControls();
    }

    /**
     * Mirror of onStart: it saves the list, cancels the cache task, unbinds, unregisters and drops
     * cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The save is skipped while the manager is already saving or expanding.
            boolean savingOrExpanding = Audio523525_PlaylistManager.isSavingOrExpanding(this);
            if (!savingOrExpanding) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds also when the connection never arrived, because bindService was already called.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so that the next start looks the views up again; progressUpdater stops once
        // seekBar is null.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and drops any pending progress request.
        hideRefreshItem();
    }

    /**
     * Stops a running info lookup and drops the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads the content ad into the same layout used by onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio523525_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Delegates to the static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A primary color of -1 means none was given, so the controls strip keeps its background. The
     * content color is applied to the icons either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int contentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contentColor);
    }

    /**
     * After the write-settings screen, a held request resumes through setTrackAsWithPermission if
     * writing is now allowed; otherwise it is dropped. The base class still receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SET_RINGTONE_REQ) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    setTrackAsWithPermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the player buttons and the shuffle and repeat indicators. Most service actions are
     * sent as startService intents built from the service's action strings.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the screen's list to the service and starts at its current index, or 0
            // with no list. Nothing happens until the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), 
                                               null, 
                                               this, 
                                               audioService.getClass());
                    intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex(): 0);
                    intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), 
                                            null, 
                                            this, 
                                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), 
                                            null, 
                                            this, 
                                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service is on this list, previous and next go through the service.
                // Otherwise the list's selection moves and the rows redraw, with no playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), 
                                            null, 
                                            this, 
                                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, 
                                   R.string.error_no_playlist, 
                                   Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), 
                                            null, 
                                            this, 
                                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, 
                                   R.string.error_no_playlist, 
                                   Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK: {
                        String message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        String message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds the long-press menu. The group id carries the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The info entry is added only when the row has an item to look up.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    // The ringtone entry needs telephony; devices reporting PHONE_TYPE_NONE do not
                    // get it.
                    if (hasPhoneService()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Entries that leave handled false fall through to the base class. The shuffle entries do so
     * even after applying the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, 
                           R.string.no_current_track, 
                           Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat entries need a list. Without one they are passed to the base class instead.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), 
                                        null, 
                                        this, 
                                        audioService.getClass()));
            }
        } else if (id == R.id.refresh) {
            // Saves the list position before expansion replaces the list.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.share) {
            String trackText = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0) {
                    // A no_track title is not shared as if it were a song.
                    if (!title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri()) {
                    if (trackText.length() > 0) {
                        // A space is added between title text and uri only when there is title
                        // text. For example, the title "Song A" with a shareable uri gives the
                        // listening_to text, a space, then the uri.
                        trackText += " ";
                    }
                    trackText += currentItem.uri;
                }
            } else {
                if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        trackText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
            }
            if (trackText.length() == 0) {
                trackText = getString(R.string.listening_to, AppTitles.getTitle(this, titleId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
            startActivity(shareIntent);
        } else {
            handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    /**
     * The group id picks the action and the item id is the track position. Handled groups: 6 info,
     * 1–3 set-as, 4 share, 11 download and play, 12 queue download, 13 cancel download, 14 and 15
     * play, 16 pause, 17 stop, 18 rewind, 19 delete from cache. Others go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            trackInfoItem = audioItem;
                            // Shows the progress dialog; its onPrepareDialog starts the lookup for
                            // trackInfoItem.
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                }
                case 1: {
                    if (ringtoneEnabled) {
                        // canWriteSettings is true below API 23. Otherwise the user is first asked
                        // to open the system write-settings screen.
                        if (canWriteSettings()) {
                            setTrackAsWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String title = buildNowPlayingText(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppTitles.getTitle(this, titleId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, 
                                               R.string.error_could_not_get_selected_item, 
                                               Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, 
                                           R.string.error_no_playlist, 
                                           Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Every PendingIntent here gets a new request code from IdGenerator,
                            // so one created earlier for an equal intent is not matched and
                            // reused.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The intent fired after the download asks AudioService to play this
                            // row. It carries the playlist id, the manager's action prefix, the
                            // title when present, and a PendingIntent that reloads the saved
                            // playlist file.
                            Intent doneIntent = new Intent("com.lorvedex.tembangkenanganterbaru.audio.action.PLAY", 
                                                           null, 
                                                           this, 
                                                           AudioService.class);
                            doneIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TRACK_INDEX", position);
                            doneIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                doneIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                            }
                            doneIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio523525_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                doneIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio523525_PlaylistManager.createLoadIntent(this, "Audio523525_playlist.json");
                            doneIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYLIST_LOAD_INTENT", 
                                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, 
                                                                                    requestCode, 
                                                                                    doneIntent, 
                                                                                    0);
                            // If no PendingIntent could be made, a toast is shown and the download
                            // is not requested.
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
                                        Toast.LENGTH_LONG).show();
                                break;
                            }
                            // With the cache service bound it is called directly; otherwise the
                            // same request is sent as a DOWNLOAD intent with autoplay set.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.lorvedex.tembangkenanganterbaru.AudioCache.action.DOWNLOAD", 
                                                                null, 
                                                                getApplicationContext(), 
                                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Queuing uses the same downloadable, non-stream check as download and
                        // play, but sends no autoplay intent.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent queueIntent = new Intent("com.lorvedex.tembangkenanganterbaru.AudioCache.action.DOWNLOAD", 
                                                                null, 
                                                                getApplicationContext(), 
                                                                AudioCacheService.class);
                                queueIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI", audioItem.uri);
                                queueIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY", false);
                                startService(queueIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the service's current track on this same
                // list.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (isCurrent) {
                            audioService.resumePosition = 0;
                            audioService.setResumeRequested(false);
                            startService(new Intent(audioService.getPauseAction(), 
                                                    null, 
                                                    this, 
                                                    audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (isCurrent) {
                            audioService.resumePosition = 0;
                            audioService.setResumeRequested(false);
                            startService(new Intent(audioService.getStopAction(), 
                                                    null, 
                                                    this, 
                                                    audioService.getClass()));
                        }
                    }
                    break;
                }
                // Rewind: the current row seeks to 0 in the service, and the row's saved progress
                // in the cache is reset to 0 when the cache is bound. The rows redraw if either
                // change happened.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean isCurrent = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                        if (isCurrent) {
                            audioService.resumePosition = 0;
                            audioService.setResumeRequested(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getTrackUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getTrackUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deleting uses the bound cache service, or a DELETE intent when it is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(audioItem.uri);
                            } else {
                                Intent removeIntent = new Intent("com.lorvedex.tembangkenanganterbaru.AudioCache.action.DELETE", 
                                                                 null, 
                                                                 getApplicationContext(), 
                                                                 AudioCacheService.class);
                                removeIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI", audioItem.uri);
                                startService(removeIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Every handled group returns true here, including those whose guards skipped the
            // action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * The managed-dialog API creates each id once and then reuses it, so the content is filled in
     * onPrepareDialog on each showing rather than here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater factory = LayoutInflater.from(this);
                int dialogLayoutId = R.layout.audio_track_info;
                // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = factory.inflate(dialogLayoutId, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog builds a new one. With no task running, cancelling only
                // dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For dialog 2 it fills the views from the trackInfo fields. For dialog 3 it starts the lookup
     * whose listener later calls showTrackInfoDialogIfReady.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text;
                        // An empty or missing title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView content = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream and description use the same pattern: heading,
                    // divider and text are shown only when the field is non-empty.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoArtist);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    content = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    content = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    content = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    content = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoDescription);
                            content.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the new description is
                            // laid out; scrolling before layout would be limited to the old
                            // content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
            // Copied into a final local so the posted runnables can use it after the field is
            // cleared.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                boolean isStream = item.trackType.isLiveStream();
                if (isStream) {
                    // A stream uri that differs from lastHtml starts a network lookup. Otherwise
                    // the dialog opens with empty stream info.
                    if (isNewStatus(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio523525_StreamInfoListener(this, item));
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfoDialogIfReady(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoListener callback = new Audio523525_TrackInfoResultListener(this, item);
                    // Bundled assets are read through an asset file descriptor; other uris go to
                    // FileInfoTask.
                    if (item.isLocalAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        try {
                            String fileSpec;
                            String assetFilename = item.uri;
                            // A screen recreated while its manager loads the list has none
                            // yet: its own folder holds the same assets.
                            String folder = playlist != null ? playlist.audioFolder : "Audio523525";
                            // An empty or null folder makes the uri the asset path; otherwise the
                            // path is folder/uri. For example, folder Audio523525 and uri song.mp3
                            // give Audio523525/song.mp3.
                            if (folder == null || "".equals(folder)) {
                                fileSpec = assetFilename;
                            } else {
                                fileSpec = folder + "/" + assetFilename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileSpec);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialogIfReady(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        infoTask = fileInfoTask;
                        fileInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed on the next main-thread
                // turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    /**
     * Inflates the options menu and keeps the share and refresh items according to the flags. The
     * refresh item is captured so the spinner can later expand it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown as an action with its icon when enabled and removed otherwise.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is captured only when refresh is needed, and a spinner requested before the
        // menu existed is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat sub-menu entries from the saved preferences each time the menu
     * opens. An unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                boolean isSequential = (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL);
                item = subMenu.findItem((isSequential? R.id.shuffle_mode_off: R.id.shuffle_mode_on));
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the set-as types passed to requestPermissions. A granted result
     * sets the held row as that sound. The held request is cleared after every result, including
     * codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * While the service is on this list, it copies duration, position, title and play state into
     * the controls. Otherwise it resets them to a stopped look with no_track.
     */
    private void updateControls() {
        // Looked up again on each call, so a recreated layout is picked up.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    int trackDuration = audioService.getDuration();
                    // The seek bar maximum is the duration in the service's unit, so progress and
                    // seekTo values are positions in that unit.
                    seekBar.setMax(trackDuration);
                    // The title comes from the service only when no title view has been found, no
                    // title is stored, or the title reads no_track, so an error text shown earlier
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int currentPosition;
                    String text;
                    // A position of -1 means unknown and shows as 0:00.
                    if ((currentPosition = audioService.getCurrentPosition()) != -1) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    if ((trackDuration = audioService.getDuration()) != -1) {
                        text = TimeFormatter.format(trackDuration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);
                    // Starts the one-second progress updater while sound is running; the updater
                    // reposts itself while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only user drags seek, and only while the
                // service is on this list; the time text follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormatter.format(progress);
                            setCurrentTimeText(text);
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The rows redraw so that no row keeps a playing mark.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping its current track and playback state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service still holds the screen's current list object, the index search
                // is skipped and the new list keeps its own index.
                if (!servicePlaylist.isSameObject(playlist)) {
                    // A service list for another playlist is left alone, and the method returns
                    // without handing anything to the service.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The new list's index comes from the service's current item. If the service's
                    // own index still points at that item, it is used as is; otherwise the item is
                    // searched by identity, then by uri. For example, index 4 holding the current
                    // item gives 4, while a miss on both searches gives -1 and leaves the new
                    // index alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a list, so row marks
                // survive the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no list, so the new list is installed either way.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Applies the mode to the service and the list, updates the icon, and stores the mode under
     * REPEAT_MODE for getRepeatMode. The toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so a getRepeatMode call right after sees the new
                // value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the shuffle mode to the screen's list and the service's list and reshuffles both.
     * The service list is skipped when it is the same instance, so one object is not shuffled
     * twice. The mode is stored under PLAYLIST_MODE.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null? audioService.getPlaylist(): null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = true;
                if (playlist != null) {
                    needsShuffle = !servicePlaylist.isSameInstance(playlist);
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes show the plain icon with the inactive tint, ONE_TRACK the repeat-one
     * icon with the active tint, and ALL_TRACKS the plain icon with the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorAttr = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(colorAttr);
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The view is looked up lazily; the text is silently dropped when the layout has no
     * time_current view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Example: title "Rain", no album, artist "X", year "1999" gives "Rain (X, 1999)". With a
     * shareable uri, the uri follows after a space. With no title, the uri alone is used. The
     * result is then passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {

        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The brackets are added only when at least one of album, artist and year is
                // non-empty, with commas between the parts present.
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder metadataBuilder = new StringBuilder();
                    metadataBuilder.append(title).append(" (");
                    if (hasAlbum) {
                        metadataBuilder.append(album);
                        if (hasArtist) {
                            metadataBuilder.append(", ").append(artist);
                        }
                        if (hasYear) {
                            metadataBuilder.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        metadataBuilder.append(artist);
                        if (hasYear) {
                            metadataBuilder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        metadataBuilder.append(year);
                    }
                    metadataBuilder.append(")");
                    title = metadataBuilder.toString();
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * statusText is stored even when the view is missing, so the text survives into
     * onSaveInstanceState and the stop checks.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the RingtoneManager type to its label and throws IllegalArgumentException for any other
     * value.
     */
    private String getTypeLabel(int type) {
        int stringResourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringResourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringResourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringResourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        
        return getString(stringResourceId);
    }

    /**
     * Asks the manager to load the saved playlist file if it is not older than cacheTime; the
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistCache(long cacheTime) {
        Intent intent = new Intent("com.lorvedex.tembangkenanganterbaru.Audio523525.PlaylistManager.action.LOAD", 
                                   null, 
                                   this, 
                                   Audio523525_PlaylistManager.class);
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", "Audio523525_playlist.json");
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTime);
        startService(intent);
    }

    /**
     * Hands the manager a list built with this screen's path, source and modes but with no tracks
     * added, then asks it to expand the four resource arrays and save the result. The spinner
     * starts right away and PlaylistManagerReceiver stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvedex.tembangkenanganterbaru.Audio523525.PlaylistManager.action.EXPAND", 
                                   null, 
                                   getApplicationContext(), 
                                   Audio523525_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio523525/playlist_963586_245788_523525";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        // The manager reads this list from its static slot, so the slot is filled before
        // startService.
        Audio523525_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio523525_track_files);
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio523525_track_titles);
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio523525_track_descriptions);
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio523525_track_types);
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", "Audio523525_playlist.json");
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Creates or updates the adapter, scrolls to the saved row, and then runs a pending auto-play
     * once the service is bound.
     */
    private void refreshTrackList() {
        int position;
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            int layoutId = R.layout.audio_list_row_audio523525;
            trackList.setAdapter(new PlaylistAdapter(this, 
                                                     this, 
                                                     this, 
                                                     playlist, 
                                                     layoutId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState; with no saved value the list opens at row
            // 0.
            position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Auto-play starts only when the service is stopped, or paused on another
                    // list, so a running or paused session of this list is not restarted.
                    // autoPlayTrack is consumed either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (pendingAutoPlay) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With nothing pending there is no flag to clear.
                    return;
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Shows pause only when the caller reports playing and the service is on this list; otherwise
     * play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the list's
     * playback state and current index, in this activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = 0;
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition != RecyclerView.NO_POSITION) {
                position = firstVisibleItemPosition;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The second permission step, after write-settings: it checks storage permission. The set-as
     * type is passed as the request code, so onRequestPermissionsResult knows which sound to set.
     * When permission is already granted, the sound is set at once and the held request cleared.
     */
    private void setTrackAsWithPermission(int type, int index) {
        pendingType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the explanation dialog comes before the
            // request. OK asks for the permission, and any other answer drops the held request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch(whichButton){
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio523525.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Audio523525.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1: {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, that storage is mounted, a list exists, the index is valid, the item is
     * not a live stream, and a ringtone has telephony. It then hands the item, folder and type to
     * SetRingtoneService, and each failed check shows its own toast.
     */
    private void setTrackAs(int index, int type) {
        boolean mounted;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mounted = true;
        } else {
            mounted = false;
        }
        if (mounted) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The first permission step: it explains the need and opens ACTION_MANAGE_WRITE_SETTINGS for
     * this package, with SET_RINGTONE_REQ so onActivityResult can resume. Cancel or back drops the
     * held request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch(whichButton) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorvedex.tembangkenanganterbaru"));
                        startActivityForResult(intent, SET_RINGTONE_REQ);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Returns false only when the telephony manager reports PHONE_TYPE_NONE. A missing telephony
     * manager counts as having service.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            int phoneType = telMgr.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasService = false;
            }
        }
        return hasService;
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * SHUFFLE changes only the tint and keeps whatever drawable is shown; other modes restore the
     * shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The stored preference wins, with SEQUENTIAL as its default. valueOf throws for a stored name
     * that is not a mode. The list and service fallbacks are used only when no preferences object
     * is returned.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup order as getPlaylistMode, with OFF as the default stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Mode choices live in this named preferences file, separate from getPreferences, which
     * savePlaybackState and refreshTrackList use for the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.lorvedex.tembangkenanganterbaru.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Posted on the seek bar once a second while the service plays. It stops rescheduling when
     * playback stops, and it does nothing after onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    String text;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Needs the time view to have been found, because it forces that view visible again after
     * stopping the blinker.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The manager reads the list from its static slot, so setLoadedPlaylist must run before
     * startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvedex.tembangkenanganterbaru.Audio523525.PlaylistManager.action.SAVE", 
                                   null, 
                                   this, 
                                   Audio523525_PlaylistManager.class);
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", "Audio523525_playlist.json");
        Audio523525_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns "audio_event".
     */
    static private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * With stream info, the title gets the song title after a blank line, and the stream text
     * lists status, current and unique listeners, peak, maximum and bitrate, one per line. Without
     * it, only the item's title is used. Artist, album and year are cleared and the description
     * comes from the item.
     */
    private void showTrackInfo(AudioItem audioItem, ShoutcastInfo info) {
        if (info != null) {
            if (info != ShoutcastInfo.empty()) {
                String newLine = System.getProperty("line.separator");
                trackInfoTitle = (info.getSongTitle().length() > 0? audioItem.title + newLine + newLine + info.getSongTitle(): audioItem.title);
                StringBuilder shoutcastInfoBuilder = new StringBuilder();
                // The status reads online for any non-zero info.status and offline for 0.
                trackInfoShoutcast = shoutcastInfoBuilder.append(getString((info.status != 0? R.string.metadata_status_online: R.string.metadata_status_offline))).append(newLine).append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newLine).append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newLine).append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newLine).append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
            } else {
                trackInfoTitle = audioItem.title;
                trackInfoShoutcast = "";
            }
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * If the menu does not exist yet, the request is remembered in progressPending for
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Clears a pending request as well, so a later menu creation does not start the spinner.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Reuses one toast object, so each new message replaces the text on screen.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, and it tells them apart by whichButton.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio523525.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A color of -1 takes the active color from the toolbar theme; otherwise the given color is
     * used. The inactive color is derived from the active one when a toolbar theme exists and
     * equals it when none does. Play, pause, previous, next, title and times use the active color,
     * and shuffle and repeat use the inactive one until their icons are updated.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int id = ThemeUtils.resolveResourceId(Audio523525.this, R.attr.toolbar_theme);
            if (id != 0) {
                color = ThemeUtils.getToolbarTextColor(ThemeUtils.createThemedContext(Audio523525.this, id));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int id = ThemeUtils.resolveResourceId(Audio523525.this, R.attr.toolbar_theme);
        if (id != 0) {
            color = ThemeUtils.getToolbarInactiveColor(ThemeUtils.createThemedContext(Audio523525.this, id), activeColor);
            inactiveColor = color;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * False for a null uri or one equal to lastHtml, so a repeat request for the same stream skips
     * the network lookup.
     */
    private boolean isNewStatus(String uri) {
        return ((uri != null) &&
                !uri.equals(lastHtml));
    }

    /**
     * Delivery point for lookup results. It clears the pending task and item at once, then posts
     * the swap from the progress dialog to the info dialog to the main thread, with the scroll
     * reset to the top.
     */
    void showTrackInfoDialogIfReady(final AudioItem audioItem, final ShoutcastInfo info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    showTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewStatus(audioItem.uri);
                }
            });
        }
    }

    /**
     * Ends the track-info lookup: the task and its item are dropped.
     */
    void resetTrackInfo() {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * Dialog 2's views are refilled from the trackInfo fields by onPrepareDialog when it is shown.
     */
    void updateTrackInfoViews() {
    }

    /**
     * Sends the next shown info dialog to the top of its content.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Sets the list index, then asks the service to play that row. The item comes from the
     * adapter, so an index the adapter cannot resolve does nothing. When the service is not bound
     * yet, it binds with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = (adapter != null? adapter.getItem(index): null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeRequested(false);
            Intent intent = new Intent(audioService.getPlayAction(), 
                                       null, 
                                       this, 
                                       audioService.getClass());
            intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

}
