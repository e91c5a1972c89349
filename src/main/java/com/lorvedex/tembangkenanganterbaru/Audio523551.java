/*
 * Shows a bundled audio playlist in a RecyclerView with a player bar, and drives playback by
 * sending start-service intents to a bound AudioService. On create the activity either builds the
 * playlist directly from string-array resources, or asks Audio523551_PlaylistManager to load or
 * expand it. The manager answers with local broadcasts, and PlaylistManagerReceiver then installs
 * the list, reconciles it with the service's list and redraws the rows. onStart binds the service
 * and registers three local receivers; onStop unbinds them, cancels the cache sync task and saves
 * the playlist. Context-menu actions cover track info, ringtones behind a two-step permission
 * chain, sharing and cache downloads, while shuffle and repeat modes live in shared preferences
 * and are re-read whenever indicators or menus refresh.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.Manifest;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.telephony.TelephonyManager;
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
 * The activity is its own click listener for the player-bar buttons and its own item-click and
 * context-menu listener for the list, because refreshPlaylistView passes this for all three roles
 * when it creates the PlaylistAdapter.
 */
public class Audio523551 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Context-menu group ids. onContextItemSelected switches on the group id and reads the track
     * position back from the item id, so every entry must be added with its list position as the
     * item id. The values must stay distinct from each other, since the group alone selects the
     * action.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_TRACK = 11;
    private static final int MENU_GROUP_QUEUE_TRACK = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD_TRACK = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_TRACK2 = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESTART_TRACK = 18;
    private static final int MENU_GROUP_DELETE_TRACK = 19;

    /**
     * Sound-type codes kept in pendingRequestCode and passed as the runtime-permission request
     * code, so onRequestPermissionsResult can map a grant back to the sound type.
     * requestRingtoneAccess translates them to RingtoneManager types; they are not RingtoneManager
     * constants themselves.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;

    /**
     * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog flow; SETTINGS_REQUEST_CODE is
     * the request code that onActivityResult matches after the write-settings screen returns.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final int SETTINGS_REQUEST_CODE = 50;
    /**
     * Playlist file name that every load, save and expand request to the playlist manager carries,
     * so all of them work on the same stored list.
     */
    private static final String FILENAME = "Audio523551_playlist.json";

    private static boolean enabled = true;
    /**
     * Shared across instances and consulted only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Obtained from the binder in serviceConnection and cleared in onDestroy; it stays null until
     * the first connection, which is why nearly every playback path checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set only through cacheConnection; when it is null, the download, queue and delete actions
     * fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation task, cancelled in onStop.
     */
    private AudioCacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Track-info dialog contents. showTrackInfo fills them, onPrepareDialog renders them, and
     * onSaveInstanceState with onCreate carry them across recreation, so the dialog can be rebuilt
     * without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. The INFO menu action sets it, and onPrepareDialog reads it
     * to start the fetch; it is saved under "GettingTrackInfo", and a recreated activity treats a
     * restored value as a fetch in progress.
     */
    AudioItem currentItem;
    TrackInfoTask pendingTask;
    /**
     * Compared with a track URI by isNewErrorHtml; a live stream whose URI equals it skips the
     * stream query and shows empty info. Marked volatile because it is read and written from more
     * than one thread.
     */
    volatile String lastErrorHtml;
    private boolean playlistExpandable;
    private boolean resumeAutoPlay;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshAnimating records an animation request made before the options menu exists, so
     * onCreateOptionsMenu can replay it; needRefreshAction decides whether the refresh item stays
     * in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * stationId is resolved once in onCreate and used for share text. The pending pair remembers
     * which sound type and track a ringtone request is for while permission dialogs or the
     * settings screen are open; -1 in either means nothing is pending.
     */
    int stationId = -1;
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Initial colours, replaced by applyToolbarTheme, which onCreate always calls and
     * onToolbarSwatchReady calls again; normalColor marks active controls and accentColor marks
     * inactive shuffle or repeat states.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind whose connection never arrived is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, on the main thread, and used to post dialog work
     * there from task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first runs with both a service and a playlist
     * plays it and resets it to -1, so it plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Negative positions are ignored. Otherwise the same path as the PLAY_TRACK menu groups runs,
     * which also computes the analytics strings without using them.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. Each entry carries the row position as its item id for
     * onContextItemSelected, and an invalid position or a missing playlist produces an empty menu.
     * The header falls back to a generic title when the row has no item, and the info entry is
     * offered only for real items.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices that report a phone type, matching the later
        // check in startSetRingtoneService.
        if (ringtoneEnabled && hasPhoneService())
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * Asks the playlist manager service to load the stored playlist, passing maxAgeMilliseconds as
     * its MAX_AGE_MILLISECS extra. onCreate passes 0 when track info was showing or being fetched
     * and a day otherwise, and onRestart passes a day. The reply arrives in
     * PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent playlistManagerIntent = new Intent("com.lorvedex.tembangkenanganterbaru.Audio523551.PlaylistManager.action.LOAD", null,
                this, Audio523551_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", FILENAME);
        playlistManagerIntent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistManagerIntent);
    }

    /**
     * Shows refresh progress by expanding the refresh action view. If the menu has not been
     * created yet, the request is only recorded in refreshAnimating, and onCreateOptionsMenu
     * starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Also clears refreshAnimating, so a menu created later does not restart an animation that has
     * already ended.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    /**
     * Play the track at the indicated position.
     * @param position The position of the track to play.
     */
    private void playTrackAt(int position) {
        // The selection is moved before the service check, so the list shows the tapped row as
        // current even when no service is connected yet.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null? adapter.getItem(position) : null;

        // Nothing is sent when the adapter has no item at that position or the service is not
        // connected.
        if (item == null || audioService == null)
            return;

        // The service gets this activity's playlist, with the resume position zeroed and resume
        // turned off, so the chosen track starts from its beginning.
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        audioService.setResumeRequested(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TRACK_INDEX", position);
        startService(playIntent);

        // Dropping the cached title view makes updatePlaybackControls treat the title as unset and
        // reload it from the service's now-playing text.
        trackTitleView = null;

        // If the service is not bound yet, binding with the same play intent lets
        // onServiceConnected refresh the controls once the connection arrives.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackControls();
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference that get() dereferences, and the result may be null,
            // which is why the code below re-checks audioService.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            updatePlaybackControls();

            // When this activity's playlist is the one in the service and playback is paused, the
            // current-time text starts blinking again.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Reconciles playlists. An empty or missing service list is replaced by ours. If the
            // service already holds the same logical playlist, the activity adopts the service's
            // instance, so both share one current index and state, and the adapter is pointed at
            // it. A different playlist is left in the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null || servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeRequested(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setResumeRequested(false);

                    // Update the adapter so that it uses the most recent Playlist
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Pending auto-play runs here when the service arrives after the playlist.
                // autoPlayTrack wins over resumeAutoPlay, which plays index 0, and both are
                // cleared so refreshPlaylistView does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeAutoPlay = false;
                } else if (resumeAutoPlay) {
                    playTrackAt(0);
                    resumeAutoPlay = false;
                }
            }

            // Indicators follow the saved preference values rather than the service's modes.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the cache service is moved to the shared "audio_cache.dat" file and
            // the activity-specific cache file is merged into it and deleted.
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio523551_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clearing cacheHandle on disconnect keeps a stale cache API from being used
            // afterwards.
            cacheHandle = null;
        }
    };

    /**
     * Background pass that makes each playlist item's cache record agree with the keep-cached
     * setting, the files on disk and the current playback state. doInBackground returns whether
     * any record changed, and onPostExecute redraws the list only then. The task reads the
     * activity's fields from a worker thread through its activity field.
     */
    final class AudioCacheSyncTask extends AsyncTask {
        Audio523551 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(Object[] params) {
            Boolean changed = false;

            // Nothing is reconciled without both a playlist and a cache service; the result is
            // then false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.isKeepCached();
                boolean autoDownload = CacheSettings.autoDownloadQueued();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used for the
                    // current item. Every use of isCurrentTrack below is combined with
                    // isCurrentPlaylist, so no row is treated as current in that case.
                    AudioItem currentItem = isCurrentPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
                    AudioItem sourceItem;
                    String itemUri;
                    boolean isCurrentTrack;
                    CacheItem file;
                    CacheItem.CacheState cacheState;
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;

                        sourceItem = activity.playlist.getItem(i);

                        if (sourceItem == null)
                            continue;

                        itemUri = sourceItem.uri;
                        isCurrentTrack = sourceItem.isSameTrack(currentItem);

                        if (activity.cacheService.isDownloaded(itemUri)) {
                            file = activity.cacheService.getItem(itemUri);

                            // A saved record stays saved only when keep-cached is on and its file
                            // still exists; otherwise the saved flag is cleared. Example:
                            // keepCached false and a saved file, so it becomes unsaved and changed
                            // is true.
                            if (file.saved) {
                                if (!(keepCached && activity.cachedFileExists(file.filename))) {
                                    activity.cacheService.setItemSaved(itemUri, false);
                                    changed = true;
                                }
                            } else if (file.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.cachedFileExists(file.filename)) {
                                    activity.cacheService.setItemSaved(itemUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            cacheState = file.state;

                            // Queued records are re-enqueued only when auto-download is on and the
                            // track is downloadable and not a live stream. PLAYING or STREAMING
                            // records that are not the service's current track are set to STOPPED,
                            // which clears play markers left from an earlier session.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (sourceItem.isDownloadable() && !sourceItem.trackType.isLiveStream())
                                    activity.cacheService.enqueueDownload(sourceItem.uri);
                            } else if (cacheState == CacheItem.CacheState.PLAYING ||  cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlaylist || !isCurrentTrack) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current track always gets its live state, STREAMING or
                        // PLAYING while playing and PAUSED while paused, even when it was never
                        // downloaded. Other service states leave the record untouched.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the saved and downloaded records are
                    // reconciled, and the continue statements skip the changed flag when nothing
                    // needed updating.
                    AudioItem sourceItem;
                    String itemUri;
                    CacheItem file;
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; ++i) {
                        if (isCancelled())
                            break;

                        sourceItem = activity.playlist.getItem(i);

                        if (sourceItem == null)
                            continue;

                        itemUri = sourceItem.uri;

                        if (activity.cacheService.isDownloaded(itemUri)) {
                            file = activity.cacheService.getItem(itemUri);

                            if (file.saved) {
                                if (keepCached && activity.cachedFileExists(file.filename))
                                    continue;

                                activity.cacheService.setItemSaved(itemUri, false);
                            } else {
                                if (file.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (keepCached && activity.cachedFileExists(file.filename)) {
                                    activity.cacheService.setItemSaved(itemUri, true);
                                } else {
                                    activity.cacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService svc = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean built in doInBackground. A cancelled task never refreshes
            // the list, even if records already changed.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Toggles the current-time text between visible and invisible on each tick while playback is
     * paused. blinkVisible is flipped after it is applied, so the ticks alternate. resetBlinker
     * stops the ticks and forces the text visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible?
                                View.VISIBLE : View.INVISIBLE
                );

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time, then reposts itself after 1000 ms while the service
     * reports playing. The loop ends by itself once playback stops, the service is gone or onStop
     * has cleared seekBar. A position of -1 means none and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(formatTime(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // Repeat every second
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Fills and shows the track-info dialog. Task callbacks may call it off the main thread, so
     * all dialog work is posted to handler. pendingTask and currentItem are cleared first so that
     * neither a progress-dialog cancel nor a saved state restarts the fetch.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        currentItem = null;

        if (handler == null)
            return;

        handler.post(new Runnable() {
            @Override
            public final void run() {
                // The progress dialog is removed before the info dialog is shown, so only one of
                // the two is ever on screen.
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                String programInfo;

                // ShoutcastInfo.empty() is compared by identity and stands for no stream data.
                // With a song title, the two parts are joined by two line separators: a title of
                // "Radio" and a song of "Hit" give "Radio", a blank line, then "Hit".
                if (info != null && info != ShoutcastInfo.empty()) {
                    String newline = System.getProperty("line.separator");

                    if (info.getSongTitle().length() > 0)
                        trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                    else
                        trackInfoTitle = item.title;

                    // Status reads online for any nonzero status, followed by lines for current
                    // and unique listeners, peak listeners, maximum listeners and bitrate.
                    programInfo =
                            getString(info.status != 0?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline)
                                    + newline +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                    + newline +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners)
                                    + newline +
                                    getString(R.string.metadata_max_listeners, info.maxListeners)
                                    + newline +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    programInfo = "";
                }

                trackInfoShoutcast = programInfo;
                // Artist, album and year are emptied so onPrepareDialog hides those sections, and
                // the scroll position is reset to the top.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewErrorHtml(item.uri);
            }
        });
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist. When both
     * hold the same instance, the service list is not shuffled a second time. The mode is then
     * committed to preferences under PLAYLIST_MODE, which the indicator, the menu and later
     * playlist loads read back. A toast appears only for a non-empty message, and options-menu
     * callers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null)?
                audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.isSameInstance(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Tints the shuffle button. SEQUENTIAL shows the shuffle icon in accentColor (inactive), and
     * SHUFFLE keeps the current drawable in normalColor; any other mode is drawn as inactive and
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int color;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the repeat mode before the playlist, so a service whose playlist is a
     * different list still follows the choice. The mode is then committed to preferences under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the repeat icon in accentColor, ONE_TRACK shows the repeat-one icon in
     * normalColor, and ALL_TRACKS shows the repeat icon. For ALL_TRACKS the later SRC_IN filter
     * replaces the colorPrimary filter, so that icon also ends up in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color;

            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Dispatches on the menu group, with the track position taken from the item id. An item id of
     * -1 and unknown groups go to the superclass. Every shown group returns true even when its
     * guards stop it early, so the menu event counts as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent sendIntent;
        AudioItem audioItem;
        AudioCacheService svc;
        Playlist pl;
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_PLAY_TRACK2:
                playTrackAt(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this same playlist and the chosen row
            // is its current index; other rows are ignored.
            case MENU_GROUP_PAUSE_TRACK:
                if (audioService == null)
                    break;

                pl = playlist;

                if (pl == null)
                    break;

                if (!pl.isSamePlaylist(audioService.getPlaylist()))
                    break;

                if (!pl.isCurrentIndex(position))
                    break;

                audioService.resumePosition = 0;
                audioService.setResumeRequested(false);

                sendIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(sendIntent);
                break;
            case MENU_GROUP_STOP_TRACK:
                if (audioService == null)
                    break;

                pl = playlist;

                if (pl == null)
                    break;

                if (!pl.isSamePlaylist(audioService.getPlaylist()))
                    break;

                if (!pl.isCurrentIndex(position))
                    break;

                audioService.resumePosition = 0;
                audioService.setResumeRequested(false);

                sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(sendIntent);
                break;
            // Restart seeks the service to 0 when the row is the one playing, and resets the
            // cached progress for the row's URI whenever the cache service is bound. The list is
            // redrawn if either happened.
            case MENU_GROUP_RESTART_TRACK:
                if (audioService == null || playlist == null)
                    break;

                boolean restarting = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    restarting = true;
                    audioService.resumePosition = 0;
                    audioService.setResumeRequested(false);
                    audioService.seekTo(0);
                }

                if (cacheService != null) {
                    String uri = playlist.getTrackUri(position);
                    cacheService.setProgress2(uri, 0);
                    restarting = true;
                }

                if (restarting) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;
            // Only the item is stored here; onPrepareDialog for the progress dialog reads
            // currentItem and starts the matching background fetch.
            case MENU_GROUP_INFO:
                audioItem = (playlist != null)? playlist.getItem(position) : null;

                if (audioItem == null)
                    break;

                audioItem.trackType.isLiveStream();
                currentItem = audioItem;

                showDialog(DIALOG_TRACK_INFO_PROGRESS);
                break;
            // Ringtone, notification and alarm sounds follow one path: if the app may write system
            // settings, the storage-permission step runs at once; otherwise the user is first sent
            // to the write-settings screen.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings())
                        requestRingtoneAccess(RINGTONE_TYPE_RINGTONE, position);
                    else
                        requestSettingsAccess(RINGTONE_TYPE_RINGTONE, position);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSystemSettings())
                        requestRingtoneAccess(RINGTONE_TYPE_NOTIFICATION, position);
                    else
                        requestSettingsAccess(RINGTONE_TYPE_NOTIFICATION, position);
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSystemSettings())
                        requestRingtoneAccess(RINGTONE_TYPE_ALARM, position);
                    else
                        requestSettingsAccess(RINGTONE_TYPE_ALARM, position);
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // getListeningText always wraps its text in the listening_to string,
                            // so the fallback to the app title applies only if that wrapped text
                            // comes back empty.
                            String listeningText = getListeningText(audioItem);

                            if (listeningText.length() == 0) {
                                listeningText =
                                        getString(R.string.listening_to,
                                                AppTitles.getTitle(this, stationId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        } else {
                            sendIntent = null;
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        sendIntent = null;
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            // Download-then-play. A PLAY intent for this track, with the playlist id, the manager
            // prefix, the title and a pending playlist-load intent, is wrapped in a PendingIntent
            // and given to the cache service, which can fire it when the download completes.
            case MENU_GROUP_DOWNLOAD_TRACK:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator. Android
                        // treats PendingIntents with equal intents and equal request codes as one,
                        // and extras do not count, so distinct codes keep every download's
                        // auto-play intent separate.
                        int autoPlayPendingIntentId = IdGenerator.nextId();
                        pl = playlist;
                        String trackTitle = audioItem.title;

                        sendIntent = new Intent("com.lorvedex.tembangkenanganterbaru.audio.action.PLAY", null, this, AudioService.class);
                        sendIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TRACK_INDEX", position);
                        sendIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYER_TYPE", 0);

                        if (pl != null)
                            sendIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYLIST_ID", pl.playlistId);

                        sendIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio523551_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                            sendIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TITLE", trackTitle);

                        Intent loadIntent = Audio523551_PlaylistManager.createLoadIntent(this, FILENAME);

                        sendIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(
                                this, autoPlayPendingIntentId, sendIntent, 0
                        );

                        if (autoPlayPendingIntent != null) {
                            svc = cacheService;

                            // With the cache service bound, download is called directly; otherwise
                            // the same request is sent as a DOWNLOAD intent, with the
                            // PendingIntent in its AUTOPLAY_INTENT extra.
                            if (svc != null) {
                                svc.download(
                                        audioItem.uri,
                                        false, true, autoPlayPendingIntent
                                );
                            } else {
                                sendIntent = new Intent("com.lorvedex.tembangkenanganterbaru.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                sendIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI", audioItem.uri);
                                sendIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY", true);
                                sendIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(sendIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                            return true;
                        }
                    }
                }
                break;
            // Queueing accepts only downloadable, non-live items. Such items return true right
            // away, whether the bound service took them or an intent was sent.
            case MENU_GROUP_QUEUE_TRACK:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        svc = cacheService;

                        if (svc != null) {
                            svc.enqueueDownload(audioItem.uri);
                        } else {
                            sendIntent = new Intent("com.lorvedex.tembangkenanganterbaru.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            sendIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI", audioItem.uri);
                            sendIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY", false);
                            startService(sendIntent);
                        }

                        return true;
                    }
                }
                break;
            // Cancelling needs a bound cache service and has no intent fallback, unlike download
            // and delete.
            case MENU_GROUP_CANCEL_DOWNLOAD_TRACK:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case MENU_GROUP_DELETE_TRACK:
                if (playlist != null) {
                    audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        svc = cacheService;

                        if (svc != null) {
                            svc.deleteFromCache(audioItem.uri);
                        } else {
                            sendIntent = new Intent("com.lorvedex.tembangkenanganterbaru.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            sendIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI", audioItem.uri);
                            startService(sendIntent);
                        }

                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * True whenever the service holds the same logical playlist as this activity, whatever its
     * playback state; callers use it to tell whether service events and controls concern this
     * list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private static String formatTime(int millisec) {
        return TimeFormatter.format(millisec);
    }

    /**
     * False for a missing cache service or an empty name; otherwise it checks for the file at the
     * path the cache service builds from the name.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Null never counts as new. Callers pass a track URI, so a URI equal to lastErrorHtml counts
     * as already seen.
     */
    private boolean isNewErrorHtml(String html) {
        return (html != null) && !html.equals(lastErrorHtml);
    }

    /**
     * Builds the share text "title (album, artist, year)", listing only the non-empty parts.
     * Example: title "Song", no album, artist "Ann" and year "1999" give "Song (Ann, 1999)". A
     * shareable URI is appended after a space. Without a title the text is the bare URI, and
     * without either it is empty. The result is always passed through the listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String listeningText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean includeAlbum = album != null && album.length() > 0;
                boolean includeArtist = artist != null && artist.length() > 0;
                boolean includeYear = year != null && year.length() > 0;

                if (includeAlbum || includeArtist || includeYear) {
                    title = title + " (";

                    if (includeAlbum) {
                        title = title + album;

                        if (includeArtist) {
                            title = title + ", " + artist;
                        }

                        if (includeYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (includeArtist) {
                            title = title + artist;

                            if (includeYear) {
                                title = title + ", " + year;
                            }
                        } else {
                            if (includeYear) {
                                title = title + year;
                            }
                        }
                    }

                    title = title + ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0)
                        title = title + " ";

                    title = title + item.uri;
                }

                listeningText = title;
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                    listeningText = item.uri;
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Both buttons share one listener, which must switch on the button id; cancelling the dialog
     * calls cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A single Toast is reused, so quick repeated toggles replace its text instead of queueing
     * several messages.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Sets normalColor and accentColor and tints the player bar. Passing -1 means the toolbar
     * theme attribute supplies the text colour; if that attribute does not resolve, the previous
     * normalColor stays. accentColor is the theme's inactive colour derived from normalColor, or
     * normalColor itself when no theme resolves. Shuffle and repeat receive accentColor here, and
     * their indicator updates may later recolour them.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                textColor = ThemeUtils.getToolbarTextColor(ThemeUtils.createThemedContext(this, resId));
                normalColor = textColor;
            }
        } else {
            normalColor = textColor;
        }

        accentColor = normalColor;

        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            accentColor = ThemeUtils.getToolbarInactiveColor(ThemeUtils.createThemedContext(this, resId), normalColor);
        }

        ImageView imageView;
        TextView textView;

        imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null)
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null)
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.track_title);

        if (textView != null)
            textView.setTextColor(normalColor);

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null)
            textView.setTextColor(normalColor);

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null)
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null)
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null)
            textView.setTextColor(normalColor);
    }

    /**
     * Writes the first completely visible row (0 when none is) as "listIndex" to the activity's
     * own preferences, which refreshPlaylistView reads to restore scrolling, together with the
     * playlist's playback state and current index. This file is separate from the one getPrefs
     * returns.
     */
    private void savePlaybackPosition() {
        if (layoutManager == null)
            return;

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (firstVisible == -1) {
            firstVisible = 0;
        }

        SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putInt("listIndex", firstVisible);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Stops blinking and forces the time text visible, so a stop or a new track never leaves it
     * hidden mid-blink.
     */
    private void resetBlinker() {
        if (blinker == null || currentTimeView == null)
            return;

        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    void resetTrackInfo() {
        pendingTask = null;
        currentItem = null;
    }

    void updateTrackInfoViews() {
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Named preferences file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorvedex.tembangkenanganterbaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle-mode name, defaulting to SEQUENTIAL. valueOf throws for a name that
     * is not a ShuffleMode constant. The playlist and service fallbacks apply only when the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences pref = getPrefs();

        Playlist.ShuffleMode mode = (pref != null)?
                Playlist.ShuffleMode.valueOf(
                        pref.getString(
                                "PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name()
                        )
                ) :
                null;

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same scheme as the shuffle mode, with REPEAT_MODE and a default of OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences pref = getPrefs();

        Playlist.RepeatMode mode = (pref != null)?
                Playlist.RepeatMode.valueOf(
                        pref.getString(
                                "REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name()
                        )
                ) :
                null;

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no separate grant, so the check
     * always passes there.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M? Settings.System.canWrite(this) : true;
    }

    /**
     * Hands the loaded playlist to the service, keeping the service's current track selected in it.
     */
    private void syncWithServicePlaylist(Playlist loadedList) {
        if (audioService == null || loadedList == null)
            return;

        // If the service has no playlist, the loaded list is handed over directly without index
        // matching.
        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.ensureInitialized();

            // Index matching is skipped when the service already holds this activity's playlist
            // object. When the service holds a different logical playlist, the method returns and
            // the service keeps its list.
            if (!servicePlaylist.isSameObject(playlist)) {
                if (!servicePlaylist.isSamePlaylist(loadedList))
                    return;

                // The service's index is kept only if it still points at the service's current
                // item; otherwise that item is looked up in the loaded list, first as an item and
                // then by URI. Example: index 3 holds X while Y is playing, and Y sits at 5 in the
                // loaded list, so the loaded list's current index becomes 5.
                int servicePosition = servicePlaylist.getCurrentIndex();

                if (servicePosition == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                    AudioItem serviceCurrentItem = audioService.getCurrentItem();

                    if (serviceCurrentItem != null) {
                        servicePosition = loadedList.indexOfItem(serviceCurrentItem);

                        if (servicePosition == -1)
                            servicePosition = loadedList.indexOfUri(serviceCurrentItem.uri);
                    } else {
                        servicePosition = -1;
                    }
                }

                if (loadedList.isValidIndex(servicePosition))
                    loadedList.setCurrentIndex(servicePosition);
            }

            // The loaded list takes over the service's playback state, so rows and controls show
            // the right playing or paused state.
            loadedList.playbackState = audioService.getPlaybackState();
        }

        audioService.setPlaylist(loadedList);
        audioService.resumePosition = 0;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the service's local broadcasts and ignores them unless the service holds this
     * activity's playlist. State changes update the buttons, the seek bar, the blinking and the
     * title, then redraw the list; the other actions update position, title text or show an error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events for a different playlist
            if (!isCurrentPlaylistPlaying())
                return;

            if ("com.lorvedex.tembangkenanganterbaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateNameString = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.STATE");
                intent.getIntExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; valueOf throws for a missing or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateNameString);

                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    // The seek bar may have been cleared by onStop, so it is looked up again
                    // before being reset. The title is blanked unless it already shows the
                    // no-track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinker();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.lorvedex.tembangkenanganterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorvedex.tembangkenanganterbaru.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.lorvedex.tembangkenanganterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no-track label. A non-empty text is blanked while the
                // service is stopped, unless the title already shows no-track, matching the
                // Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();

                        if (state == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitleText(nowPlayingText);

            } else if ("com.lorvedex.tembangkenanganterbaru.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.ERROR_MESSAGE");

                if (error != null)
                    setTrackTitleText(error);
            }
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
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's current playlist
     * with the saved modes, reconcile it with the service and redraw; NOT_LOADED starts an
     * expansion from resources. An ERROR with ERROR_EXPANDING ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean sameService = false;

            if ("com.lorvedex.tembangkenanganterbaru.Audio523551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced. It is true when a service exists and
                // either has no playlist or holds the same playlist as the old one. Example: a
                // service list of null gives true, and a different list gives false.
                sameService = audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode loadedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getSavedShuffleMode();

                Playlist loadedList = Audio523551_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;

                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Only the LOADED path saves the list through the manager; expansion asks the
                    // manager to save through its SAVE_AFTER_EXPANDING extra.
                    savePlaylist();

                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackControls();

                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("com.lorvedex.tembangkenanganterbaru.Audio523551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lorvedex.tembangkenanganterbaru.Audio523551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                sameService = audioService != null && !(audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode loadedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getSavedShuffleMode();

                Playlist loadedList = Audio523551_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;

                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (sameService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.lorvedex.tembangkenanganterbaru.Audio523551.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.STATUS");

                if (stringStatus == null)
                    return;

                // valueOf throws if STATUS is not a PlaylistManagerStatus name, so the extra must
                // come from that enum.
                PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(stringStatus);

                switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * statusText is recorded even when no title view exists yet; it is saved with the instance
     * state and checked against the no-track label elsewhere. The view is looked up lazily because
     * playTrackAt and onStop clear the cached one.
     */
    private void setTrackTitleText(String title) {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * The pause button shows, and play hides, only when playing is true and the service holds this
     * playlist. Example: while another playlist plays in the service, this screen still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isSameList = playing && isCurrentPlaylistPlaying();

        ImageButton button = playButton;

        if (button == null) {
            button = (ImageButton) findViewById(R.id.play);
            playButton = button;
        }

        if (button != null) {
            button.setVisibility(
                    isSameList? View.GONE : View.VISIBLE
            );
        }

        button = pauseButton;

        if (button == null) {
            button = (ImageButton) findViewById(R.id.pause);
            pauseButton = button;
        }

        if (button != null) {
            button.setVisibility(
                    isSameList? View.VISIBLE : View.GONE
            );
        }
    }

    /**
     * Update the player's playback time display, also setting its range, its title, and the playback buttons.
     */
    private void updatePlaybackControls() {
        // The seek bar is looked up again on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        String currentTime = "0:00";

        // Live controls appear only when the service plays this playlist; otherwise the else
        // branch shows a disabled bar, zero times and the no-track title.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The title is reloaded from the service only when it is unset or shows no-track,
                // so an error message set by a broadcast is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitleText(audioService.getNowPlayingText());

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }

                setCurrentTimeText(currentTime);

                int duration = audioService.getDuration();
                String totalTime = (duration != -1)?
                        TimeFormatter.format(duration) : "0:00";

                setTotalTimeText(totalTime);

                if (audioService.isPlaying()) {
                    // Starts the once-a-second progressUpdater loop while the service is playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is installed again on each call. It reacts only to user drags, and
            // seeks the service only while it plays this playlist.
            SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isCurrentPlaylistPlaying())
                            audioService.seekTo(progress);
                        setCurrentTimeText(formatTime(progress));
                    }
                }
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            };

            seekBar.setOnSeekBarChangeListener(seekBarListener);
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText(currentTime);

            setTrackTitleText(getString(R.string.no_track));
            resetBlinker();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Second permission step: storage write access. The pending sound type and track are stored
     * first, because the grant arrives later in onRequestPermissionsResult with the sound type as
     * its request code. If the system wants a rationale, a confirm dialog runs first, and
     * declining or cancelling clears the pending pair. With permission already held, the ringtone
     * service starts right away.
     */
    private void requestRingtoneAccess(int soundType, int position) {
        pendingRequestCode = soundType;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio523551.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType
                );
            }
        } else {
            switch (soundType) {
                case RINGTONE_TYPE_RINGTONE:
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_TYPE_NOTIFICATION:
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_TYPE_ALARM:
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First permission step. The confirm dialog sends the user to the system screen that lets this
     * package write settings. onActivityResult receives SETTINGS_REQUEST_CODE and continues with
     * requestRingtoneAccess if the pending pair is still set; declining or cancelling clears it.
     */
    private void requestSettingsAccess(int soundType, int position) {
        pendingRequestCode = soundType;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorvedex.tembangkenanganterbaru"));
                                startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the track is not a live stream, and that a phone type exists when the type is
     * a ringtone. Any failed check shows a toast; otherwise the item, the audio folder and the
     * RingtoneManager type go to SetRingtoneService.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem;

        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        audioItem = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex) : null;

        if (audioItem != null) {
            if (audioItem.trackType.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                        Toast.LENGTH_LONG
                ).show();
                return;
            } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG
                ).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            intent.putExtra("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * The type parameter is reused to hold the string resource id. Only the three RingtoneManager
     * types used here are accepted, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                type = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                type = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(type);
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The manager's static current playlist must be set before the SAVE intent is sent, since that
     * list is what the manager saves.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent("com.lorvedex.tembangkenanganterbaru.Audio523551.PlaylistManager.action.SAVE", null, this, Audio523551_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", FILENAME);
        Audio523551_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Rebuilds the playlist from the four parallel track resource arrays. The manager is seeded
     * with a playlist shell that has the path, source and saved modes. The manager replies with
     * PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation started here.
     * SAVE_AFTER_EXPANDING asks the manager to store the result.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent("com.lorvedex.tembangkenanganterbaru.Audio523551.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio523551_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Audio523551/playlist_963586_245788_523551";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio523551_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistManagerIntent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio523551_track_files);
        playlistManagerIntent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio523551_track_titles);
        playlistManagerIntent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio523551_track_descriptions);
        playlistManagerIntent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio523551_track_types);
        playlistManagerIntent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", FILENAME);
        playlistManagerIntent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);

        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls only swap its playlist, which keeps the
        // RecyclerView's adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio523551));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Show the position from last run
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist == null || audioService == null)
            return;

        // Auto-play runs only when the service is stopped, or paused on a different playlist, so
        // it never interrupts playback of this list. autoPlayTrack is cleared even when nothing
        // played, while resumeAutoPlay is cleared only when its branch runs.
        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean sameService = playlist.isSamePlaylist(servicePlaylist);

            if (audioService.isStopped() || (audioService.isPaused() && !sameService)) {
                playTrackAt(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else if (resumeAutoPlay) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean sameService = playlist.isSamePlaylist(servicePlaylist);

            if (audioService.isStopped() || (audioService.isPaused() && !sameService)) {
                playTrackAt(0);
            }
        } else {
            return;
        }

        resumeAutoPlay = false;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns from the write-settings screen. If the grant was given and the request is still
        // pending, the storage-permission step runs; otherwise the pending pair is dropped.
        if (requestCode == SETTINGS_REQUEST_CODE) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtoneAccess(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio523551_activity_title);

        // The player controls are inflated into a ViewStub. With NO_ID the inflated view keeps the
        // id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View child = stub.inflate();

            if (child == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) this.findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain R.id.recycler, since the list is configured without a null
        // check.
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = AppTitles.getTitleId(this);

        boolean gettingTrackInfo;

        // Restores the track-info dialog state, the status text and the refresh-menu flags. A
        // restored item means a fetch was interrupted, so gettingTrackInfo becomes true.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            currentItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (currentItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitleText(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumeAutoPlay = false;

        // While the manager is already loading or expanding, no second request is made. The
        // expandable flag is derived again only on a fresh start, so a recreated activity keeps
        // its saved value, and the spinner resumes if expansion is running.
        if (Audio523551_PlaylistManager.isLoadingOrExpanding(this)) {
            // Do not overwrite the info if the view is being recreated after a configuration change
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio523551_track_types,
                        R.array.Audio523551_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Audio523551_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio523551_track_types,
                    R.array.Audio523551_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // An expandable playlist is loaded through the manager, with a maximum age of 0
                // when track info was showing or being fetched and one day otherwise.
                startPlaylistLoad((showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four track
                // arrays with the saved modes and shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.path = "Audio523551/playlist_963586_245788_523551";
                builder = builder.addTracks(this,
                        R.array.Audio523551_track_files,
                        R.array.Audio523551_track_titles,
                        R.array.Audio523551_track_descriptions,
                        R.array.Audio523551_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.activityClassName = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once at creation.
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Called with -1 so the colours come from the toolbar theme until onToolbarSwatchReady
        // supplies real ones.
        applyToolbarTheme(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Base-activity hooks: parent class names come from a resource array, reachability from
        // the shared checker, and analytics use this activity's title and the type "Audio".
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio523551_activity_title);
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
    protected void onDestroy() {
        // A running info task is cancelled with interruption and the fetch state cleared; the
        // service reference is dropped, and unbinding has already happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        currentItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Player-bar clicks. Play hands this playlist to the service and plays its current index, or 0
     * without a playlist. Pause and stop only forward the matching action to the service.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService == null)
                return;

            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(
                    "com.lorvedex.tembangkenanganterbaru.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0
            );
            intent.putExtra(
                    "com.lorvedex.tembangkenanganterbaru.extra.PLAYER_TYPE",
                    0
            );

            startService(intent);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null)
                return;

            Intent sendIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(sendIntent);
        } else if (id == R.id.stop) {
            if (audioService == null)
                return;

            Intent sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(sendIntent);
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button flips between SEQUENTIAL and SHUFFLE, based on the saved mode
            // rather than the playlist field.
            Playlist.ShuffleMode mode = getSavedShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
            // with its own toast.
            Playlist.RepeatMode mode = getSavedRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu is prepared; a
     * repeat mode other than ALL_TRACKS or ONE_TRACK marks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                menuItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on
                );

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int menuId = R.id.repeat_mode_off;

                switch (mode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                }

                menuItem = subMenu.findItem(menuId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When sharing is enabled the share item always shows as an action. The refresh item is kept
     * only when needRefreshAction is set, and it is captured so that an animation requested
     * earlier can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles toolbar actions. Shuffle items, and repeat items without a playlist, set retval
     * false so the superclass also sees the event; the method then returns the superclass's
     * result, while handled actions return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean retval = true;

        switch (item.getItemId()) {
            // Refresh first saves the scroll position so refreshPlaylistView can restore it after
            // the expanded list arrives.
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text plus a shareable URI. Without
                // a current service track it uses the playlist's selected item, and as a last
                // resort the app title.
                String listeningText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (listeningText.length() > 0)
                                listeningText += " ";
                            listeningText += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1)
                        listeningText = getListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    listeningText =
                            getString(R.string.listening_to,
                                    AppTitles.getTitle(this, stationId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                retval = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                retval = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    retval = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    retval = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    retval = false;
                }
                break;
            default:
                retval = false;
        }

        if (!retval) {
            if (super.onOptionsItemSelected(item))
                return true;
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Every pause stores the list position and playback state, so the next refreshPlaylistView
     * scrolls back to where the user was.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save player state
        savePlaybackPosition();

        configChanging = false;
    }

    /**
     * The request codes are the RINGTONE_TYPE_* values set in requestRingtoneAccess. The pending
     * pair is cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case RINGTONE_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. The cache
     * task is cancelled, the service is released if it was bound or binding, and all three
     * receivers are unregistered. Cached views are dropped so the next start looks them up again,
     * and the animation is stopped, which also clears refreshAnimating.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio523551_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
                broadcastManager.unregisterReceiver(audioServiceReceiver);
                audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
                broadcastManager.unregisterReceiver(setRingtoneReceiver);
                setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
                broadcastManager.unregisterReceiver(playlistManagerReceiver);
                playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Reads the player type, binds the service unless a bind is already in progress or done, and
     * registers each local receiver once. The closing updatePlaybackControls shows the disabled
     * bar until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // bindService with BIND_AUTO_CREATE creates the service if needed but does not deliver
            // this START action through onStartCommand; the intent mainly identifies the service.
            Intent playIntent = new Intent("com.lorvedex.tembangkenanganterbaru.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra(
                    "com.lorvedex.tembangkenanganterbaru.extra.PLAYER_TYPE",
                    0
            );
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvedex.tembangkenanganterbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorvedex.tembangkenanganterbaru.Audio523551.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.Audio523551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.Audio523551.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.Audio523551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.Audio523551.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updatePlaybackControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, the manager's last recorded status decides the reload on
        // return: EXPANDED expands again from resources, and SAVED loads the stored list with a
        // one-day maximum age.
        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistManagerStatus status = Audio523551_PlaylistManager.readStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistManagerStatus.SAVED)
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is written only when a fetch is in progress, so onCreate reads null otherwise
        // and does not treat the restore as an interrupted fetch.
        if (currentItem != null) {
            outState.putParcelable("GettingTrackInfo", currentItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // See onCreate() for restoring commands
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause sets the flag back to false.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset. Both OK and cancel clear
            // showingTrackInfo, so the dialog is not restored after a later recreation.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running info task, forgets the item and
                // removes the dialog; when no task is running, nothing is done.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    currentItem = null;
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                }
                            }
                        }
                );
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream statistics, description) shows its
                // heading, divider and text together only when its text is non-empty, and hides
                // all three otherwise. A missing title shows the no-title string.
                if (!showingTrackInfo || trackInfoView == null) return;
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title)
                    );
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the newly filled text has
                        // been laid out; it happens only when a description is shown.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                final AudioItem item = currentItem;

                // Without an item there is nothing to fetch, so the dialog's removal is posted to
                // run after this call returns.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                    return;
                }

                // Live streams are queried with StreamInfoTask unless their URI matches
                // lastErrorHtml, in which case the info dialog opens with empty stream data.
                if (item.trackType.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        currentItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackMetadataListener(this, item));
                        pendingTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(
                                item,
                                ShoutcastInfo.empty()
                        );
                    }
                    return;
                }

                currentItem = item;

                TrackInfoListener listener = new TrackInfoResultListener(this, item);

                // Bundled assets are opened from the playlist's audio folder: a folder of
                // "Audio523551" and a URI of "a.mp3" open "Audio523551/a.mp3". If the file cannot
                // be opened, the fetch state is cleared and a fallback runnable is posted. Other
                // tracks are read by FileInfoTask from their URI.
                if (item.isLocalAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;
                    try {
                        String audioUri = item.uri;
                        // A screen recreated while its manager loads the list has none yet:
                        // its own folder holds the same assets.
                        String audioFolder = playlist != null ? playlist.audioFolder : "Audio523551";

                        if (audioFolder != null && !"".equals(audioFolder))
                            audioUri = audioFolder + "/" + audioUri;

                        AssetFileDescriptor fd = getAssets().openFd(audioUri);

                        assetTask.execute(fd);
                    } catch (IOException e) {
                        e.printStackTrace();

                        pendingTask = null;
                        currentItem = null;

                        if (handler != null) {
                            handler.post(new TrackInfoFallbackRunnable(this, item));
                        }
                    }
                } else {
                    FileInfoTask fileTask = new FileInfoTask(listener);
                    pendingTask = fileTask;
                    fileTask.execute(item.uri);
                }
                break;
        }
    }

    /**
     * A background of -1 means no swatch colour, so only the title colour is applied; otherwise
     * the player bar takes the toolbar background colour. applyToolbarTheme then recolours the
     * controls, again treating -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(titleTextColor);
    }

    @Override
    protected void setContentView() {
        // Layout hook called by the base activity; the layout must provide the ids this class
        // looks up, such as the recycler, the controls stub and the ad container.
        setContentView(R.layout.audio_main);
    }
}
