/*
 * Shows a list of audio tracks and a control bar (play, pause, previous, next, seek bar, shuffle
 * and repeat), and drives playback by binding AudioService and sending it intents. On start it
 * binds the service and registers three local broadcast receivers. Service broadcasts about state,
 * position and now-playing text update the controls, and the playlist manager's loaded or expanded
 * broadcasts replace the playlist, pass it to the service and redraw the list. The playlist is
 * either built directly from resource arrays or, when expandable, loaded from or expanded into a
 * JSON file by Audio523511_PlaylistManager. Row context menus set a track as a system sound once
 * permissions are granted, share it, manage cache downloads, or open a track-info dialog filled by
 * background lookups.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as the click listener for the control bar buttons and receives row taps and row
 * context-menu creation from PlaylistAdapter. The adapter is built with this activity as its
 * context and as both listeners.
 */
public class Audio523511 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean flag;
    /**
     * One ParentChecker shared by every instance, created in the static initializer and queried by
     * isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText across recreation and compared with the no_track string to decide whether the
     * shown title may be overwritten or blanked.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It keeps its value after
     * onServiceDisconnected, which only drops serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set only by cacheConnection. While it is null, the download and delete actions fall back to
     * starting AudioCacheService with an intent, and cancelling a download does nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Task that reconciles cache states with the files on disk; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track-info dialog, created in onCreateDialog(2). onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info description, restored after recreation. Each fresh
     * info result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the sections of dialog 2, and onPrepareDialog hides any section
     * whose string is null or empty. They are saved and restored through the bundle, so an open
     * dialog keeps its text across rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info lookup is requested or running. onSaveInstanceState stores it as the
     * GettingTrackInfo parcelable so the lookup can start again after recreation. It is cleared
     * when a result, an error or a cancel arrives.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup; it is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares stream URIs against this value before a stream lookup starts, and it is
     * carried across recreation under the key LastBad7Html. Because the field is volatile, a read
     * sees the latest write from any thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list is loaded or expanded by Audio523511_PlaylistManager rather than
     * built straight from the resource arrays. It decides the load path in onCreate, the reload in
     * onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When this is set and no autoPlayTrack is pending, refreshList or the service connection
     * starts track 0. Both clear the flag once they have a playlist and a service.
     */
    private boolean autoPlayPending;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view, when expanded, shows progress. It is null before the
     * options menu exists and whenever refreshNeeded is false.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh started before refreshItem existed, so onCreateOptionsMenu can expand the
     * action view later. It is saved as StartProgressWhenActionReady.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept. It is set from Playlist.isExpandable in onCreate and
     * saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be showing; its OK button and its cancel both clear it.
     * onPrepareDialog fills the dialog only while this is set.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown in the list. The playlist manager broadcasts replace it, and
     * onServiceConnected can swap in the service's own instance, so it may be the same object the
     * service plays from.
     */
    private Playlist playlist;
    private AudioCacheApi cacheHandle;
    /**
     * The views below are looked up on first use and then cached. seekBar and trackTitleView are
     * dropped in onStop, and trackTitleView also in playTrackAt, so the next access finds them
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not set. onCreate fills it from AppTitles.getTitleId, and the share actions pass it
     * to AppTitles.getTitle to build their fallback text.
     */
    int accentColor;
    /**
     * Request type 1, 2 or 3 (ringtone, notification, alarm) and the track index waiting on a
     * permission; -1 means none. These values must outlive the confirm dialog, the system settings
     * screen and the runtime permission prompt.
     */
    private int pendingRequestType;
    private int pendingSoundItem;
    private PlayerType playerType;
    /**
     * Single reused Toast, so a new shuffle or repeat message replaces the one already on screen.
     */
    private Toast toast;
    /**
     * Tints for the control bar: activeColor for the buttons, title and times, inactiveColor for
     * shuffle and repeat when they are off. Both start at a fixed value until applyToolbarColors
     * runs.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBound means connected; serviceBinding means bindService was called and not yet
     * undone. Either flag stops onStart from binding again, and either flag makes onStop unbind.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Switches for the row context-menu entries and the share menu item; all of them start true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean optionsShareEnabled;
    /**
     * Visibility that the next blink tick applies to the current-time view.
     */
    private boolean blinkVisible;
    /**
     * Created during construction, so it posts to the main thread's looper. It is used to run
     * dialog changes after the current callback has returned.
     */
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, by refreshList or by onServiceConnected.
     */
    private int autoPlayTrack;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Makes the current-time text blink while playback of this playlist is paused.
     */
    private BlinkTimer blinker;
    /**
     * Progress refresher that schedules itself again; see its run method.
     */
    private Runnable progressUpdater;
    
    static {
        Audio523511.flag = true;
        Audio523511.parentChecker = new AndromoActivity.ParentChecker();
    }
    
    /**
     * Sets the -1 sentinels and the defaults and builds the callbacks that capture this instance.
     * No views exist yet, so nothing here touches the layout.
     */
    public Audio523511() {
        super();
        this.accentColor = -1;
        this.pendingRequestType = -1;
        this.pendingSoundItem = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.optionsShareEnabled = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.audioConnection = new ServiceConnection() {
            // Runs once a bind from onStart or playTrackAt succeeds. The order matters: the
            // controls are refreshed first, then the playlists are reconciled, then any pending
            // auto-play starts, and finally the mode icons are redrawn from preferences.
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The service instance is read from the binder's serviceReference; the null checks
                // below allow for it being absent.
                Audio523511.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Audio523511.this.serviceBound = true;
                Audio523511.this.updateControls();
                // If the service is already paused on this playlist, the elapsed time starts
                // blinking right away.
                if (Audio523511.this.audioService != null && Audio523511.this.isPlayingCurrentPlaylist() && Audio523511.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio523511.this.startBlinking();
                }
                if (Audio523511.this.playlist != null && Audio523511.this.audioService != null) {
                    final Playlist current = Audio523511.this.audioService.getPlaylist();
                    // There are three cases. If the service holds this same playlist, its instance
                    // is adopted so the list shows its index and state. If it holds nothing or an
                    // empty list, this playlist is handed over. If it holds another playlist, that
                    // one is left alone.
                    if (current != null && current.size() != 0) {
                        if (Audio523511.this.playlist.isSamePlaylist(current)) {
                            Audio523511.this.playlist = current;
                            // Both resume settings are zeroed whenever a playlist is adopted or
                            // handed over here, as playTrackAt also does.
                            Audio523511.this.audioService.resumePosition = 0;
                            Audio523511.this.audioService.setResumeRequested(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio523511.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(current);
                            }
                        }
                    }
                    else {
                        Audio523511.this.audioService.setPlaylist(Audio523511.this.playlist);
                        Audio523511.this.audioService.resumePosition = 0;
                        Audio523511.this.audioService.setResumeRequested(false);
                    }
                    // An index from the intent wins over autoPlayPending, and both are cleared so
                    // the start happens only once. For example, AutoPlayTrack 4 plays track 4, not
                    // track 0.
                    if (Audio523511.this.autoPlayTrack >= 0) {
                        Audio523511.this.playTrackAt(Audio523511.this.autoPlayTrack);
                        Audio523511.this.autoPlayTrack = -1;
                        Audio523511.this.autoPlayPending = false;
                    }
                    else if (Audio523511.this.autoPlayPending) {
                        Audio523511.this.playTrackAt(0);
                        Audio523511.this.autoPlayPending = false;
                    }
                }
                Audio523511.this.updateModeIcons();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                Audio523511.this.serviceBound = false;
            }
        };
        // Connection for the cache service. On connect it selects audio_cache.dat before merging
        // and deleting Audio523511_cache.dat, so the merge runs with the shared file already
        // selected.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio523511.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Audio523511.this.cacheServiceBound = true;
                Audio523511.this.audioCacheService.switchToFile("audio_cache.dat");
                Audio523511.this.audioCacheService.mergeAndDeleteCache("Audio523511_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio523511.this.cacheServiceBound = false;
                // A disconnect clears the flag and cacheHandle but leaves audioCacheService set.
                Audio523511.this.cacheHandle = null;
            }
        };
        // Each run flips currentTimeView between VISIBLE (0) and INVISIBLE (4). blinkVisible holds
        // the state for the next run, and stopBlinking forces the view back to VISIBLE.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio523511.this.currentTimeView != null) {
                    final TextView timeView = Audio523511.this.currentTimeView;
                    int visibility;
                    if (Audio523511.this.blinkVisible) {
                        visibility = 0;
                    }
                    else {
                        visibility = 4;
                    }
                    timeView.setVisibility(visibility);
                    Audio523511.this.blinkVisible = !Audio523511.this.blinkVisible;
                }
            }
        });
        // Reads the service position and shows it on the seek bar and as text. While the service
        // is playing it posts itself again 1000 ms later; once playback stops it no longer
        // reschedules. A position of -1 means none is known and is shown as 0:00. updateControls
        // starts the first run.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio523511.this.audioService != null && Audio523511.this.seekBar != null) {
                    final int position = Audio523511.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio523511.this.seekBar.setProgress(position);
                        Audio523511.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Audio523511.this.seekBar.setProgress(position);
                        Audio523511.this.setCurrentTimeText("0:00");
                    }
                    if (Audio523511.this.audioService.isPlaying()) {
                        Audio523511.this.seekBar.postDelayed(Audio523511.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    /**
     * Colors the control bar from textColor, or, when textColor is -1, from the toolbar theme's
     * text color. inactiveColor starts equal to activeColor and is replaced by the theme's
     * inactive color when the toolbar_theme attribute resolves. With no theme and -1, activeColor
     * keeps its earlier value.
     */
    private void applyToolbarColors(final int textColor) {
        if (textColor != -1) {
            this.activeColor = textColor;
        }
        else {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, com.lorvedex.tembangkenanganterbaru.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getToolbarTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        this.inactiveColor = this.activeColor;
        // The theme attribute is resolved again here because the first lookup happens only in the
        // -1 branch.
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, com.lorvedex.tembangkenanganterbaru.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getToolbarInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.activeColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView textView2 = (TextView)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
        // then recolor them to match the current mode.
        final ImageView imageView5 = (ImageView)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }
    
    /**
     * Builds the share text for a track. A title is followed by the non-empty artist, album and
     * year in parentheses, separated by commas, then a shareable URI after a space. For example,
     * title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and a title with
     * only album "B" gives "Song (B)". The result is then formatted into the listening_to string.
     */
    private String describeTrack(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String str = title;
                // The parentheses are added only when at least one detail exists, so a bare title
                // stays "Song", not "Song ()".
                if (hasArtist || hasAlbum || hasYear) {
                    String withDetails = title + " (";
                    if (hasArtist) {
                        String withArtist = withDetails + artist;
                        if (hasAlbum) {
                            withArtist = withArtist + ", " + album;
                        }
                        if (hasYear) {
                            withArtist = withArtist + ", " + year;
                        }
                        withDetails = withArtist;
                    }
                    else if (hasAlbum) {
                        withDetails = withDetails + album;
                        if (hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        withDetails = withDetails + year;
                    }
                    str = withDetails + ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (str.length() > 0) {
                        str += " ";
                    }
                    str += audioItem.uri;
                }
                s = str;
            }
            else {
                // Without a title the metadata is skipped and the URI alone is used, whether or
                // not hasShareableUri holds. A null item contributes an empty string.
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return this.getString(com.lorvedex.tembangkenanganterbaru.R.string.listening_to, s);
    }
    
    /**
     * Asks the playlist manager service to expand the resource track list into a full playlist.
     * The expander carries the path, the current modes and this activity's class name, and it is
     * handed over through the static setCurrentPlaylist before startService. The resource array
     * ids travel as extras. SAVE_AFTER_EXPANDING and FILENAME ask for the result to be saved to
     * Audio523511_playlist.json, and the reply arrives as PLAYLIST_EXPANDED in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio523511_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio523511/playlist_963586_245788_523511";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.activityClassName = this.getClass().getName();
        Audio523511_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILES_RES_ID", com.lorvedex.tembangkenanganterbaru.R.array.Audio523511_track_files);
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.TITLES_RES_ID", com.lorvedex.tembangkenanganterbaru.R.array.Audio523511_track_titles);
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.lorvedex.tembangkenanganterbaru.R.array.Audio523511_track_descriptions);
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.lorvedex.tembangkenanganterbaru.R.array.Audio523511_track_types);
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", "Audio523511_playlist.json");
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
        // hideRefreshing; onStop also hides it.
        this.showRefreshing();
    }
    
    /**
     * Selects a track and starts it in the service. The local index moves even when nothing can
     * play, because playback needs both an adapter item at newIndex and a service. The playlist is
     * pushed to the service before the play intent, whose TRACK_INDEX extra names the track.
     */
    private void playTrackAt(final int newIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(newIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(newIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setResumeRequested(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TRACK_INDEX", newIndex);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // When the service is not connected, the same play intent is used to bind, and
            // updateControls is left to onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateControls();
        }
    }
    
    /**
     * Shows the playlist in the list: the PlaylistAdapter is created on first use and has its
     * playlist swapped later, and the saved scroll row is restored. It may then start a pending
     * auto-play, which needs both a playlist and a service. Without a service the pending values
     * stay for onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, com.lorvedex.tembangkenanganterbaru.R.layout.audio_list_row_audio523511));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // listIndex is the first fully visible row saved by savePlaybackState, or 0 when none was
        // saved.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Auto-play starts only when the service is stopped, or is paused on another playlist,
            // so a track that is already playing is not interrupted. autoPlayTrack is cleared even
            // when nothing starts.
            if (this.autoPlayTrack >= 0) {
                final boolean isPlaylistLoaded = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistLoaded)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // With neither an index nor autoPlayPending there is nothing to do, and
                // autoPlayPending is left as it is.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean isPlaylistLoaded = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlaylistLoaded)) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }
    
    /**
     * Asks the playlist manager to load Audio523511_playlist.json, passing maxAgeMillis as
     * MAX_AGE_MILLISECS; callers pass 0 or DateUtils.DAY_IN_MILLIS (86400000). The reply arrives
     * as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call
     * expandPlaylist.
     */
    private void refreshPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.action.LOAD", null, this, Audio523511_PlaylistManager.class);
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", "Audio523511_playlist.json");
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Writes the first fully visible row to this activity's private preferences, plus the playback
     * state name and current index when there is a playlist. Nothing is written before the layout
     * manager exists. commit writes synchronously, so the values are stored before the caller
     * continues.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
            // row is fully visible, and 0 is stored instead.
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Named preferences file that holds the shuffle and repeat modes. getPreferences, which holds
     * the scroll position, uses a file tied to this activity class instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.lorvedex.tembangkenanganterbaru.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Returns the stored repeat mode, with OFF as the default. Enum.valueOf never returns null, so
     * the fallbacks to the playlist, the service or OFF apply only when getPrefs returns null. A
     * stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode playlistRepeatMode = null;
        if (prefs != null) {
            playlistRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (playlistRepeatMode == null) {
            if (this.playlist != null) {
                playlistRepeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                playlistRepeatMode = this.audioService.getRepeatMode();
            }
            else {
                playlistRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return playlistRepeatMode;
    }
    
    /**
     * Same lookup for the shuffle mode, stored under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode playlistShuffleMode = null;
        if (prefs != null) {
            playlistShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistShuffleMode == null) {
            if (this.playlist != null) {
                playlistShuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                playlistShuffleMode = this.audioService.getShuffleMode();
            }
            else {
                playlistShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistShuffleMode;
    }
    
    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a sound type to its label: 1 is ringtone, 2 notification sound and 4 alarm sound. Any
     * other value, including 3, throws IllegalArgumentException, so request type 3 must be turned
     * into 4 before calling.
     */
    private String getSoundTypeName(final int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = com.lorvedex.tembangkenanganterbaru.R.string.ringtone;
                    break;
                case 2:
                    resId = com.lorvedex.tembangkenanganterbaru.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else {
            resId = com.lorvedex.tembangkenanganterbaru.R.string.alarm_sound;
        }
        return this.getString(resId);
    }
    
    /**
     * Collapses the refresh action view and drops any deferred request, so a later
     * onCreateOptionsMenu does not show progress again.
     */
    private void hideRefreshing() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }
    
    /**
     * True only when a cache service is connected, the file name is non-empty and a file exists at
     * the path the service gives for that name.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * True when the URI is non-null and differs from lastBadHtml; null always gives false. For
     * example, with lastBadHtml null and URI "x" the result is true, so a stream lookup starts.
     */
    private boolean isNewHtml(final String lastBadHtml) {
        return lastBadHtml != null && !lastBadHtml.equals(this.lastBadHtml);
    }
    
    /**
     * True when isSamePlaylist says the service's playlist matches this one, whatever the playback
     * state; playing, paused and stopped all pass.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Before API 23 there is no runtime write-settings grant, so the setting counts as writable.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }
    
    /**
     * PHONE_TYPE_NONE is 0, so a device without telephony reports no voice service; a missing
     * TelephonyManager counts as having one.
     */
    private boolean hasVoiceService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    /**
     * Remembers the request, then explains why the system write-settings screen is needed. The
     * positive button (BUTTON_POSITIVE, -1) opens that screen for this package with request code
     * 50, and onActivityResult resumes the request. The negative button (-2), any other button or
     * a cancel drops it.
     */
    private void requestWriteSettingsPermission(final int pendingRequestType, final int pendingSoundItem) {
        this.pendingRequestType = pendingRequestType;
        this.pendingSoundItem = pendingSoundItem;
        this.showConfirmDialog(this.getString(com.lorvedex.tembangkenanganterbaru.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Audio523511.this.pendingRequestType = -1;
                        Audio523511.this.pendingSoundItem = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lorvedex.tembangkenanganterbaru"));
                        Audio523511.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio523511.this.pendingRequestType = -1;
                        Audio523511.this.pendingSoundItem = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio523511.this.pendingRequestType = -1;
                Audio523511.this.pendingSoundItem = -1;
            }
        });
    }
    
    /**
     * Hands the current playlist to the manager through its static setter and asks it to save to
     * Audio523511_playlist.json. The PLAYLIST_SAVED reply triggers nothing in
     * PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.action.SAVE", null, this, Audio523511_PlaylistManager.class);
        intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", "Audio523511_playlist.json");
        Audio523511_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Starts SetRingtoneService for one track after checks in this order: external storage
     * mounted, a playlist present, a valid index with an item, not a live stream, and, for
     * ringtones, a device with voice service. Each failed check shows its own long toast and
     * stops. The service receives the item, the playlist's audio folder and the sound type (1, 2
     * or 4).
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.lorvedex.tembangkenanganterbaru.R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony; notification and alarm sounds are allowed on
                    // devices with no voice service.
                    if (!this.hasVoiceService() && soundType == 1) {
                        Toast.makeText(this, com.lorvedex.tembangkenanganterbaru.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                    intent.putExtra("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, com.lorvedex.tembangkenanganterbaru.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.lorvedex.tembangkenanganterbaru.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(com.lorvedex.tembangkenanganterbaru.R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Looks up the current-time view on first use and keeps it; if the layout lacks that view, the
     * text is dropped.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Applies a repeat mode to the service, the local playlist, the icon and the stored
     * preference, so the next getRepeatMode returns it. A toast appears only for a non-empty
     * message; the options menu passes null.
     */
    private void setRepeatMode(final Playlist.RepeatMode playlistRepeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(playlistRepeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = playlistRepeatMode;
        }
        this.updateRepeatIcon(playlistRepeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", playlistRepeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the icon and the
     * stored preference. Turning shuffle on reshuffles the local playlist at once, while switching
     * back to SEQUENTIAL only records the mode here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when there is no local playlist or
            // isSameInstance is false. Otherwise the shuffle just made is not applied a second
            // time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isSameInstance(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }
    
    /**
     * Runs a sound request once storage write permission is held. If the permission is missing, a
     * rationale dialog may come first, or the system prompt appears at once. The request code is
     * the request type (1 to 3), so onRequestPermissionsResult can tell which sound was asked for.
     * The pending values stay set while the prompt is open.
     */
    private void setSoundWithPermission(final int pendingRequestType, final int pendingSoundItem) {
        this.pendingRequestType = pendingRequestType;
        this.pendingSoundItem = pendingSoundItem;
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(com.lorvedex.tembangkenanganterbaru.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -2: {
                                Audio523511.this.pendingRequestType = -1;
                                Audio523511.this.pendingSoundItem = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Audio523511.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio523511.this.pendingRequestType);
                                return;
                            }
                            default: {
                                Audio523511.this.pendingRequestType = -1;
                                Audio523511.this.pendingSoundItem = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio523511.this.pendingRequestType = -1;
                        Audio523511.this.pendingSoundItem = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
            return;
        }
        // Request type 3 (alarm) becomes sound type 4, and the pending values are cleared once the
        // request has run.
        switch (pendingRequestType) {
            case 1: {
                this.setAsSound(pendingSoundItem, 1);
                break;
            }
            case 2: {
                this.setAsSound(pendingSoundItem, 2);
                break;
            }
            case 3: {
                this.setAsSound(pendingSoundItem, 4);
                break;
            }
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingSoundItem = -1;
    }
    
    /**
     * Same lazy lookup as setCurrentTimeText, for the total-duration view.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * statusText is updated before the view, so the value is kept even when the title view is
     * absent.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * The same listener serves both buttons, so callers tell them apart by the which argument.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets
     * progressWhenReady so onCreateOptionsMenu shows the progress once the item exists.
     */
    private void showRefreshing() {
        boolean progressWhenReady;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
        this.progressWhenReady = progressWhenReady;
    }
    
    /**
     * Blank text is ignored. The single Toast is created on first use and afterwards only given
     * new text and shown again.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * Shows the track-info dialog for a stream. The lookup state is cleared at once and the dialog
     * work is posted to the handler. Empty info shows only the item title; otherwise the song
     * title is added after a blank line, and the stream status and listener counts fill the
     * shoutcast section. Artist, album and year are blanked so values from an earlier file lookup
     * do not remain.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.infoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio523511.this.removeDialog(3);
                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance,
                    // or null, counts as having no info.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        Audio523511.this.trackInfoTitle = audioItem.title;
                        Audio523511.this.trackInfoShoutcast = "";
                    }
                    else {
                        final String property = System.getProperty("line.separator");
                        String trackInfoTitle;
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // For example, title "Radio" and song "Tune" give "Radio", a blank
                            // line, then "Tune", using the platform line separator.
                            trackInfoTitle = audioItem.title + property + property + shoutcastInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        Audio523511.this.trackInfoTitle = trackInfoTitle;
                        // The status line reads online when status is non-zero; the current and
                        // unique listeners, peak, maximum and bitrate lines follow, one per line.
                        Audio523511.this.trackInfoShoutcast = Audio523511.this.getString((shoutcastInfo.status != 0) ? com.lorvedex.tembangkenanganterbaru.R.string.metadata_status_online : com.lorvedex.tembangkenanganterbaru.R.string.metadata_status_offline) + property + Audio523511.this.getString(com.lorvedex.tembangkenanganterbaru.R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + property + Audio523511.this.getString(com.lorvedex.tembangkenanganterbaru.R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + property + Audio523511.this.getString(com.lorvedex.tembangkenanganterbaru.R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + property + Audio523511.this.getString(com.lorvedex.tembangkenanganterbaru.R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    Audio523511.this.trackInfoArtist = "";
                    Audio523511.this.trackInfoAlbum = "";
                    Audio523511.this.trackInfoYear = "";
                    Audio523511.this.trackInfoDescription = audioItem.description;
                    Audio523511.this.trackInfoScrollY = 0;
                    Audio523511.this.showingTrackInfo = true;
                    Audio523511.this.showDialog(2);
                    Audio523511.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * Ends the running track-info lookup.
     */
    void resetTrackInfo() {
        this.infoTask = null;
        this.pendingTrackItem = null;
    }
    
    /**
     * Dialog 2's views are filled from the trackInfo fields by onPrepareDialog each time it shows.
     */
    void updateTrackInfoViews() {
    }
    
    /**
     * Resets the dialog's scroll position so the next info is shown from the top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }
    
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }
    
    /**
     * The blink stops only once the time view has been found, and the view is forced back to
     * VISIBLE so a stop during the hidden phase does not leave the time invisible.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    // Hands the freshly loaded playlist to the service, keeping the currently playing track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service plays another instance of the same playlist, the new copy takes
                // over the service's position. The service's index is kept if it still points at
                // the item being played; otherwise the item is searched in the new list, first by
                // item and then by URI. For example, if the service has index -1 but its current
                // item sits at 5 in the new list, index 5 is selected.
                Playlist.ensureInitialized();
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    // When the service holds a different playlist the method returns here, and the
                    // service keeps its own playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOfItem(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist before that
                // playlist replaces the service's one.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // A service that has no playlist yet simply receives the new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }
    
    /**
     * Rebuilds the control bar from the service. When the service holds this playlist, the seek
     * bar is enabled and ranged to the track duration, the position and times are shown, the
     * progress refresher starts if playing, and a seek listener is attached. Otherwise everything
     * is reset to 0:00 with the no_track title. Nothing happens when the layout has no seek bar.
     */
    private void updateControls() {
        // The seek bar is looked up on every call because onStop drops the reference.
        this.seekBar = (SeekBar)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when none is shown yet or it reads no_track, so a
                    // now-playing text set by a broadcast is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(com.lorvedex.tembangkenanganterbaru.R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    String totalTime;
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    else {
                        totalTime = "0:00";
                    }
                    this.setTotalTimeText(totalTime);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Only drags by the user move playback, and only when the service holds this
                // playlist; progress set by code reports fromUser false and is ignored. The time
                // text follows the thumb in both cases.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio523511.this.audioService != null) {
                            if (Audio523511.this.isPlayingCurrentPlaylist()) {
                                Audio523511.this.audioService.seekTo(progress);
                            }
                            Audio523511.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayButtons(this.audioService.isPlaying());
                return;
            }
            // Reached with no service, or with another playlist in the service. The bar shows an
            // idle state and the list is redrawn so rows bind again with the current state.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(com.lorvedex.tembangkenanganterbaru.R.string.no_track));
            this.stopBlinking();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Redraws both mode icons from preferences, not from the playlist or the service.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }
    
    /**
     * The pause button shows only while this screen's playlist is playing; otherwise the play
     * button shows. When both buttons exist, exactly one of them is visible.
     */
    private void updatePlayButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * OFF uses the plain repeat icon in the inactive tint. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active tint, which the final setColorFilter applies.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode playlistRepeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.indicator_repeat);
        if (imageView != null) {
            int activeColor;
            switch (playlistRepeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(com.lorvedex.tembangkenanganterbaru.R.drawable.ic_repeat_black_24dp));
                    activeColor = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(com.lorvedex.tembangkenanganterbaru.R.drawable.ic_repeat_one_black_24dp));
                    activeColor = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(com.lorvedex.tembangkenanganterbaru.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, com.lorvedex.tembangkenanganterbaru.R.attr.colorPrimary));
                    activeColor = this.activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(com.lorvedex.tembangkenanganterbaru.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * SEQUENTIAL sets the shuffle icon in the inactive tint, while SHUFFLE keeps whatever drawable
     * is present and applies the active tint only.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode playlistShuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.indicator_shuffle);
        if (imageButton != null) {
            int activeColor;
            switch (playlistShuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(com.lorvedex.tembangkenanganterbaru.R.drawable.ic_shuffle_black_24dp));
                    activeColor = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    activeColor = this.activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(com.lorvedex.tembangkenanganterbaru.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Row tap: negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other
     * position starts that track.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Builds a row's context menu. Each entry stores the row position as its item id and names its
     * action by group id, which onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share. Info is offered only for a non-null item, and the ringtone entry only on
     * devices with voice service and with its switch on. An invalid position gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.lorvedex.tembangkenanganterbaru.R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(com.lorvedex.tembangkenanganterbaru.R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasVoiceService()) {
                menu.add(1, position, 0, com.lorvedex.tembangkenanganterbaru.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, com.lorvedex.tembangkenanganterbaru.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, com.lorvedex.tembangkenanganterbaru.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, com.lorvedex.tembangkenanganterbaru.R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.lorvedex.tembangkenanganterbaru.R.string.Audio523511_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * The parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.lorvedex.tembangkenanganterbaru.R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio523511.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * result code is not consulted; canWriteSettings is checked again instead. Only a granted
     * setting with a pending request continues to the storage permission step.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestType != -1 && this.pendingSoundItem != -1) {
                    this.setSoundWithPermission(this.pendingRequestType, this.pendingSoundItem);
                }
            }
            else {
                this.pendingRequestType = -1;
                this.pendingSoundItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Handles the control bar. Play pushes this playlist to the service and starts its current
     * index, or 0 without a playlist, and needs a connected service. Previous and next go through
     * the service only when it holds this playlist; otherwise just the local index moves and the
     * list is redrawn. Shuffle toggles on and off, and repeat cycles through OFF, ONE_TRACK and
     * ALL_TRACKS back to OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == com.lorvedex.tembangkenanganterbaru.R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.resumePosition = 0;
                    // Play zeroes resumePosition but, unlike playTrackAt, does not change the
                    // resume-requested flag.
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TRACK_INDEX", trackIndex);
                    // PLAYER_TYPE 0 is also the value that onStart and the download action send.
                    intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == com.lorvedex.tembangkenanganterbaru.R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == com.lorvedex.tembangkenanganterbaru.R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == com.lorvedex.tembangkenanganterbaru.R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.moveToPrevious();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, com.lorvedex.tembangkenanganterbaru.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.lorvedex.tembangkenanganterbaru.R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, com.lorvedex.tembangkenanganterbaru.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == com.lorvedex.tembangkenanganterbaru.R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.lorvedex.tembangkenanganterbaru.R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.lorvedex.tembangkenanganterbaru.R.string.audio_shuffle_is_off));
                }
            }
            else if (id == com.lorvedex.tembangkenanganterbaru.R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.lorvedex.tembangkenanganterbaru.R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.lorvedex.tembangkenanganterbaru.R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.lorvedex.tembangkenanganterbaru.R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Dispatches row menu entries by group id, using the item id as the row index; an item id of
     * -1 goes straight to the superclass. When an action's switch is off or its conditions fail,
     * the break falls through to the final return true, so the entry is still consumed.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Info: the item is stored as pendingTrackItem and dialog 3 is shown, and onPrepareDialog
        // then starts the matching lookup.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    this.pendingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                if (this.ringtoneEnabled) {
                    // The write-settings permission is checked first, then the storage permission
                    // inside setSoundWithPermission; request type 3 later becomes alarm sound type
                    // 4.
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Share text for the row's track; the app title is used instead when
                            // the text comes out empty.
                            String s = this.describeTrack(audioItem);
                            if (s.length() == 0) {
                                s = this.getString(com.lorvedex.tembangkenanganterbaru.R.string.listening_to, AppTitles.getTitle(this, this.accentColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", s);
                        }
                        else {
                            Toast.makeText(this, com.lorvedex.tembangkenanganterbaru.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, com.lorvedex.tembangkenanganterbaru.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            // Group 11 downloads a track and plays it afterwards. The AudioService play intent
            // names the track, the playlist id and the manager prefix, and carries a PendingIntent
            // that reloads Audio523511_playlist.json. That play intent is itself wrapped as a
            // PendingIntent and given to the cache service as the download's follow-up. Live
            // streams and items that are not downloadable are skipped.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Each PendingIntent takes a fresh request code from IdGenerator, so two
                        // downloads do not share or overwrite one PendingIntent.
                        final int requestCode = IdGenerator.nextId();
                        final Playlist playlist = this.playlist;
                        final String title = audioItem.title;
                        final Intent intent = new Intent("com.lorvedex.tembangkenanganterbaru.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio523511_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio523511_PlaylistManager.createLoadIntent(this, "Audio523511_playlist.json");
                        intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, intent, 0);
                        if (service != null) {
                            // Without a connected cache service, the same request goes to
                            // AudioCacheService as a DOWNLOAD intent with AUTOPLAY set to true.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, service);
                            }
                            else {
                                final Intent intent2 = new Intent("com.lorvedex.tembangkenanganterbaru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI", audioItem.uri);
                                intent2.putExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY", true);
                                intent2.putExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY_INTENT", service);
                                this.startService(intent2);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, com.lorvedex.tembangkenanganterbaru.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Group 12 queues a download without playing it, through the connected service or
            // through a DOWNLOAD intent with AUTOPLAY set to false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        final Intent intent3 = new Intent("com.lorvedex.tembangkenanganterbaru.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent3.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI", audioItem.uri);
                        intent3.putExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY", false);
                        this.startService(intent3);
                        return true;
                    }
                }
                break;
            }
            // Group 13 cancels a download and needs a connected cache service.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row's track.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Groups 16 and 17 pause or stop only when the row is the current track of the
            // playlist the service holds; the resume settings are cleared first.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setResumeRequested(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.resumePosition = 0;
                    this.audioService.setResumeRequested(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Group 18 restarts a track. The current track is sought to 0 and its stored progress
            // zeroed; any other row only has its stored progress zeroed, which needs a cache
            // service. The list is redrawn only when something was reset and an adapter exists.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.resumePosition = 0;
                        this.audioService.setResumeRequested(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getTrackUri(itemId), 0);
                        }
                        reset = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getTrackUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Group 19 removes the track from the cache, through the service or through a DELETE
            // intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }
                        final Intent intent4 = new Intent("com.lorvedex.tembangkenanganterbaru.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent4.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI", audioItem.uri);
                        this.startService(intent4);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }
    
    /**
     * Sets up the screen: inflates the control bar, wires the buttons, builds the list and
     * restores saved state, then decides where the playlist comes from. If the manager is idle, an
     * expandable list is requested with a LOAD and any other list is built straight from the
     * resource arrays. If the manager is busy, it reports through PlaylistManagerReceiver once
     * onStart has registered it.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.lorvedex.tembangkenanganterbaru.R.string.Audio523511_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.lorvedex.tembangkenanganterbaru.R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated control bar keeps the id from its own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // The layout must contain the recycler view, since later code uses recyclerView directly.
        this.recyclerView = (RecyclerView)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppTitles.getTitleId(this);
        }
        boolean trackInfoActive;
        // trackInfoActive is true when the dialog was showing or a lookup was in progress at save
        // time.
        if (bundle != null) {
            trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoActive;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoActive = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoActive = false;
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra selects a track to start once both the playlist and the
            // service are ready; -1 means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio523511_PlaylistManager.isLoadingOrExpanding(this)) {
            // The decision is made from the track type and file arrays; an expandable list keeps
            // the refresh menu item.
            this.playlistExpandable = Playlist.isExpandable(this, com.lorvedex.tembangkenanganterbaru.R.array.Audio523511_track_types, com.lorvedex.tembangkenanganterbaru.R.array.Audio523511_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // Max age is 0 when a track-info dialog was showing or being fetched before
                // recreation (trackInfoActive is true in both cases). Otherwise it is 86400000 ms,
                // which is 24 hours.
                this.refreshPlaylist(this.showingTrackInfo ? 0L : trackInfoActive ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // Non-expandable list: the playlist is built synchronously from the four resource
                // arrays with the stored modes and shown at once.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio523511/playlist_963586_245788_523511";
                final Playlist.PlaylistExpander loaded = playlistExpander.addTracks(this, com.lorvedex.tembangkenanganterbaru.R.array.Audio523511_track_files, com.lorvedex.tembangkenanganterbaru.R.array.Audio523511_track_titles, com.lorvedex.tembangkenanganterbaru.R.array.Audio523511_track_descriptions, com.lorvedex.tembangkenanganterbaru.R.array.Audio523511_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.activityClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshList();
            }
        }
        else {
            // Manager busy: a fresh start works out both expandable flags again, while a recreated
            // activity keeps the restored ones. A spinner shows if the manager is expanding.
            if (bundle == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, com.lorvedex.tembangkenanganterbaru.R.array.Audio523511_track_types, com.lorvedex.tembangkenanganterbaru.R.array.Audio523511_track_files);
            }
            if (Audio523511_PlaylistManager.isExpanding(this)) {
                this.showRefreshing();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.contentAdLayout));
        // displayRotation records the screen rotation at creation.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes the control bar take its colors from the toolbar theme until a swatch arrives.
        this.applyToolbarColors(-1);
    }
    
    /**
     * Dialog 2 is the track-info dialog and dialog 3 the progress dialog shown while info is
     * fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog appears.
                this.trackInfoView = LayoutInflater.from(this).inflate(com.lorvedex.tembangkenanganterbaru.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(com.lorvedex.tembangkenanganterbaru.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio523511.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio523511.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(com.lorvedex.tembangkenanganterbaru.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so a later showDialog(3) builds a new one. With no task running, the
                // cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio523511.this.infoTask != null) {
                            Audio523511.this.infoTask.cancel(true);
                            Audio523511.this.infoTask = null;
                            Audio523511.this.pendingTrackItem = null;
                            Audio523511.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }
    
    /**
     * Inflates the options menu and pins the share item to the action bar with its icon when
     * sharing is on. The refresh item is kept only when refreshNeeded is set, and a refresh
     * started before the menu existed now shows its progress.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(com.lorvedex.tembangkenanganterbaru.R.menu.audio_list_options_menu, menu);
        if (this.optionsShareEnabled) {
            final MenuItem item = menu.findItem(com.lorvedex.tembangkenanganterbaru.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.lorvedex.tembangkenanganterbaru.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(com.lorvedex.tembangkenanganterbaru.R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(com.lorvedex.tembangkenanganterbaru.R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshing();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(com.lorvedex.tembangkenanganterbaru.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    /**
     * Reloads the content ad into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.contentAdLayout));
    }
    
    /**
     * Cancels a running info lookup and forgets the service; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    /**
     * Options menu actions. Refresh saves the scroll state and expands the playlist; the repeat
     * entries need a playlist; stop goes to the service; goto_current_track only shows a toast.
     * Share prefers the service's now-playing text and item URI, then the local current track,
     * then the app title.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case com.lorvedex.tembangkenanganterbaru.R.id.goto_current_track: {
                Toast.makeText(this, com.lorvedex.tembangkenanganterbaru.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case com.lorvedex.tembangkenanganterbaru.R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case com.lorvedex.tembangkenanganterbaru.R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case com.lorvedex.tembangkenanganterbaru.R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case com.lorvedex.tembangkenanganterbaru.R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case com.lorvedex.tembangkenanganterbaru.R.id.share: {
                String trackInfoText = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    // The no_track placeholder is not shared; only a real now-playing text is
                    // formatted into listening_to.
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(com.lorvedex.tembangkenanganterbaru.R.string.no_track))) {
                        trackInfoText = this.getString(com.lorvedex.tembangkenanganterbaru.R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackInfoText.length() > 0) {
                            trackInfoText += " ";
                        }
                        trackInfoText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackInfoText = this.describeTrack(this.playlist.getCurrentItem());
                }
                final String shareText = trackInfoText.length() == 0 ? this.getString(com.lorvedex.tembangkenanganterbaru.R.string.listening_to, AppTitles.getTitle(this, this.accentColor)) : trackInfoText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so after the mode is set the item is also
            // passed to super.onOptionsItemSelected.
            case com.lorvedex.tembangkenanganterbaru.R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case com.lorvedex.tembangkenanganterbaru.R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case com.lorvedex.tembangkenanganterbaru.R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    
    /**
     * Saves the scroll row and playback state each time the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retaining = false;
    }
    
    /**
     * For dialog 2, each section (heading, divider and text) is shown only when its string is
     * non-empty. For dialog 3, it starts the lookup that suits pendingTrackItem: a stream query
     * for live streams, an asset lookup for local assets, and a file lookup otherwise. With no
     * pending item, dialog 3 removes itself.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The dialog is filled only while showingTrackInfo is set and the view exists;
            // otherwise it keeps its previous contents.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.title_text);
                if (textView != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(com.lorvedex.tembangkenanganterbaru.R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                final View viewById = this.trackInfoView.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after this prepare call, once the new
                        // description can be laid out; scrollTo on a ScrollView is limited to the
                        // content height.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio523511.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == 3) {
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                // A stream is queried only when its URI differs from lastBadHtml. Otherwise the
                // dialog opens right away with the empty ShoutcastInfo, which shows just the
                // title.
                if (pendingTrackItem.trackType.isLiveStream()) {
                    if (this.isNewHtml(pendingTrackItem.uri)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final StreamInfoTask infoTask = new StreamInfoTask(new Audio523511_StreamInfoListener(this, pendingTrackItem));
                        this.infoTask = infoTask;
                        infoTask.execute(pendingTrackItem.uri);
                        return;
                    }
                    this.showTrackInfo(pendingTrackItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = pendingTrackItem;
                // Shared by the asset and file lookups. An error posts
                // Audio523511_TrackInfoErrorRunnable. A result fills the sections from the
                // metadata, or from the item title when the metadata is null, then replaces the
                // progress dialog with dialog 2.
                final TrackInfoListener taskResult = new TrackInfoListener() {
                    @Override
                    public final void onFileInfoError(final int errorCode, final String message) {
                        Audio523511.this.resetTrackInfo();
                        Audio523511.this.handler.post(new Audio523511_TrackInfoErrorRunnable(Audio523511.this));
                    }
                    
                    @Override
                    public final void onTrackInfo(final AudioFileInfo metadata) {
                        Audio523511.this.infoTask = null;
                        Audio523511.this.pendingTrackItem = null;
                        Audio523511.this.removeDialog(3);
                        if (metadata != null) {
                            Audio523511.this.trackInfoTitle = metadata.getTitle();
                            Audio523511.this.trackInfoAlbum = metadata.getAlbum();
                            Audio523511.this.trackInfoArtist = metadata.getArtist();
                            Audio523511.this.trackInfoYear = metadata.getYear();
                        }
                        else {
                            Audio523511.this.trackInfoTitle = pendingTrackItem.title;
                            Audio523511.this.trackInfoAlbum = "";
                            Audio523511.this.trackInfoArtist = "";
                            Audio523511.this.trackInfoYear = "";
                        }
                        Audio523511.this.trackInfoShoutcast = "";
                        Audio523511.this.trackInfoDescription = pendingTrackItem.description;
                        Audio523511.this.trackInfoScrollY = 0;
                        Audio523511.this.showingTrackInfo = true;
                        Audio523511.this.showDialog(2);
                    }
                };
                if (pendingTrackItem.isLocalAsset()) {
                    final AssetInfoTask infoTask2 = new AssetInfoTask(taskResult);
                    this.infoTask = infoTask2;
                    try {
                        final String uri = pendingTrackItem.uri;
                        // A screen recreated while its manager loads the list has none yet: its
                        // own folder holds the same assets.
                        final String audioFolder = this.playlist != null ? this.playlist.audioFolder : "Audio523511";
                        // The asset path is audioFolder/uri when the playlist has a folder. For
                        // example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                        final String string = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        // openFd throws an IOException when the asset cannot be opened as a
                        // descriptor; the catch then shows the item's own title and description.
                        infoTask2.execute(this.getAssets().openFd(string));
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio523511.this.removeDialog(3);
                                    Audio523511.this.trackInfoTitle = pendingTrackItem.title;
                                    Audio523511.this.trackInfoAlbum = "";
                                    Audio523511.this.trackInfoArtist = "";
                                    Audio523511.this.trackInfoYear = "";
                                    Audio523511.this.trackInfoShoutcast = "";
                                    Audio523511.this.trackInfoDescription = pendingTrackItem.description;
                                    Audio523511.this.trackInfoScrollY = 0;
                                    Audio523511.this.showingTrackInfo = true;
                                    Audio523511.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Neither a stream nor a local asset: the lookup runs on the item URI.
                final FileInfoTask infoTask3 = new FileInfoTask(taskResult);
                this.infoTask = infoTask3;
                infoTask3.execute(pendingTrackItem.uri);
                return;
            }
            // With no pending item, the removal is posted, so the progress dialog is removed after
            // this prepare call returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio523511.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes; any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(com.lorvedex.tembangkenanganterbaru.R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem menuItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.lorvedex.tembangkenanganterbaru.R.id.shuffle_mode_off : com.lorvedex.tembangkenanganterbaru.R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        final MenuItem item2 = menu.findItem(com.lorvedex.tembangkenanganterbaru.R.id.repeat_mode);
        if (item2 != null) {
            final SubMenu subMenu2 = item2.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int n = com.lorvedex.tembangkenanganterbaru.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        n = com.lorvedex.tembangkenanganterbaru.R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = com.lorvedex.tembangkenanganterbaru.R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem item3 = subMenu2.findItem(n);
                if (item3 != null) {
                    item3.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Request codes 1 to 3 are the request types from setSoundWithPermission. A grant
     * (grantResults[0] == 0) runs the request, with 3 becoming sound type 4. An empty result array
     * runs nothing. The pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingSoundItem, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingSoundItem, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingSoundItem, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestType = -1;
        this.pendingSoundItem = -1;
    }
    
    /**
     * For expandable playlists, returning to the screen refreshes the list according to the
     * manager's status: EXPANDED expands again, SAVED reloads the file with a one-day maximum age,
     * and any other status starts no refresh.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            final PlaylistManagerStatus status = Audio523511_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                this.refreshPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves the dialog and title state under the keys that onCreate reads. The scroll offset is
     * read from the live dialog view only while the dialog is showing; otherwise no
     * TrackInfoScrollY is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds the audio service unless a bind is already active or pending, registers each of the
     * three local receivers once, and refreshes the controls. LocalBroadcastManager delivers only
     * broadcasts sent within this app process.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries the START action and PLAYER_TYPE 0, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            final Intent intent = new Intent("com.lorvedex.tembangkenanganterbaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lorvedex.tembangkenanganterbaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.RINGTONE_SET");
            intentFilter3.addAction("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter3);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter4 = new IntentFilter("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter4.addAction("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter4.addAction("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter4.addAction("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter4.addAction("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.broadcast.ERROR");
            intentFilter4.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter4);
            }
        }
        this.updateControls();
    }
    
    /**
     * Undoes onStart: saves the playlist when allowed, cancels the cache task, unbinds,
     * unregisters the three receivers and drops the view references. Setting the receivers to null
     * lets the next onStart register fresh ones.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is saving or expanding.
        if (this.playlistExpandable && !Audio523511_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshing();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // -1 means no swatch colour. The text colours are still updated from textColor.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // The swatch color paints the music_controls bar background; applyToolbarColors then
            // tints its buttons and texts.
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(com.lorvedex.tembangkenanganterbaru.R.layout.audio_main);
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.lorvedex.tembangkenanganterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorvedex.tembangkenanganterbaru.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Reacts to the playlist manager. LOADED and EXPANDED replace this playlist with the manager's
     * current one, reapply the stored modes, sync the service and redraw the list; LOADED also
     * saves the playlist and refreshes the controls. NOT_LOADED falls back to expanding. ERROR
     * hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService;
                // updateService is decided before this.playlist is replaced, so the service is
                // updated only when it holds no playlist or one matching the playlist this screen
                // showed before.
                if (Audio523511.this.audioService != null && (Audio523511.this.audioService.getPlaylist() == null || Audio523511.this.audioService.getPlaylist().isSamePlaylist(Audio523511.this.playlist))) {
                    updateService = true;
                }
                else {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio523511.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio523511.this.getShuffleMode();
                // The manager's static current playlist carries the result; a null result leaves
                // the screen and the service unchanged.
                final Playlist loadedPlaylist = Audio523511_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio523511.this.playlist = loadedPlaylist;
                    // The stored shuffle and repeat modes take priority over those in the loaded
                    // playlist.
                    Audio523511.this.playlist.repeatMode = repeatMode;
                    Audio523511.this.playlist.shuffleMode = shuffleMode;
                    Audio523511.this.syncServicePlaylist(Audio523511.this.playlist);
                    Audio523511.this.refreshList();
                    Audio523511.this.updateModeIcons();
                    Audio523511.this.savePlaylist();
                    if (updateService) {
                        Audio523511.this.audioService.setPlaylist(Audio523511.this.playlist);
                        Audio523511.this.audioService.resumePosition = 0;
                    }
                    Audio523511.this.updateControls();
                    // As in onServiceConnected, a service paused on this playlist makes the
                    // elapsed time blink.
                    if (Audio523511.this.audioService != null && Audio523511.this.isPlayingCurrentPlaylist() && Audio523511.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio523511.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio523511.this.expandPlaylist();
                return;
            }
            if ("com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService;
                if (Audio523511.this.audioService != null && (Audio523511.this.audioService.getPlaylist() == null || Audio523511.this.audioService.getPlaylist().isSamePlaylist(Audio523511.this.playlist))) {
                    updateService = true;
                }
                else {
                    updateService = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audio523511.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio523511.this.getShuffleMode();
                final Playlist expandedPlaylist = Audio523511_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio523511.this.playlist = expandedPlaylist;
                    Audio523511.this.playlist.repeatMode = repeatMode2;
                    Audio523511.this.playlist.shuffleMode = shuffleMode2;
                    Audio523511.this.syncServicePlaylist(Audio523511.this.playlist);
                    Audio523511.this.refreshList();
                    Audio523511.this.updateModeIcons();
                    if (updateService) {
                        Audio523511.this.audioService.setPlaylist(Audio523511.this.playlist);
                        Audio523511.this.audioService.resumePosition = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand back.
                Audio523511.this.hideRefreshing();
                return;
            }
            if (!"com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.lorvedex.tembangkenanganterbaru.Audio523511.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // constant.
                    final PlaylistManagerStatus valueOf = PlaylistManagerStatus.valueOf(stringExtra);
                    switch (valueOf) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Audio523511.this.hideRefreshing();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Updates the controls from AudioService broadcasts. Each broadcast is ignored unless the
     * service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio523511.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.lorvedex.tembangkenanganterbaru.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.STATE");
                intent.getIntExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and resets the time; Stopped resets the bar and
                // blanks a real title; Playing refreshes everything through updateControls; Paused
                // shows the play button and starts blinking. The list is redrawn afterwards in
                // every state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (Audio523511.this.audioService != null) {
                            Audio523511.this.setTrackTitle(Audio523511.this.audioService.getNowPlayingText());
                        }
                        Audio523511.this.updatePlayButtons(true);
                        Audio523511.this.stopBlinking();
                        if (Audio523511.this.seekBar != null) {
                            Audio523511.this.seekBar.setProgress(0);
                        }
                        Audio523511.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio523511.this.seekBar == null) {
                            Audio523511.this.seekBar = (SeekBar)Audio523511.this.findViewById(com.lorvedex.tembangkenanganterbaru.R.id.seekbar);
                        }
                        if (Audio523511.this.seekBar != null) {
                            Audio523511.this.seekBar.setProgress(0);
                        }
                        Audio523511.this.setCurrentTimeText("0:00");
                        Audio523511.this.updatePlayButtons(false);
                        Audio523511.this.stopBlinking();
                        // The no_track placeholder is kept, while any other title is blanked on
                        // stop.
                        if (Audio523511.this.statusText != null && !Audio523511.this.statusText.equals(Audio523511.this.getString(com.lorvedex.tembangkenanganterbaru.R.string.no_track))) {
                            Audio523511.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio523511.this.updateControls();
                        Audio523511.this.updatePlayButtons(true);
                        Audio523511.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio523511.this.updatePlayButtons(false);
                        Audio523511.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Audio523511.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // POSITION_CHANGED moves the seek bar and time text to SEEK_POSITION, or 0 when the
            // extra is missing; it has no effect until the seek bar has been found.
            if ("com.lorvedex.tembangkenanganterbaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio523511.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.lorvedex.tembangkenanganterbaru.extra.SEEK_POSITION", 0);
                    Audio523511.this.seekBar.setProgress(intExtra);
                    Audio523511.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
                return;
            }
            if ("com.lorvedex.tembangkenanganterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A real text that arrives while the service is
                // stopped and a real title is shown is blanked, matching the Stopped handling.
                String stringExtra = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.NOW_PLAYING_TEXT");
                if (stringExtra != null && stringExtra.length() != 0) {
                    if (Audio523511.this.audioService != null && Audio523511.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio523511.this.statusText != null && !Audio523511.this.statusText.equals(Audio523511.this.getString(com.lorvedex.tembangkenanganterbaru.R.string.no_track))) {
                        stringExtra = "";
                    }
                }
                else {
                    stringExtra = Audio523511.this.getString(com.lorvedex.tembangkenanganterbaru.R.string.no_track);
                }
                Audio523511.this.setTrackTitle(stringExtra);
                return;
            }
            // TRACK_CHANGED needs no action here; ERROR shows its message, if any, in the title.
            if (!"com.lorvedex.tembangkenanganterbaru.broadcast.TRACK_CHANGED".equals(action) && "com.lorvedex.tembangkenanganterbaru.broadcast.ERROR".equals(action)) {
                final String stringExtra2 = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.ERROR_MESSAGE");
                if (stringExtra2 != null) {
                    Audio523511.this.setTrackTitle(stringExtra2);
                }
            }
        }
    }
    
    // Brings the cache service's per-track states in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Runs off the main thread and reads the playlist, service and cache service fields
         * directly. With a service, each downloaded item's saved flag follows whether keep-cached
         * is on and its file exists. Queued items are enqueued again when auto download is on, and
         * PLAYING or STREAMING on a non-current item becomes STOPPED. The current item then gets
         * STREAMING, PLAYING or PAUSED from the service. The loop stops early on cancel.
         */
        @Override
        protected final Boolean doInBackground(final Void... params) {
            final Playlist currentPlaylist = Audio523511.this.playlist;
            boolean changed = false;
            if (currentPlaylist != null && Audio523511.this.audioCacheService != null) {
                final boolean useCachedFiles = CacheSettings.isKeepCached();
                final boolean autoDownload = CacheSettings.autoDownloadQueued();
                if (Audio523511.this.audioService != null) {
                    final boolean isPlaylistLoaded = Audio523511.this.playlist.isSamePlaylist(Audio523511.this.audioService.getPlaylist());
                    // When the service holds another playlist, the comparison is against
                    // AudioItem.empty(), so no row counts as current.
                    final AudioItem currentItem = isPlaylistLoaded ? Audio523511.this.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = Audio523511.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem playlistItem = Audio523511.this.playlist.getItem(i);
                        if (playlistItem != null) {
                            final String uri = playlistItem.uri;
                            final boolean isCurrentItem = playlistItem.isSameTrack(currentItem);
                            if (Audio523511.this.audioCacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = Audio523511.this.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    // For example, a saved item with keep-cached on but its file
                                    // deleted is marked unsaved, and changed becomes true so the
                                    // list is redrawn.
                                    if (!(useCachedFiles && Audio523511.this.isCachedFileAvailable(cacheItem.filename))) {
                                        Audio523511.this.audioCacheService.setItemSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCachedFiles && Audio523511.this.isCachedFileAvailable(cacheItem.filename)) {
                                        Audio523511.this.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        Audio523511.this.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
                                        Audio523511.this.audioCacheService.enqueueDownload(playlistItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistLoaded || !isCurrentItem)) {
                                    Audio523511.this.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isPlaylistLoaded && isCurrentItem) {
                                if (Audio523511.this.audioService.isPlaying()) {
                                    if (Audio523511.this.audioService.isStreaming()) {
                                        Audio523511.this.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        Audio523511.this.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (Audio523511.this.audioService.isPaused()) {
                                    Audio523511.this.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    final int count = Audio523511.this.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem playlistItem = Audio523511.this.playlist.getItem(i);
                        if (playlistItem != null) {
                            final String uri = playlistItem.uri;
                            if (Audio523511.this.audioCacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = Audio523511.this.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    // Without a service only the saved flags are reconciled, and
                                    // continue skips setting changed when nothing needs
                                    // correcting.
                                    if (useCachedFiles && Audio523511.this.isCachedFileAvailable(cacheItem.filename)) {
                                        continue;
                                    }
                                    Audio523511.this.audioCacheService.setItemSaved(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useCachedFiles && Audio523511.this.isCachedFileAvailable(cacheItem.filename)) {
                                        Audio523511.this.audioCacheService.setItemSaved(uri, true);
                                    }
                                    else {
                                        Audio523511.this.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled() {
        }
        
        /**
         * Redraws the list only when something changed, the task was not cancelled and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(final Boolean changed) {
            if (!this.isCancelled() && changed && Audio523511.this.recyclerView != null) {
                final RecyclerView.Adapter adapter = Audio523511.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
