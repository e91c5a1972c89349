/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * binds to AudioService for playback; cache work goes straight to an AudioCacheService reference
 * when a connection has supplied one, and otherwise goes out as intents. Buttons, row taps and row
 * context menus become intents for AudioService, AudioCacheService, SetRingtoneService or the
 * playlist manager. Local broadcast receivers are registered in onStart and removed in onStop, and
 * they carry playback state and playlist load or expand results back into the controls and the
 * list. The playlist field is shared with the service: after each load or expansion,
 * syncServicePlaylist reconciles the two so the service keeps its current track. Shuffle and
 * repeat modes persist in a private preferences file, and the track info dialogs use the
 * showDialog and onPrepareDialog pair, with background tasks filling the trackInfo fields first.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter rows send taps to onItemClick and menu building to
 * onCreateItemContextMenu.
 */
public class Audio523490 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/* Constants. */
	private static final int RINGTONE_PERMISSION_CHECK = 1;
	/**
	 * The three permission check codes serve both as the requestPermissions request code and as
	 * the value held in pendingPermissionType; checkPermissionThenSetSound and
	 * onRequestPermissionsResult map them to setAsSound types 1, 2 and 4.
	 */
	private static final int NOTIFICATION_PERMISSION_CHECK = 2;
	private static final int ALARM_PERMISSION_CHECK = 3;
	/**
	 * Dialog ids for showDialog, handled in onCreateDialog and onPrepareDialog; they are a
	 * separate number space from the permission request codes above.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GETTING_TRACK_INFO_DIALOG = 3;

	private static boolean enabled = true;
	/**
	 * One checker is shared by every instance; isParentReachable queries it with the fixed key
	 * "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in playerConnection and cleared in onDestroy; most playback actions
	 * check it for null and do nothing until the binding has connected.
	 */
	private AudioService audioService;
	private AudioServiceReceiver streamServiceReceiver;
	private boolean cacheBound;
	/**
	 * Set by cacheConnection; while it is null, download, delete and cancel actions either fall
	 * back to sending intents to AudioCacheService or do nothing.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so a sync pass does not outlive the visible screen.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog; it is saved in onSaveInstanceState and reapplied by
	 * a posted runnable in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown by the track info dialog; the metadata callbacks or setStreamTrackInfo fill these
	 * fields before showDialog(TRACK_INFO_DIALOG), and they are saved and restored with the
	 * instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before GETTING_TRACK_INFO_DIALOG is shown,
	 * because onPrepareDialog reads it to pick and start the task, and it is saved as a Parcelable
	 * so a recreated screen prepares the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task; cancelling the progress dialog or destroying the activity cancels it
	 * and clears it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Uri compared by isDifferentFromLastHtml: a live stream whose uri equals it skips the stream
	 * info fetch. volatile makes a write from any thread visible to the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track arrays describe a playlist that the manager must expand; it decides
	 * whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first moment that has both a playlist and a service (connection or
	 * refreshList) plays track 0.
	 */
	private boolean autoPlayPending;
	/**
	 * Raised when the activity retains state for a configuration change, and lowered again in
	 * onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshInProgress records a refresh animation requested before the menu item existed;
	 * needRefresh decides whether the refresh item stays in the options menu at all.
	 */
	private boolean refreshInProgress;
	private boolean needRefresh;
	/**
	 * True while the info dialog is meant to be visible; it is saved and also turns off the
	 * playlist age limit in onCreate.
	 */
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
	 * -1 means not yet resolved; onCreate fetches it from AppTitles, and the share actions use it
	 * for the fallback text.
	 */
	int titleId = -1;
	/**
	 * Request type and row index remembered across the permission or system-settings round trip;
	 * -1 in both means nothing is pending.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both tints start with the same default and are replaced in applyToolbarTheme: the active
	 * tint colors the buttons and texts, and the inactive tint colors the shuffle and repeat
	 * indicators when they are off.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;
	/**
	 * serviceBinding prevents a second bindService while one is in flight; onStop unbinds if
	 * either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share entries of the row menu and the
	 * share action in the options menu.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenu = true;
	/**
	 * Phase of the paused-position blink, flipped on every blinker tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, or -1. It is used once, by the
	 * service connection or by refreshList, whichever first has both a playlist and a service, and
	 * then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. When it connects, it takes the service's list if that is the
	 * same playlist, or hands this list to the service if the service has none. It then runs any
	 * pending auto-play and refreshes the mode indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// Get a reference to the AudioService
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Make the activity reflect the current state of the AudioService
			refreshPlaybackUi();
			// Paused playback of this playlist is shown as a blinking current time, the same cue
			// the Paused broadcast gives.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				// make sure the most current Playlist state is active in the service
				Playlist currentList = audioService.getPlaylist();
				// A non-empty service list of the same playlist wins: its object replaces the
				// local one and goes into the adapter, so the index and state held by the service
				// show in the rows. A non-empty list of a different playlist is left alone.
				if (currentList != null && currentList.size() != 0) {
					if (playlist.isSamePlaylist(currentList)) {
						playlist = currentList;
						audioService.resumePosition = 0;
						audioService.setResumeRequested(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentList);
						}
					}
				}
				else {
					// The service has no tracks, so it takes this playlist with the resume
					// position cleared.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumeRequested(false);
				}
				// An explicit track from the launching intent takes precedence over the generic
				// auto-play of track 0; clearing both flags here stops refreshList from starting
				// playback a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The indicators come from preferences, so they are redrawn even when no playlist
			// exists yet.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. Once connected, the service switches to the shared cache
	 * file and merges this screen's own cache file into it, so earlier per-screen entries are
	 * kept.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.switchToFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio523490_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache handle from the cache service is dropped together with the binding.
			cacheHandle = null;
		}
	};

	/**
	 * The BlinkTimer runs this toggle repeatedly; stopBlinking stops it and forces the time
	 * visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Toggles the visibility of the current position while playback is paused
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Self-rescheduling poll of the playback position. Each run copies the service position into
	 * the seek bar and the current-time text, then posts itself one second later only while the
	 * service is still playing, so pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int msec = audioService.getCurrentPosition();
					// -1 means the service has no position; the text then shows 0:00.
					if (msec != -1) {
						seekBar.setProgress(msec);
						setCurrentTimeText(TimeFormatter.format(msec));
					}
					else {
						seekBar.setProgress(msec);
						setCurrentTimeText("0:00");
					}
					// keep updating the position every second while playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share sentence for a playlist item. A titled item becomes its title followed, in
	 * parentheses, by whichever of artist, album and year are non-empty, then its uri after a
	 * space when the uri is shareable. An untitled item uses only its uri, and a null item gives
	 * an empty string. The result is always passed through the listening_to format resource.
	 */
	private String describeTrack(AudioItem item)
	{ 
		String retval = "";
		if (null != item) {
			String title = item.title;
			if (null != title && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = null != artist && artist.length() > 0;
				boolean hasAlbum = null != album && album.length() > 0;
				boolean hasYear = null != year && year.length() > 0;
				// Present parts are joined with ", " after the first one; for example title T,
				// artist A, an empty album and year 1990 give "T (A, 1990)", and title T with only
				// album B gives "T (B)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum){
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				retval = title;
				// The uri is added only when the item reports it as shareable, with a space
				// separating it from the title text.
				if (item.hasShareableUri()) {
					if (retval.length() > 0) {
						retval += " ";
					}
					retval += item.uri;
				}
			}
			else {
				// Without a title the uri alone is used, and an empty uri leaves the text empty.
				String url = item.uri;
				if (null != url && url.length() > 0) {
					retval = item.uri;
				}
			}
		}
		String action = getString(R.string.listening_to, retval);
		return action;
	}

	/**
	 * Handles the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission. If access is now granted and a request is still pending, it
	 * continues with the storage-permission step for the remembered type and row; otherwise the
	 * pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when asking for the write settings permission
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
					checkPermissionThenSetSound(pendingPermissionType, pendingTrackIndex);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Returns the fixed event name "audio_event".
	 */
	private static String getEventName() {
		final String action = "Audio".toLowerCase() + "_event";
		return action;
	}

	/**
	 * Dispatches the player control buttons. Play, pause and stop become intents carrying
	 * AudioService's own actions. Previous and next go to the service only while it plays this
	 * playlist, and otherwise move just the local selection. The two indicators cycle shuffle
	 * between two modes and repeat through three.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId())
			{
				case R.id.play: {
					if (audioService != null) {
						// Play first gives the service this screen's list and clears the resume
						// position, so playback starts at the local selection, or at track 0
						// without a playlist.
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						// The intent names the service's runtime class, so startService reaches
						// the same service this screen is bound to.
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int track = (playlist != null) ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TRACK_INDEX", track);
						intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.prev: {
					// While another list is playing, these buttons only move this list's selection
					// and redraw the rows, leaving playback alone.
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else {
						if (null != playlist) {
							playlist.moveToPrevious();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (null != adapter) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				case R.id.next: {
					if (isPlayingThisPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else {
						if (null != playlist) {
							playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (null != adapter) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				}
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; a stored mode other than
				// SEQUENTIAL also switches to SEQUENTIAL, and each change shows a toast.
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode mode = getShuffleMode();
					if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
						mode = Playlist.ShuffleMode.SHUFFLE;
						setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
					}
					else {
						mode = Playlist.ShuffleMode.SEQUENTIAL;
						setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; for example
				// a stored ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs toast.
				case R.id.indicator_repeat: {
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
						case OFF: {
							mode = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode(mode, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							mode = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode(mode, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							mode = Playlist.RepeatMode.OFF;
							setRepeatMode(mode, getString(R.string.repeat_is_off));
							break;
						}
						default:
							break;
					}
					break;
				}
			}
		}
	}

	/**
	 * Handles row context-menu choices. The item id is the row index and the group id selects the
	 * action: 1 to 3 set ringtone, notification or alarm sound, 4 shares, 6 shows track info, 11
	 * downloads then plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 to 18 pause,
	 * stop or rewind the current track, and 19 deletes the cached file. An id of -1 and unknown
	 * groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent = null;
		switch (item.getGroupId()) {
			case 1:
				// Setting a sound needs system write-settings access first. Without it, the user
				// is asked, and the request resumes in onActivityResult with the same type and
				// row.
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						checkPermissionThenSetSound(RINGTONE_PERMISSION_CHECK, id);
					}
					else {
						requestWriteSettingsPermission(RINGTONE_PERMISSION_CHECK, id);
					}
					return true;
				}
				break;
			case 2:
				if (showNotificationOption) { 
					if (canWriteSettings()) {
						checkPermissionThenSetSound(NOTIFICATION_PERMISSION_CHECK, id);
					}
					else {
						requestWriteSettingsPermission(NOTIFICATION_PERMISSION_CHECK, id);
					}
					return true;
				}
				break;
			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						checkPermissionThenSetSound(ALARM_PERMISSION_CHECK, id);
					}
					else {
						requestWriteSettingsPermission(ALARM_PERMISSION_CHECK, id);
					}
					return true;
				}
				break;
			case 4:
				if (showShareOption) {
					if (playlist != null) {
						AudioItem playlistItem = playlist.getItem(id);
						if (playlistItem != null) {
							// An empty description falls back to listening_to with the app title;
							// only a built intent starts the share chooser.
							String description = describeTrack(playlistItem);
							String text = description.length() == 0
									? getString(R.string.listening_to, AppTitles.getTitle(this, titleId))
									: description;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (null != intent) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(id);
					if (playlistItem != null) {
						playlistItem.trackType.isLiveStream();
						// The item is parked in pendingItem because onPrepareDialog for the
						// progress dialog reads it to start the metadata task.
						pendingItem = playlistItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(id);
					// Only downloadable tracks that are not live streams can be downloaded.
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
						// Each PendingIntent gets a fresh request code. With flags 0, a request
						// code and intent equal to an earlier one would return that earlier
						// PendingIntent with its old extras, such as the previous track index.
						int requestCode = IdGenerator.nextId();
						Playlist currentList = playlist;
						String title = playlistItem.title;
						Intent playIntent = new Intent("com.lorvedex.tembangkenanganterbaru.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TRACK_INDEX", id);
						playIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYER_TYPE", 0);
						if (currentList != null) {
							playIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYLIST_ID", currentList.playlistId);
						}
						playIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYLIST_MANAGER_PREFIX", Audio523490_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TITLE", title);
						}
						Intent loadIntent = Audio523490_PlaylistManager.createLoadIntent(this, "Audio523490_playlist.json");
						playIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (null != pendingIntent) {
							// A connected cache service is called directly; otherwise the same
							// download, with autoplay on and the play PendingIntent attached, is
							// requested by intent, which also starts the service.
							if (null != cacheService) {
								cacheService.download(playlistItem.uri, false, true, pendingIntent);
							}
							else {
								intent = new Intent("com.lorvedex.tembangkenanganterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI", playlistItem.uri);
								intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY", true);
								intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(id);
					if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
						// Queue-only download: direct call when the cache service is connected,
						// otherwise an intent with autoplay off.
						if (null != cacheService) {
							cacheService.enqueueDownload(playlistItem.uri);
							return true;
						}
						intent = new Intent("com.lorvedex.tembangkenanganterbaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI", playlistItem.uri);
						intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				break;
			case 13:
				// Cancelling needs the connected cache service; without it nothing happens, but
				// the choice still ends as handled.
				if (playlist != null && null != cacheService) {
					AudioItem playlistItem = playlist.getItem(id);
					if (playlistItem != null) {
						cacheService.cancelDownload(playlistItem.uri);
						return true;
					}
				}
				break;
			// Both play groups start the chosen row and are always reported handled.
			case 14:
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause and stop act only when the row is the service's current track in this same
				// playlist; otherwise the choice still falls through to the handled result.
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.resumePosition = 0;
					audioService.setResumeRequested(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			case 17:
				if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
					audioService.resumePosition = 0;
					audioService.setResumeRequested(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;
			// Rewinds the row. If it is the playing track, the service seeks to 0 and any cached
			// progress is zeroed. For any other row, only the cached progress is zeroed, which
			// needs the cache service. The rows are redrawn when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean doRefresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.resumePosition = 0;
						audioService.setResumeRequested(false);
						audioService.seekTo(0);
						if (null != cacheService) {
							cacheService.setProgress2(playlist.getTrackUri(id), 0);
						}
						doRefresh = true;
					}
					else if (null != cacheService) {
						cacheService.setProgress2(playlist.getTrackUri(id), 0);
						doRefresh = true;
					}
					if (doRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(id);
					if (playlistItem != null) {
						if (null != cacheService) {
							cacheService.deleteFromCache(playlistItem.uri);
							return true;
						}
						intent = new Intent("com.lorvedex.tembangkenanganterbaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI", playlistItem.uri);
						startService(intent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Groups that break out of the switch are reported handled even when they did nothing.
		return true;
	}
	
	/**
	 * Reports telephony unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so a missing
	 * manager counts as having telephony. It hides and refuses the ringtone option on devices
	 * without a phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (null == telephony || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Wires the controls and the list, restores the saved dialog and refresh state, and then gets
	 * a playlist in one of three ways: it asks the manager to load a saved expandable playlist,
	 * builds a fixed list straight from the resource arrays, or, while the manager is already
	 * busy, waits for its broadcast. Binding to the service happens later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio523490_activity_title);
		// Inflate the player controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls are inflated from a ViewStub; with NO_ID the inflated layout keeps its own
		// root id rather than taking the stub's.
		if (null != stub) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Configure the player controls
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleMode = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleMode != null) {
			shuffleMode.setOnClickListener(this);
		}
		ImageButton repeatMode = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatMode != null) {
			repeatMode.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// improve performance if you know that changes in content do not
		// change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks an unresolved title id.
		if (titleId == -1) {
			titleId = AppTitles.getTitleId(this);
		}
		boolean restoringTrackInfo;
		// A recreated activity restores the dialog, status and refresh state. A pending info item
		// also counts as showing info, which turns off the playlist age limit below.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// These keys must match the ones written in onSaveInstanceState, character for
			// character.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// Restore current state
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}
		Intent intent = getIntent();
		if (null != intent) {
			// An AutoPlayTrack extra picks a row to play once both the playlist and the service
			// are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is idle, the playlist is obtained here; otherwise its broadcast will
		// deliver the list to PlaylistManagerReceiver.
		if (!Audio523490_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio523490_track_types, R.array.Audio523490_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// if we're not currently showing the track info dialog,
				// enforce the maximum age of the playlist
				boolean enforceAge = !showingTrackInfo && !restoringTrackInfo;
				// 24 * 60 * 60 * 1000 gives 86,400,000 ms, one day; while the info dialog is
				// showing or being restored, 0 is passed instead.
				long ageLimit = enforceAge ? 24 * 60 * 60 * 1000L : 0L;
				loadPlaylist(ageLimit);
			}
			else {
				// A non-expandable playlist is built synchronously from the resource arrays with
				// the stored shuffle and repeat modes, and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio523490/playlist_963586_245788_523490";
				Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio523490_track_files, R.array.Audio523490_track_titles, R.array.Audio523490_track_descriptions, R.array.Audio523490_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else {
			// On first creation while the manager is busy, expandability is computed so the
			// refresh action can appear; on recreation, the restored values already hold.
			if (null == savedInstanceState) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio523490_track_types, R.array.Audio523490_track_files);
				needRefresh = playlistExpandable;
			}
			// if we're already expanding our playlist, update the spinner setting
			if (Audio523490_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			lastRotation = display.getRotation();
		}
		// -1 tells applyToolbarTheme to take the text color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Creates the two managed dialogs. The info dialog inflates a new view kept in trackInfoView
	 * for onPrepareDialog to fill, and closing it by OK or cancel clears showingTrackInfo.
	 * Cancelling the progress dialog stops the running task and removes the dialog, so the next
	 * request creates and prepares a new one.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case TRACK_INFO_DIALOG: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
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
			}
			case GETTING_TRACK_INFO_DIALOG: {
				ProgressDialog popup = new ProgressDialog(this);
				popup.setMessage(getString(R.string.getting_track_info));
				popup.setIndeterminate(true);
				popup.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
				});
				return popup;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Shows share as an always-visible action with its own icon, or removes it. It keeps refresh
	 * only while needRefresh is set, and resumes a refresh animation requested before this menu
	 * existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenu) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (null != shareMenuItem) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (null != shareMenuItem) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// Only an expandable playlist gets the refresh action
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info task and drops the service reference; unbinding itself already
	 * happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. Refresh saves the list position and asks the manager to expand
	 * again; the repeat items need a playlist and otherwise go to the superclass; share builds its
	 * text from the service's now-playing text and shareable uri, or from the local current item,
	 * with the app title as the last fallback.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved first, so refreshList can restore it when the
				// expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
				}
				else {
					handled = false;
				}
				break;
			}
			case R.id.share: {
				String repeatText = "";
				// The service's now-playing text is used unless it is empty or equals the no_track
				// placeholder.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						repeatText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (repeatText.length() > 0) {
							repeatText += " ";
						}
						repeatText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					repeatText = describeTrack(playlist.getCurrentItem());
				}
				// Empty text falls back to listening_to with the app title.
				String text = repeatText.length() == 0
						? getString(R.string.listening_to, AppTitles.getTitle(this, titleId))
						: repeatText;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		if (handled) {
			return true;
		}
		if (super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	/**
	 * Saves the list scroll position and playback state on every pause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Fills a dialog just before it appears. For the info dialog, each of the artist, album, year,
	 * stream and description sections shows its text, or is hidden with its heading and rule when
	 * empty. For the progress dialog, it starts the task that fits pendingItem: stream info for
	 * live streams, asset metadata for bundled files, file metadata otherwise; with no item it
	 * removes the dialog.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG: {
				if (this.showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String title = trackInfoTitle;
						// An empty title shows the track_has_no_title text instead.
						if (title == null || title.length() <= 0) {
							title = getString(R.string.track_has_no_title);
						}
						titleText.setText(title);
					}
					View sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
					View sectionLine = trackInfoView.findViewById(R.id.artist_line);
					TextView sectionText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					String text = trackInfoArtist;
					if (text != null && text.length() > 0) {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.VISIBLE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.VISIBLE);
						}
						if (sectionText != null) {
							sectionText.setText(text);
							sectionText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.GONE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.GONE);
						}
						if (sectionText != null) {
							sectionText.setVisibility(View.GONE);
						}
					}
					sectionHeading = trackInfoView.findViewById(R.id.album_heading);
					sectionLine = trackInfoView.findViewById(R.id.album_line);
					sectionText = (TextView) trackInfoView.findViewById(R.id.album_text);
					text = trackInfoAlbum;
					if (text != null && text.length() > 0) {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.VISIBLE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.VISIBLE);
						}
						if (sectionText != null) {
							sectionText.setText(text);
							sectionText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.GONE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.GONE);
						}
						if (sectionText != null) {
							sectionText.setVisibility(View.GONE);
						}
					}
					sectionHeading = trackInfoView.findViewById(R.id.year_heading);
					sectionLine = trackInfoView.findViewById(R.id.year_line);
					sectionText = (TextView) trackInfoView.findViewById(R.id.year_text);
					text = trackInfoYear;
					if (text != null && text.length() > 0) {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.VISIBLE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.VISIBLE);
						}
						if (sectionText != null) {
							sectionText.setText(text);
							sectionText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.GONE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.GONE);
						}
						if (sectionText != null) {
							sectionText.setVisibility(View.GONE);
						}
					}
					sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
					sectionText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					text = trackInfoShoutcast;
					if (text != null && text.length() > 0) {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.VISIBLE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.VISIBLE);
						}
						if (sectionText != null) {
							sectionText.setText(text);
							sectionText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.GONE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.GONE);
						}
						if (sectionText != null) {
							sectionText.setVisibility(View.GONE);
						}
					}
					sectionHeading = trackInfoView.findViewById(R.id.description_heading);
					sectionLine = trackInfoView.findViewById(R.id.description_line);
					sectionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					text = trackInfoDescription;
					if (text != null && text.length() > 0) {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.VISIBLE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.VISIBLE);
						}
						if (sectionText != null) {
							sectionText.setText(text);
							sectionText.setVisibility(View.VISIBLE);
							// The saved offset is applied in a posted runnable, after the
							// ScrollView has laid out the new description; ScrollView.scrollTo
							// limits the offset to the content height it currently knows.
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
					}
					else {
						if (sectionHeading != null) {
							sectionHeading.setVisibility(View.GONE);
						}
						if (sectionLine != null) {
							sectionLine.setVisibility(View.GONE);
						}
						if (sectionText != null) {
							sectionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case GETTING_TRACK_INFO_DIALOG: {
				final AudioItem item = this.pendingItem;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						// A stream whose uri matches lastBadHtml skips the network fetch and shows
						// empty stream info at once.
						if (isDifferentFromLastHtml(item.uri)) {
							this.pendingItem = item;
							StreamInfoTask task = new StreamInfoTask(new Audio523490_StreamInfoListener(this, item));
							// Kept in pendingTask so that cancelling the progress dialog or
							// destroying the activity can stop it.
							pendingTask = task;
							task.execute(item.uri);
							return;
						}
						showStreamInfo(item, ShoutcastInfo.empty());
						return;
					}
					this.pendingItem = item;
					// Shared callbacks for the asset and file tasks. Success closes the progress
					// dialog and opens the info dialog, using the item's title when the metadata
					// has none and blanks when info is null. An error clears the pending state and
					// runs the error runnable.
					TrackInfoListener callbacks = new TrackInfoListener() {
						@Override
						public void onTrackInfo(AudioFileInfo info) {
							pendingTask = null;
							pendingItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
							if (info != null) {
								String title = info.getTitle();
								trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
								trackInfoArtist = info.getArtist();
								trackInfoAlbum = info.getAlbum();
								trackInfoYear = info.getYear();
							}
							else {
								trackInfoTitle = item.title;
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);
						}

						@Override
						public void onFileInfoError(int errorCode, String message) {
							resetTrackInfo();
							new Audio523490_TrackInfoErrorRunnable(Audio523490.this).run();
						}
					};
					// Bundled assets are opened through the AssetManager as a file descriptor; if
					// that fails, the info dialog opens with just the item's own title and
					// description.
					if (item.isLocalAsset()) {
						AssetInfoTask task = new AssetInfoTask(callbacks);
						pendingTask = task;
						try {
							String filepath = item.uri;
							// Asset paths are relative to the playlist folder when there is one.
							// For example, folder "music" and URL "a.mp3" open "music/a.mp3".
							// A screen recreated while its manager loads the list has none yet:
							// its own folder holds the same assets.
							String folder = playlist != null ? playlist.audioFolder : "Audio523490";
							if (folder != null && !"".equals(folder)) {
								filepath = folder + "/" + filepath;
							}
							task.execute(getAssets().openFd(filepath));
							return;
						}
						catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							this.pendingItem = null;
							if (handler != null) {
								// Posting delays removing the progress dialog and showing the info
								// dialog until this preparation call has returned.
								handler.post(new Runnable() {
									@Override
									public final void run() {
										// show what is known about the track without its metadata
										removeDialog(GETTING_TRACK_INFO_DIALOG);
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
									}
								});
							}
							return;
						}
					}
					// Other tracks are read by uri in FileInfoTask.
					FileInfoTask task = new FileInfoTask(callbacks);
					pendingTask = task;
					task.execute(item.uri);
					return;
				}
				// With no item to fetch, the progress dialog removes itself on the next turn of
				// the main loop.
				if (null != handler) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					});
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Each time the menu is prepared, checks the submenu entries for the stored shuffle and repeat
	 * modes; any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the menu items that match the current shuffle and repeat modes
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				int id;
				Playlist.ShuffleMode mode = getShuffleMode();
				id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleModeSubMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu menuItems = repeatModeItem.getSubMenu();
			if (menuItems != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					default: {
						break;
					}
				}
				MenuItem item = menuItems.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Completes a storage permission request: when the first result is a grant, the remembered row
	 * is set as ringtone (1), notification (2) or alarm (4) sound. The pending pair is reset
	 * afterwards whatever the result, including for codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_PERMISSION_CHECK:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 1);
				}
				break;
			case NOTIFICATION_PERMISSION_CHECK:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 2);
				}
				break;
			case ALARM_PERMISSION_CHECK:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Reset the request type and index
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, returning to the screen reacts to the manager's last status: an
	 * EXPANDED status expands again, and a SAVED status reloads the file with the one-day age
	 * limit of 86,400,000 ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistManagerStatus status = Audio523490_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistManagerStatus.SAVED) {
				long ageLimit = 24 * 60 * 60 * 1000L;
				loadPlaylist(ageLimit);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The info dialog's scroll offset is read live from
	 * its ScrollView only while that dialog is showing; otherwise the last stored value is not
	 * written.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		// Used in onCreate() to determine whether or not to re-expand the playlist
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Reads the preferred player type, binds to AudioService unless already bound or binding,
	 * registers the three local receivers once each, and redraws the playback controls. onStop
	 * undoes each of these steps, so starts and stops pair up.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.lorvedex.tembangkenanganterbaru.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed; playerConnection completes the setup
			// when the binder arrives.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The null checks keep a receiver from being registered twice; onStop unregisters each one
		// and sets it back to null.
		if (streamServiceReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.lorvedex.tembangkenanganterbaru.broadcast.STATE_CHANGED");
			iFilter.addAction("com.lorvedex.tembangkenanganterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.lorvedex.tembangkenanganterbaru.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.lorvedex.tembangkenanganterbaru.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.lorvedex.tembangkenanganterbaru.broadcast.ERROR");
			iFilter.addCategory("android.intent.category.DEFAULT");
			streamServiceReceiver = new AudioServiceReceiver();
			if (streamServiceReceiver != null) {
				localBroadcastManager.registerReceiver(streamServiceReceiver, iFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.ERROR");
			iFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
			}
		}
		// Redraws with the service reference held now; onServiceConnected redraws again once the
		// binding completes.
		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels
	 * cache syncing, unbinds from AudioService, unregisters the receivers, and drops the cached
	 * title and seek bar views so they are looked up again later.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Only save the playlist if it's expandable and not
		// already being saved or expanded
		if (playlistExpandable && !Audio523490_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbind from the AudioService
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Un-register the receivers
		if (streamServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(streamServiceReceiver);
			streamServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Applies colors taken from the toolbar: a title color other than -1 becomes the control bar
	 * background, and the body color sets the control tints.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
		if (titleColor != -1) {
			toolbarColor = titleColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(bodyColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background pass that reconciles each row's cache record with the files on disk and with what
	 * the service plays. Saved items that keepCached no longer allows, or whose file is gone, lose
	 * the saved flag. Downloaded items become saved or reset to NONE. Queued items are requeued
	 * when auto-download is on. Rows marked as playing become STOPPED unless current, and the
	 * current row gets STREAMING, PLAYING or PAUSED.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio523490 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean keepCached = CacheSettings.isKeepCached();
				boolean autoDownload = CacheSettings.autoDownloadQueued();
				// With the service present, each row is compared with its current item; when the
				// service holds another playlist, an empty item is used as the current item
				// instead.
				if (activity.audioService != null) {
					boolean isPlaylistLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaylistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem != null) {
							String tag = playlistItem.uri;
							boolean isPlaying = playlistItem.isSameTrack(currentItem);
							if (activity.cacheService.isDownloaded(tag)) {
								CacheItem cacheItem = activity.cacheService.getItem(tag);
								if (cacheItem.saved) {
									// A saved flag survives only while keepCached holds and the
									// file still exists.
									if (!(keepCached && activity.cachedFileExists(cacheItem.filename))) {
										activity.cacheService.setItemSaved(tag, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCached && activity.cachedFileExists(cacheItem.filename)) {
										activity.cacheService.setItemSaved(tag, true);
									}
									else {
										activity.cacheService.setItemStatus(tag, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads are requeued only when auto-download is on and
								// the track is downloadable and not live.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
										activity.cacheService.enqueueDownload(playlistItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlaylistLoaded || !isPlaying)) {
									// A row still marked playing or streaming becomes STOPPED
									// unless it is the service's current track in this playlist.
									activity.cacheService.setItemStatus(tag, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The service's current row takes its live state; when it is neither
							// playing nor paused, the row is skipped without marking a change.
							if (isPlaylistLoaded && isPlaying) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(tag, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setItemStatus(tag, CacheItem.CacheState.PLAYING);
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setItemStatus(tag, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else {
					// Without the service, only the saved and downloaded flags are reconciled, and
					// playing states are left as they are.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); ++index) {
						AudioItem playlistItem = activity.playlist.getItem(index);
						if (playlistItem != null) {
							String tag = playlistItem.uri;
							if (activity.cacheService.isDownloaded(tag)) {
								CacheItem cacheItem = activity.cacheService.getItem(tag);
								if (cacheItem.saved) {
									if (keepCached && activity.cachedFileExists(cacheItem.filename)) {
										continue;
									}
									activity.cacheService.setItemSaved(tag, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (keepCached && activity.cachedFileExists(cacheItem.filename)) {
										activity.cacheService.setItemSaved(tag, true);
									}
									else {
										activity.cacheService.setItemStatus(tag, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.cacheService;
			}
			// Boxed because the untyped AsyncTask passes an Object to onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled pass, or one that changed nothing, leaves the rows alone.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio523490_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Chooses the control tints. With bodyColor -1, the active tint is the toolbar theme's text
	 * color, if that theme attribute resolves; otherwise bodyColor is used. The inactive tint is
	 * derived from the theme and the active tint, or equals the active tint without the theme.
	 * Play, pause, previous, next and the texts take the active tint, and the shuffle and repeat
	 * indicators start with the inactive one.
	 */
	private void applyToolbarTheme(int bodyColor) {
		if (bodyColor == -1) {
			int attrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (attrResId != 0) {
				bodyColor = ThemeUtils.getToolbarTextColor(ThemeUtils.createThemedContext(this, attrResId));
				activeTint = bodyColor;
			}
		}
		else {
			activeTint = bodyColor;
		}
		inactiveTint = activeTint;
		int attrResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (attrResId != 0) {
			inactiveTint = ThemeUtils.getToolbarInactiveColor(ThemeUtils.createThemedContext(this, attrResId), activeTint);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (null != playView) {
			playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (null != pauseView) {
			pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (null != trackTitle) {
			trackTitle.setTextColor(activeTint);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (null != currentTime) {
			currentTime.setTextColor(activeTint);
		}
		ImageView previousButton = (ImageView) findViewById(R.id.prev);
		if (null != previousButton) {
			previousButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (null != nextButton) {
			nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView modeButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (null != modeButton) {
			modeButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != repeatButton) {
			repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (null != totalTime) {
			totalTime.setTextColor(activeTint);
		}
	}

	/**
	 * Write-settings access is a runtime grant only from API 23; earlier versions always report
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean retval = true;
		if (Build.VERSION.SDK_INT >= 23) {
			retval = Settings.System.canWrite(this);
		}
		return retval;
	}

	/**
	 * False without a connected cache service or with an empty file name; otherwise it checks the
	 * file at the path the service builds from that name.
	 */
	private boolean cachedFileExists(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getFilePath(filename)).exists();
	}

	/**
	 * Second step of setting a sound, after write-settings access. It remembers the request and
	 * asks for external storage write permission if missing, with a confirm dialog first when a
	 * rationale should be shown; otherwise it maps the code to sound type 1, 2 or 4 and calls
	 * setAsSound at once. A permission request is finished by onRequestPermissionsResult under the
	 * same code.
	 */
	private void checkPermissionThenSetSound(int permissionRequestCode, int trackIndex) {
		// Save the request type and index
		pendingPermissionType = permissionRequestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// We'll need to request permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// The remembered type doubles as the request code, so
									// onRequestPermissionsResult knows which sound to set.
									ActivityCompat.requestPermissions(Audio523490.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
									break;
								default:
									pendingPermissionType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
				return;
			}
			// No explanation needed; request the permission
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
			return;
		}
		// Permission already held: map the check code to its sound type, then clear the pending
		// pair.
		switch (permissionRequestCode) {
			case RINGTONE_PERMISSION_CHECK: {
				setAsSound(trackIndex, 1);
				break;
			}
			case NOTIFICATION_PERMISSION_CHECK: {
				setAsSound(trackIndex, 2);
				break;
			}
			case ALARM_PERMISSION_CHECK: {
				setAsSound(trackIndex, 4);
				break;
			}
			default:
				break;
		}
		// Reset the request type and index
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Private preferences file for REPEAT_MODE and PLAYLIST_MODE, separate from the activity's own
	 * getPreferences file that holds the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		SharedPreferences prefs = getSharedPreferences("com.lorvedex.tembangkenanganterbaru.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Reads the stored repeat mode, OFF when none is stored. valueOf throws
	 * IllegalArgumentException on a stored name that is not a RepeatMode constant; the playlist
	 * and service fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode retval = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			retval = Playlist.RepeatMode.valueOf(mode);
		}
		if (retval == null) {
			// get the current playlist's repeat mode
			if (playlist != null) {
				return playlist.repeatMode;
			}
			if (audioService != null){
				// get the Audio Service's repeat mode
				return audioService.getRepeatMode();
			}
			retval = Playlist.RepeatMode.OFF;
		}
		return retval;
	}

	/**
	 * Same lookup for the shuffle mode under PLAYLIST_MODE, SEQUENTIAL when none is stored.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode retval = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			retval = Playlist.ShuffleMode.valueOf(mode);
		}
		if (retval == null) {
			// get the current playlist's shuffle mode
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null){
				// get the Audio Service's shuffle mode
				return audioService.getShuffleMode();
			}
			retval = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return retval;
	}

	/**
	 * True when the service's list is the same playlist as this screen's, whatever the playback
	 * state; many controls act on the service only in that case.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Asks the playlist manager to load the saved JSON file with the given maximum age in
	 * milliseconds; PlaylistManagerReceiver handles the loaded or not-loaded broadcast.
	 */
	private void loadPlaylist(long ageLimit) {
		Intent intent = new Intent("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.action.LOAD", null, this, Audio523490_PlaylistManager.class);
		intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", "Audio523490_playlist.json");
		intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
		startService(intent);
	}

	/**
	 * Turns stream statistics into dialog fields. With real info, the title gains the current song
	 * after two line separators, so item "Radio" and song "Hit" show as Radio, a blank line, then
	 * Hit. The stream section lists status, current and unique listeners, peak, maximum and
	 * bitrate, one per line. With null or the shared empty info, only the item title remains.
	 * Artist, album and year are always cleared.
	 */
	private void setStreamTrackInfo(AudioItem item, ShoutcastInfo info) {
		String details;
		if (info != null && info != ShoutcastInfo.empty()) {
			String eol = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eol + eol + info.getSongTitle() : item.title;
			// A status of 0 reads as offline and any other value as online.
			details = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + eol
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + eol
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + eol
					+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		}
		else {
			trackInfoTitle = item.title;
			details = "";
		}
		trackInfoShoutcast = details;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Receives the stream info result: it clears the pending state at once, then on the main
	 * thread replaces the progress dialog with the info dialog at scroll offset 0.
	 */
	void showStreamInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Clears the pending task and item; the metadata error callback calls it before running the
	 * error runnable.
	 */
	void resetTrackInfo() {
		pendingTask = null;
		pendingItem = null;
	}

	void updateTrackInfoViews() {
	}

	/**
	 * Resets the scroll offset so the next info dialog opens at the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * True for any non-null uri other than lastBadHtml; a null uri counts as not different.
	 */
	private boolean isDifferentFromLastHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Asks the user for write-settings access. OK opens the system screen for this package with
	 * request code 50, which onActivityResult handles; cancel or dismissal clears the pending type
	 * and row.
	 */
	private void requestWriteSettingsPermission(final int permissionRequestCode, int trackIndex) {
		// Save the request type and index
		pendingPermissionType = permissionRequestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.lorvedex.tembangkenanganterbaru"));
								startActivityForResult(intent, 50);
								break;
							}
							default: {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Gives a freshly loaded or expanded list to the service without losing its place. If the
	 * service holds another object, that object must be the same playlist or nothing changes. Its
	 * index is kept when it still points at the service's current item; otherwise the item is
	 * looked up in the new list by item and then by uri. The new list also takes the service's
	 * playback state.
	 */
	private void syncServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.ensureInitialized();
				if (!serviceList.isSameObject(playlist)) {
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}
					// keep the track the service is on selected in the new list
					int index = serviceList.getCurrentIndex();
					// Example: the service list's current index is 3 but its current item is now
					// elsewhere; the item is searched for in the new list, and if it is found at 5
					// the new list's current index becomes 5, while an index the new list rejects
					// leaves its selection unchanged.
					if (index == -1 || !AudioItem.areSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newList.indexOfItem(currentItem);
							if (index == -1) {
								index = newList.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				newList.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newList);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is), plus the playlist's playback state and
	 * current index, in the activity's own preferences; refreshList reads listIndex back. commit
	 * writes synchronously.
	 */
	private void savePlaybackState() {
		if (null != layoutManager) {
			int postition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (postition == -1) {
				postition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (null != prefs) {
				SharedPreferences.Editor editor = prefs.edit();
				if (null != editor) {
					editor.putInt("listIndex", postition);
					if (null != playlist) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Publishes the playlist through the manager's static holder before starting the save, since
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.action.SAVE", null, this, Audio523490_PlaylistManager.class);
		intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", "Audio523490_playlist.json");
		Audio523490_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Shows the playlist in the RecyclerView, creating the adapter on first use and swapping in
	 * the list later, then restores the saved scroll position. With a service present, it runs a
	 * pending auto-play only when the service is stopped, or paused on another playlist, so
	 * playing or paused audio of this list is never restarted.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio523490));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the previous selection position, or set zero
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (null != prefs) {
			int postition = prefs.getInt("listIndex", 0);
			if (null != layoutManager) {
				layoutManager.scrollToPosition(postition);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: the service is paused on this same playlist, so nothing plays and the
				// flag is still cleared.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				boolean playlistsAreEqual = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqual)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Finds the seek bar again and mirrors the service. When this playlist is the service's, it
	 * enables seeking, sets the maximum to the duration, fills the title and both times, restarts
	 * the one-second poll while playing, and installs a listener that seeks on user drags.
	 * Otherwise it disables the bar, shows play and no_track, zeroes the times, stops blinking and
	 * redraws the rows.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (null != seekBar) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when no title view is cached or the
					// shown status is unset or the no_track placeholder, so a status such as an
					// error message stays visible.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int msec = audioService.getCurrentPosition();
					if (msec != -1) {
						seekBar.setProgress(msec);
						setCurrentTimeText(TimeFormatter.format(msec));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					msec = audioService.getDuration();
					setTotalTimeText(msec != -1 ? TimeFormatter.format(msec) : "0:00");
					if (audioService.isPlaying()) {
						// update the position every second until the track
						// either pauses, stops, or changes to a new track
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this playlist; the poll's own
						// setProgress calls are ignored.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				// Reset our adapter (not the underlying Playlist)
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * A tapped row plays at once; negative indexes are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the row menu with group ids that match onContextItemSelected and the row index as
	 * every item id: info (6) when the row has an item, then ringtone (1) only on devices with
	 * telephony, notification (2), alarm (3) and share (4).
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int menuIndex) {
		if (playlist != null && playlist.isValidIndex(menuIndex)) {
			AudioItem item = playlist.getItem(menuIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, menuIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && hasTelephony()) {
				menu.add(1, menuIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2, menuIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3, menuIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Shows a dialog with OK and Cancel buttons.
	 * @param message The message to show
	 * @param listener The listener receiving the button click events
	 * @param onCancelListener The callback for the cancellation of the dialog when it is dismissed without a button
	 * click result.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons report to the same listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Reuses one Toast, so rapid mode changes replace the shown text instead of queueing new
	 * toasts; null or empty messages are ignored.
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
	 * Selects the row locally; then, if the adapter has an item there and the service is known,
	 * gives the service this playlist and starts playback of that index. The title view is dropped
	 * so the next title update finds it again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumeRequested(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			// If the binding is not complete, the play intent itself is used to bind, and the
			// controls are redrawn later from onServiceConnected.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Sets a row as ringtone (1), notification (2) or alarm (4) through SetRingtoneService,
	 * passing the item and the playlist's audio folder. It refuses with a toast when external
	 * storage is not mounted, the row has no item, the track is a live stream, or a ringtone is
	 * requested on a device without telephony.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the sound types 1, 2 and 4 to their display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int nameResId;
		switch (type) {
			case 1:
				nameResId = R.string.ringtone;
				break;
			case 2:
				nameResId = R.string.notification_sound;
				break;
			case 4:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		String retval = getString(nameResId);
		return retval;
	}

	/**
	 * Finds the view lazily and keeps it; before the controls exist the call does nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (null == currentTimeView) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (null != currentTimeView) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Applies a repeat mode everywhere it lives: the service, the local playlist, the indicator
	 * and the stored preference, then shows the optional toast. The stored value is what
	 * getRepeatMode returns later.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}
		if (null != playlist) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The same for shuffle, except that turning shuffle on also reorders the local list, and the
	 * service list only when it is a different instance, so a list shared by both is reordered
	 * once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (null != playlist) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = (null != audioService) ? audioService.getPlaylist() : null;
		if (null != serviceList) {
			serviceList.shuffleMode = mode;
			// shuffle the service playlist too unless it holds the same items as the local one
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.isSameInstance(playlist) : true)) {
				serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getAudioPreferences();
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void setTotalTimeText(String text) {
		if (null == totalTimeView) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (null != totalTimeView) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Records the text in statusText even when the view is missing, so it is saved and restored
	 * with the instance state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (null == trackTitleView) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(text);			
		}
	}

	/**
	 * Starts the blink timer that stopBlinking later stops.
	 */
	private void startBlinking() {
		if (null != blinker) {
			blinker.start();
		}
	}

	/**
	 * Needs currentTimeView, so it does nothing until setCurrentTimeText has found that view.
	 */
	private void stopBlinking() {
		// Stop blinking and leave the current position visible
		if (null != blinker && null != currentTimeView) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets the seek bar and current time back to zero, finding the bar again if onStop cleared it.
	 */
	private void resetPosition() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Reads both modes from preferences and redraws their indicators.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is requested and
	 * this playlist is the service's, so playback of another playlist leaves play showing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one icon, while OFF and ALL_TRACKS use the plain icon; OFF takes
	 * the inactive tint, and ONE_TRACK and ALL_TRACKS take the active tint.
	 */
	@SuppressWarnings("deprecation")
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (null != repeatView) {
			int tint;
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = inactiveTint;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = activeTint;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tint = activeTint;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE keeps the current icon and switches only to the active tint; SEQUENTIAL sets the
	 * shuffle icon again with the inactive tint.
	 */
	@SuppressWarnings("deprecation")
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton modeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (null != modeButton) {
			int tint;
			switch (shuffleMode) {
				case SEQUENTIAL:
					modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = inactiveTint;
					break;
				case SHUFFLE:
					tint = activeTint;
					break;
				default:
					modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					modeButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			modeButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Starts a new expansion. A skeleton playlist with the current modes is placed in the
	 * manager's static holder, and the intent passes the resource ids of the track arrays and the
	 * save file with saving after expansion turned on. The refresh spinner runs until
	 * PLAYLIST_EXPANDED, ERROR_EXPANDING or onStop stops it.
	 */
	private void expandPlaylist() {
		// Use the PlaylistManager to expand the playlist
		Intent intent = new Intent("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio523490_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio523490/playlist_963586_245788_523490";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio523490_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio523490_track_files);
		intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio523490_track_titles);
		intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio523490_track_descriptions);
		intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio523490_track_types);
		intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", "Audio523490_playlist.json");
		intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * refreshInProgress bridges the time before onCreateOptionsMenu creates the refresh item, and
	 * is cleared once the action view has been expanded.
	 */
	private void startRefreshAnimation() {
		// if the menu isn't ready yet, start the animation once it is
		if (null != refreshMenuItem) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else {
			refreshInProgress = true;
		}
	}

	/**
	 * Collapses the refresh action view if one exists and always clears the deferred flag.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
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
	 * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's current playlist,
	 * apply the stored modes, sync it into the service and redraw; LOADED also saves it again and
	 * refreshes the playback controls, and EXPANDED stops the spinner. NOT_LOADED starts an
	 * expansion, and an ERROR with ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced: the service gets the new list afterwards
				// only if it had no list or held the old one.
				boolean wasPlaylistUpdated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist incomingList = Audio523490_PlaylistManager.getCurrentPlaylist();
				if (incomingList != null) {
					playlist = incomingList;
					// The stored modes override whatever modes the loaded list carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// Now that we have a refreshed list, ask it to save itself
					savePlaylist();
					if (wasPlaylistUpdated) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Since there's nothing to load, expand the playlist
				expandPlaylist();
				return;
			}
			if ("com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasPlaylistUpdated = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getShuffleMode();
				Playlist incomingList = Audio523490_PlaylistManager.getCurrentPlaylist();
				if (incomingList != null) {
					playlist = incomingList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (wasPlaylistUpdated) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			if (!"com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.lorvedex.tembangkenanganterbaru.Audio523490.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra names a PlaylistManagerStatus constant; valueOf throws on any
				// other string.
				String statusValue = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Copies service broadcasts into the controls and ignores all of them while the service plays
	 * another playlist. STATE_CHANGED updates the buttons, title, position and blinking for each
	 * state, then redraws the rows. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets
	 * the title, and ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.lorvedex.tembangkenanganterbaru.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.STATE");
				intent.getIntExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
					{
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing counts as playing for the buttons, and the position is reset
						// to zero.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						resetPosition();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop, a real title is cleared to an empty string, while the no_track
						// placeholder is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");								
						}
						break;
					}
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.lorvedex.tembangkenanganterbaru.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position in milliseconds, 0 when the extra is absent.
					int msec = intent.getIntExtra("com.lorvedex.tembangkenanganterbaru.extra.SEEK_POSITION", 0);
					seekBar.setProgress(msec);
					setCurrentTimeText(TimeFormatter.format(msec));
				}
				return;
			}
			if ("com.lorvedex.tembangkenanganterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String titleText = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; while the service is stopped and a
				// real status is shown, incoming text is blanked.
				if (titleText == null || titleText.length() == 0) {
					titleText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					titleText = "";
				}
				setTrackTitle(titleText);
				return;
			}
			if (!"com.lorvedex.tembangkenanganterbaru.broadcast.TRACK_CHANGED".equals(action)
					&& "com.lorvedex.tembangkenanganterbaru.broadcast.ERROR".equals(action)) {
				// A message is shown only when the ERROR broadcast carries one.
				String eventData = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.ERROR_MESSAGE");
				if (eventData != null) {
					setTrackTitle(eventData);
				}
			}
		}
	}
}
