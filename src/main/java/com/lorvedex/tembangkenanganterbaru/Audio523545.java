/*
 * Shows one audio playlist as a scrolling list with play, pause, seek, previous and next controls,
 * and drives playback through a bound AudioService. The playlist is either built at once from
 * resource arrays or requested from Audio523545_PlaylistManager, whose load, expand, save and
 * error results come back as local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver
 * then keeps the title, seek bar, time labels and play/pause buttons in step, but only while the
 * service's playlist is this screen's playlist. Shuffle and repeat modes are stored in a named
 * preferences file and copied into both the local and the service playlist. onCreate must run
 * first to create the broadcast manager and request the playlist; onStart binds the service and
 * registers the receivers, and onStop undoes both.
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
 * The activity is its own listener for the control buttons, for row taps (onItemClick) and for row
 * long-press menus (onCreateItemContextMenu), so PlaylistAdapter is given this for each role.
 */
public class Audio523545 
	extends AndromoActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
	private static boolean flagEnabled = true;
	/**
	 * One checker is shared by every instance; isParentReachable passes it this activity and the
	 * literal "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio523545_activity_title);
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
	protected boolean isParentReachable() {
		return Audio523545.parentChecker.isReachable(this, "material");
	}

	private static String getEventName() {
		// Lower-cases the literal "Audio" and appends a suffix, so the result is always
		// "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Builds the share line for one item; the caller gets the listening_to format string wrapped
	 * around the text built here.
	 */
	private String describeItem(AudioItem audioItem) {
		String itemText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			// A missing or empty title falls back to the bare uri, with no artist, album or year
			// details and no shareable-uri check; if the uri is empty too, the text stays "".
			if (title == null || title.length() <= 0) {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					itemText = audioItem.uri;
			}
			else {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Parentheses are added only when at least one detail is present, and ", " goes
				// only between details that are present. Example: title "Song", artist "A", no
				// album, year "1990" gives "Song (A, 1990)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear)
						title += year;
					title += ")";
				}
				// Only titled items get the uri appended, after one space, so "Song (A)" with a
				// shareable uri becomes "Song (A) " followed by the uri.
				if (audioItem.hasShareableUri()) {
					if (title.length() > 0)
						title += " ";
					title += audioItem.uri;
				}
				itemText = title;
			}
		}
		return getString(R.string.listening_to, itemText);
	}

	/**
	 * Starts as STREAM and is replaced from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int controlsBackgroundColor;
	private AudioService audioService;
	/**
	 * Set true only in onServiceConnected and cleared on disconnect or in onStop; together with
	 * serviceBinding it stops onStart from binding a second time.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call so a bind still in flight counts as bound for onStart and
	 * gets unbound in onStop.
	 */
	private boolean serviceBinding = false;
	/**
	 * The list shown on screen; replaced whenever the playlist manager broadcasts a loaded or
	 * expanded playlist, or by the service's own copy when both are the same playlist.
	 */
	private Playlist playlist;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;
	private TextView currentTimeView, totalTimeView;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Mirrors the text last put into the title view so it can be saved across recreation and
	 * compared against the no_track string.
	 */
	private String statusText;
	/**
	 * Pending ringtone request: 1 ringtone, 2 notification sound, 3 alarm, -1 for none; with
	 * permissionRequestTrack it lets a permission or settings callback finish the request later.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestTrack = -1;
	
	/**
	 * Created once and reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colours start as the same translucent white until applyThemeColors replaces them.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked radio items come from the preferences file, not from the playlist, so the
		// menu matches what a later launch will restore.
		MenuItem menuItemShuffleMode = menu.findItem(R.id.shuffle_mode);
		if (menuItemShuffleMode != null) {
			SubMenu submenuShuffleModes = menuItemShuffleMode.getSubMenu();
			if (submenuShuffleModes != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				MenuItem setShuffle = submenuShuffleModes.findItem
						(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (setShuffle != null)
					setShuffle.setChecked(true);
			}
		}

		MenuItem menuItemRepeatMode = menu.findItem(R.id.repeat_mode);
		if (menuItemRepeatMode != null) {
			SubMenu submenuRepeatModes = menuItemRepeatMode.getSubMenu();
			if (submenuRepeatModes != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Starts at "off" so a mode not listed in the switch still checks a valid item.
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				}
				MenuItem setRepeat = submenuRepeatModes.findItem(menuId);
				if (setRepeat != null)
					setRepeat.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items set handled when they act; anything left unhandled is passed to the base class, whose
	 * answer becomes the result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
		// Stop is sent as a start-service intent carrying the service's own stop action, so it
		// reaches the service whether or not playback was started from here.
		case R.id.stop:
			if (audioService != null) {
				Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;
		// handled stays false for both shuffle items, so after the mode is set the return value
		// comes from the base class.
		case R.id.shuffle_mode_off:
			// Set the shuffle mode and make the menu checkbox for "off" is selected.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			// Set the shuffle mode and make the menu checkbox for "on" is selected.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			// Set the repeat mode and make the menu checkbox for "off" is selected.
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			// Set the repeat mode and make the menu checkbox for "all" is selected.
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			// Set the repeat mode and make the menu checkbox for "single" is selected.
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		// This screen always answers this item with the "no current track" message.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// Share text is chosen in order: the service's current track text (skipped if it equals
		// the no_track string) plus its shareable uri, then the local playlist's current item,
		// then the app title.
		case R.id.share:
			String text = "";
			// The service branch wins whenever the service has a current track, even if it belongs
			// to another playlist.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, title);
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasShareableUri()) {
					if (text.length() > 0)
						text += " ";
					text += audioItem.uri;
				}
			}
			else if (playlist != null) {
				// Index -1 means no current track, giving empty text and so the app-title fallback
				// below.
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					text = describeItem(audioItem);
				}
				else
					text = "";
			}
			// Empty text from both branches ends up as "listening to" the app title from
			// AppTitles.
			if (text.length() == 0)
				text = getString(R.string.listening_to, 
						AppTitles.getTitle(this, titleId));
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(intent);
			handled = true;
			break;
		// Refresh records the scroll position first, then has the manager rebuild the playlist
		// from resources; expandPlaylist also starts the refresh animation, which
		// PLAYLIST_EXPANDED or an expand error stops.
		case R.id.refresh:
			savePosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		// Only unhandled items reach the base class.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}
	
	/**
	 * Reads "PLAYLIST_MODE" from the shared modes file with SEQUENTIAL as the default; valueOf
	 * throws IllegalArgumentException if the stored string is not a ShuffleMode name.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode savedShuffleMode = null;
		SharedPreferences preferences = getSharedPreferences
			("com.lorvedex.tembangkenanganterbaru.AudioActivity", MODE_PRIVATE);
		// The modes file is a fixed name opened with getSharedPreferences, separate from this
		// activity's getPreferences file, which holds the scroll position.
		if (preferences != null)
			savedShuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString
					("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		// The fallback chain is the local playlist, then the service, then SEQUENTIAL.
		if (savedShuffleMode == null) {
			if (playlist != null)
				savedShuffleMode = playlist.shuffleMode;
			else if (audioService != null) {
				savedShuffleMode = audioService.getShuffleMode();
			}
			else
				savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return savedShuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode savedRepeatMode = null;
		SharedPreferences preferences = getSharedPreferences
			("com.lorvedex.tembangkenanganterbaru.AudioActivity", MODE_PRIVATE);
		if (preferences != null)
			savedRepeatMode = Playlist.RepeatMode.valueOf
			(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (savedRepeatMode == null) {
			if (playlist != null)
				savedRepeatMode = playlist.repeatMode;
			else if (audioService != null)
				savedRepeatMode = audioService.getRepeatMode();
			else
				savedRepeatMode = Playlist.RepeatMode.OFF;
		}
		return savedRepeatMode;
	}

	/**
	 * Applies the mode to the local playlist, to the service's playlist, to the indicator and to
	 * preferences, then shows message if it is not empty; menu callers pass null for no toast,
	 * indicator taps pass text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Only switching to SHUFFLE reshuffles; SEQUENTIAL just changes the mode field.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();  // playlist loaded in the service
		// The service playlist gets the mode even when no local playlist exists yet.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service holds the very same instance it was already shuffled above, so
				// it is shuffled only when it is a separate object or there is no local playlist.
				if (playlist == null || !servicePlaylist.isSameInstance(playlist))
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// commit writes synchronously, so the next getSavedShuffleMode call already sees the new
		// value.
		SharedPreferences preferences = getSharedPreferences
			("com.lorvedex.tembangkenanganterbaru.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Same pattern as setShuffleMode, but the service gets the mode through its own setter and
	 * nothing is reshuffled.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences
			("com.lorvedex.tembangkenanganterbaru.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * SHUFFLE only recolours the current drawable; every other mode reloads the shuffle drawable
	 * and tints it with the inactive colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
		        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			// Active colour marks shuffle as on.
			case SHUFFLE:
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
		        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable in the
	 * active colour, and OFF the same drawable in the inactive colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
			case OFF:
		        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
		        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
		        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
		        indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Exactly one of the two buttons is visible; both are looked up once and cached in fields.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// A playing service shows as playing here only if it plays this screen's playlist;
		// otherwise the play button stays visible.
		boolean showAsPlaying = playing && isPlayingThisPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showAsPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showAsPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Compares playlists only, not playback state: true while the service's playlist matches this
	 * one, even when stopped; false if either is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null 
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Saves the first fully visible row, the playback state name and the current track index in
	 * this activity's own preferences; refreshList scrolls back to "listIndex".
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, which is stored as row 0.
			if (index == -1)
				index = 0;
			// Does nothing before onCreate has made the layout manager.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor prefsEditor = preferences.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", index);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
	
	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// The Toast is made with empty text once and then only its text changes.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}
	
	/**
	 * highlightColor -1 asks for the toolbar theme's text colour; any other value is used as the
	 * active colour directly.
	 */
	private void applyThemeColors(int highlightColor) {
		// If the toolbar theme attribute does not resolve (0), activeColor keeps its previous
		// value.
		if (highlightColor == -1) {
			int defaultTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (defaultTheme != 0) {
				Context toolbarContext = ThemeUtils.createThemedContext(this, defaultTheme);
				int toolbarTextColor = ThemeUtils.getToolbarTextColor(toolbarContext);
				highlightColor = toolbarTextColor;
				this.activeColor = highlightColor;
			}
		}
		else
			this.activeColor = highlightColor;

		// The inactive colour defaults to the active one and is replaced by the theme-derived
		// inactive shade only when the toolbar theme resolves.
		this.inactiveColor = this.activeColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.inactiveColor = ThemeUtils.getToolbarInactiveColor(ThemeUtils.createThemedContext(this, theme), this.activeColor);
		}

	    ImageView imageView = (ImageView)findViewById(R.id.play);
	    if (imageView != null) {
	        imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
	    }

	    imageView = (ImageView)findViewById(R.id.pause);
	    if (imageView != null) {
	        imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
	    }

	    TextView textView = (TextView)findViewById(R.id.track_title);
	    if (textView != null) {
	        textView.setTextColor(this.activeColor);
	    }

	    textView = (TextView)findViewById(R.id.time_current);
	    if (textView != null) {
	        textView.setTextColor(this.activeColor);
	    }

	    imageView = (ImageView)findViewById(R.id.prev);
	    if (imageView != null) {
	        imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
	    }

	    imageView = (ImageView)findViewById(R.id.next);
	    if (imageView != null) {
	        imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
	    }

	    // Shuffle and repeat indicators start inactive; updateShuffleIndicator and
	    // updateRepeatIndicator recolour them for the current mode.
	    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
	    if (imageView != null) {
	        imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
	    }

	    imageView = (ImageView)findViewById(R.id.indicator_repeat);
	    if (imageView != null) {
	        imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
	    }

	    textView = (TextView)findViewById(R.id.time_total);
	    if (textView != null) {
	        textView.setTextColor(this.activeColor);
	    }
	}

	/**
	 * Records the request first so the dialog, permission and settings callbacks can finish it
	 * later. Without storage permission it asks (after a rationale dialog when needed) and
	 * returns; with it, it sets the sound at once.
	 */
	private void setRingtoneWithPermission(int requestType, int trackIndex) {
		this.permissionRequestType = requestType;
		this.permissionRequestTrack = trackIndex;
		// WRITE_EXTERNAL_STORAGE is needed before SetRingtoneService is started for the chosen
		// track.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due the request waits for OK; cancel or back clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// The request type is the permission request code, so
							// onRequestPermissionsResult can tell 1, 2 and 3 apart.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								ActivityCompat.requestPermissions(Audio523545.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
									Audio523545.this.permissionRequestType);
							}
							else {
								permissionRequestType = -1;
								permissionRequestTrack = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							permissionRequestType = -1;
							permissionRequestTrack = -1;
						}
					});
				return;
			}
			// No rationale needed: the system dialog is shown at once, again with the type as the
			// request code.
			ActivityCompat.requestPermissions(this, 
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
			return;
		}
		// Type 3 maps to ringtone type 4; types 1 and 2 keep their value. Example: alarm request
		// (3, track 5) calls setRingtone(5, 4).
		switch (requestType) {
		case 1:
			setRingtone(trackIndex, 1);
			break;
		case 2:
			setRingtone(trackIndex, 2);
			break;
		case 3:
			setRingtone(trackIndex, 4);
			break;
		default:
			break;
		}
		// Cleared after a direct grant so a later settings result does not repeat this request.
		this.permissionRequestType = -1;
		this.permissionRequestTrack = -1;
	}

	/**
	 * Stores the request, then asks the user to open the write-settings screen; onActivityResult
	 * with code 50 resumes it.
	 */
	private void requestWriteSettings(int requestType, int trackIndex) {
		this.permissionRequestType = requestType;
		this.permissionRequestTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// The screen is opened for this app's package name so the user lands on
						// its own toggle.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lorvedex.tembangkenanganterbaru"));
						Audio523545.this.startActivityForResult(intent, 50);
					}
					else {
						permissionRequestType = -1;
						permissionRequestTrack = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					permissionRequestType = -1;
					permissionRequestTrack = -1;
				}
			});
	}

	/**
	 * Both buttons share one click listener, so callers tell them apart with BUTTON_POSITIVE; back
	 * or tapping outside calls cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, 
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
	 * and telephony when type is 1; each failure shows its own toast and stops.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// A live stream has no file to copy, so it is refused with the type's name in
					// the message.
					if (audioItem.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
								getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// Only type 1, the phone ringtone, needs telephony; notification and alarm
					// sounds work on devices without it.
					if (!hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The service gets the item, the playlist's audio folder and the type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					intent.putExtra("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps 1 to ringtone, 2 to notification sound and 4 to alarm sound; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		if (ringtoneType != 4) {
			switch (ringtoneType) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else
			resId = R.string.alarm_sound;
		return getString(resId);
	}

	/**
	 * From API 23 the user must grant write-settings access; older versions need no such grant, so
	 * this returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means a device
	 * without a phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Negative positions, such as -1 for a row no longer bound, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item carries the action as its group id and the row position as its item id;
	 * onContextItemSelected decodes both. Groups here are 6 track info, 1 ringtone, 2
	 * notification, 3 alarm and 4 share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Track info is offered only when the item exists; the other options depend on
				// their enable flags.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone option also needs telephony, matching the check in setRingtone.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettings.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Access granted and a request still pending resumes through the
				// storage-permission step, which may show another prompt.
				if (permissionRequestType != -1 && permissionRequestTrack != -1)
					setRingtoneWithPermission(permissionRequestType, permissionRequestTrack);
			}
			else {
				permissionRequestType = -1;
				permissionRequestTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play hands this playlist to the service and starts its current
	 * index (0 without a playlist); prev and next move the service when it plays this playlist,
	 * otherwise only the local cursor.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service is given this playlist before the play intent so the track index
				// refers to this list.
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The current index can be -1 when nothing is selected; the index is passed on as
				// is.
				intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TRACK_INDEX", 
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev) {
			// Only while the service holds this playlist do prev and next change what is playing.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				// Moving the local cursor changes which row is current, so the adapter redraws
				// every row.
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes, based on the stored value rather than the
			// playlist field.
			if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
			Playlist.RepeatMode repeatMode = getSavedRepeatMode();
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The item id is a playlist index and the group id picks the action: 1 to 4 from this screen's
	 * menu, 11 to 19 for download, playback, rewind and delete actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Items without an id did not come from a playlist row and go to the base class.
		if (itemId == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		// Track info stores the item as pendingItem and shows the waiting dialog; onPrepareDialog
		// then starts the lookup for it.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.trackType.isLiveStream();
					pendingItem = audioItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			return true;
		}
		// A case that breaks without acting still returns true at the end of the method.
		switch (groupId) {
		case 1:
			// Without write-settings access the settings screen comes first; otherwise only the
			// storage permission step remains.
			if (ringtoneEnabled) {
				if (canWriteSettings())
					setRingtoneWithPermission(1, itemId);
				else
					requestWriteSettings(1, itemId);
				return true;
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings())
					setRingtoneWithPermission(2, itemId);
				else
					requestWriteSettings(2, itemId);
				return true;
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings())
					setRingtoneWithPermission(3, itemId);
				else
					requestWriteSettings(3, itemId);
				return true;
			}
			break;
		case 4:
			// Share builds a plain-text send intent from describeItem; missing items or playlists
			// get an error toast and no intent.
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						String text = describeItem(audioItem);
						if (text.length() == 0)
							text = getString(R.string.listening_to, AppTitles.getTitle(this, titleId));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			break;
		// Download and play: the cache service fires the play PendingIntent built here once the
		// file has been fetched.
		case 11:
			// Download and play
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
					// Each PendingIntent gets its own code from IdGenerator.nextId. With flags 0,
					// an earlier one with the same code and a matching intent would be reused
					// along with its old extras.
					int requestCode = IdGenerator.nextId();
					// The playlist id, manager prefix, title and a load PendingIntent travel with
					// the play intent so the play request can name this playlist and carry a way
					// to reload it from the saved file.
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent playIntent = new Intent("com.lorvedex.tembangkenanganterbaru.audio.action.PLAY", 
							null, this, AudioService.class);
					playIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null)
						playIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYLIST_ID", 
								currentPlaylist.playlistId);
					playIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYLIST_MANAGER_PREFIX", 
							Audio523545_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TITLE", title);
					// The load intent points at the same JSON file that savePlaylist and
					// loadPlaylist use.
					Intent loadIntent = Audio523545_PlaylistManager.createLoadIntent(this, "Audio523545_playlist.json");
					playIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYLIST_LOAD_INTENT", 
							PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
					// Flags 0 keep an existing matching PendingIntent, which is why each one gets
					// a fresh request code.
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						// A bound cache service is called directly; otherwise the same request
						// goes to AudioCacheService as a start intent.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false, true, playPendingIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.lorvedex.tembangkenanganterbaru.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY_INTENT", 
									playPendingIntent);
							startService(downloadIntent);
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
		// Download only: queued without autoplay, through the bound service or by start intent.
		case 12:
			// Download only
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
					// Live streams and items that are not downloadable fall through and do
					// nothing.
					if (cacheService != null) {
						cacheService.enqueueDownload(audioItem.uri);
						return true;
					}
					Intent downloadIntent = new Intent("com.lorvedex.tembangkenanganterbaru.AudioCache.action.DOWNLOAD", 
							null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI", audioItem.uri);
					downloadIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.AUTOPLAY", false);
					startService(downloadIntent);
					return true;
				}
			}
			break;
		// Cancel needs the bound cache service; without it nothing happens.
		case 13:
			if (playlist != null && cacheService != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			break;
		// Groups 14 and 15 both start playback of the selected row.
		case 14:
		case 15:
			playTrack(itemId);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		// Pause and stop (17) apply only when the row is the service's current track in this
		// playlist; resume state is cleared so the track does not resume from a stored position.
		case 16:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.resumePosition = 0;
				audioService.setResumeRequested(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				return true;
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.resumePosition = 0;
				audioService.setResumeRequested(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				return true;
			}
			break;
		// Rewind seeks to 0 when the row is playing here, and in all cases where the cache service
		// is bound resets its stored progress to 0.
		case 18:
			// Rewind to the start of the track
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// Seeking applies only to the current track of this playlist; other rows only have
				// their saved progress reset.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.resumePosition = 0;
					audioService.setResumeRequested(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setProgress2(playlist.getTrackUri(itemId), 0);
					changed = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress2(playlist.getTrackUri(itemId), 0);
					changed = true;
				}
				// The list is redrawn so progress shown in the rows returns to the start.
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		// Delete removes the cached copy through the bound service or by a start intent to
		// AudioCacheService.
		case 19:
			// Delete the downloaded file
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					if (cacheService != null) {
						cacheService.deleteFromCache(audioItem.uri);
						return true;
					}
					Intent deleteIntent = new Intent("com.lorvedex.tembangkenanganterbaru.AudioCache.action.DELETE", 
							null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI", audioItem.uri);
					startService(deleteIntent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Reached by cases that break, so the item counts as handled even when the checks inside
		// them failed.
		return true;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters: the broadcast manager is made before onStart registers receivers with it,
		// views are wired before state is restored, and the playlist is requested last.
		super.onCreate(savedInstanceState);
		
		// onStart and onStop register and unregister all receivers with this manager, so it must
		// exist before onStart.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio523545_activity_title);

		final String audioFolder = "Audio523545";
		
		// The control bar is inflated into the stub with the music_controls layout.
		ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id given in the inflated layout instead of replacing it.
			musicControlsStub.setInflatedId(View.NO_ID);
			View v = musicControlsStub.inflate();
			// A null result hides the stub so no empty space is left.
			if (v == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		
		ImageButton indShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indShuffle != null) {
			indShuffle.setOnClickListener(this);
		}
		ImageButton indRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indRepeat != null) {
			indRepeat.setOnClickListener(this);
		}
		
		// The recycler view is required here; it is used without a null check below.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The title id is looked up only when not yet set; it feeds the share fallback text.
		if (titleId == -1) {
			titleId = AppTitles.getTitleId(this);
		}

		boolean trackInfoActive = false;
		// Restores the track info dialog fields, the title text and the refresh flags saved by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup or an open info dialog sets trackInfoActive, which forces a fresh load
			// below.
			if (pendingItem != null) {
				trackInfoActive = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// AutoPlayTrack names a row to start once both the playlist and the service are ready; -1
		// means none.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Cleared on every create, so only a later code path can request playing the first track.
		pendingRefresh = false;
		// When the manager is idle the playlist is either loaded from the saved file or built
		// directly; when it is busy, its broadcast will deliver the playlist.
		if (!Audio523545_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio523545_track_types, R.array.Audio523545_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 0 while track info is being restored and otherwise 24 * 60 *
				// 60 * 1000 = 86,400,000 ms, one day. A missing or failed load comes back as
				// PLAYLIST_NOT_LOADED, which triggers expansion.
				loadPlaylist((showingTrackInfo || trackInfoActive) ? 0 : 24 * 60 * 60 * 1000);
			}
			else {
				// A playlist that cannot be expanded is built synchronously from the four resource
				// arrays and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = audioFolder + "/playlist_963586_245788_523545";
				expander = expander.addTracks(this, 
					R.array.Audio523545_track_files, 
					R.array.Audio523545_track_titles, 
					R.array.Audio523545_track_descriptions, 
					R.array.Audio523545_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getSavedShuffleMode();
				expander.repeatMode = getSavedRepeatMode();
				expander.activityClassName = this.getClass().getName();
				// Saved shuffle and repeat modes are applied through the expander before building.
				playlist = expander.build();
				refreshList();
			}
		}
		else {
			// The playlist manager is still busy with this playlist
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio523545_track_types, R.array.Audio523545_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A manager that is still expanding keeps the refresh animation running until
			// PLAYLIST_EXPANDED arrives.
			if (Audio523545_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		
		// Volume Control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout linearLayout = 
				(LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, linearLayout);

		// The display rotation at creation is recorded.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 takes colours from the toolbar theme; onToolbarSwatchReady may apply real colours
		// later.
		applyThemeColors(-1);
	}

	/**
	 * Puts the current playlist into the adapter, restores the scroll position, then may start a
	 * track if the service is already bound.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;
		
		// The adapter is made once; after that only its playlist is swapped, which keeps the
		// recycler's scroll state.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio523545));
		}
		else {
			// We have an adapter already.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		// Reads the row saved by savePosition; 0 when none was saved.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		
		// Autoplay and pending refresh only start playback if the service is stopped, or paused on
		// another playlist; a paused track of this playlist is left alone.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() 
					|| (audioService.isPaused() && !samePlaylist)) {
					// Auto start playing the specified track and set our new playlist
					playTrack(autoPlayTrack);
				}
				
				// The request is dropped even when playback was not started, so it never fires
				// twice.
				autoPlayTrack = -1;  // turn it off
			}
			else if (pendingRefresh) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() 
					|| (audioService.isPaused() && !samePlaylist)) {
					// Start playing the first track of the new playlist
					playTrack(0);
				}
			}
			pendingRefresh = false;
		}
	}

	/**
	 * The playlist reaches the manager through the static setCurrentPlaylist, not the intent, so
	 * that call must come before startService.
	 */
	private void savePlaylist() {
		Intent intent = new Intent
			("com.lorvedex.tembangkenanganterbaru.Audio523545.PlaylistManager.action.SAVE", null, 
				this, Audio523545_PlaylistManager.class);
		intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", 
				"Audio523545_playlist.json");
		// The intent carries only the file name.
		Audio523545_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent
			("com.lorvedex.tembangkenanganterbaru.Audio523545.PlaylistManager.action.LOAD", null, 
				this, Audio523545_PlaylistManager.class);
		intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", 
				"Audio523545_playlist.json");
		intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the playlist from resource arrays. It is seeded with an empty
	 * playlist that carries the path, saved modes and this activity's class name.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent
			("com.lorvedex.tembangkenanganterbaru.Audio523545.PlaylistManager.action.EXPAND", null, 
			getApplicationContext(), Audio523545_PlaylistManager.class);
		// The path equals the one onCreate builds from audioFolder, so both routes describe the
		// same playlist.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio523545/playlist_963586_245788_523545";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.activityClassName = this.getClass().getName();
		Audio523545_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio523545_track_files);
		intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio523545_track_titles);
		intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio523545_track_descriptions);
		intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio523545_track_types);
		intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.FILENAME", 
				"Audio523545_playlist.json");
		// Saving after expansion writes the rebuilt list to the JSON file, so PLAYLIST_EXPANDED
		// does not call savePlaylist.
		intent.putExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Stopped by the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
		startRefreshAnimation();
	}

	/**
	 * Hands the newly loaded playlist to the audio service, keeping the service's current track
	 * when both describe the same playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens until the service is bound and there is a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceCurrentPlaylist = audioService.getPlaylist();
			if (serviceCurrentPlaylist != null) {
				// ensureInitialized has to run before any of the playlist comparisons below, so keep it
				// ahead of isSameObject and isSamePlaylist.
				Playlist.ensureInitialized();
				// In both receivers the playlist field already holds newPlaylist, so this branch
				// runs when the service still holds an older object.
				if (!serviceCurrentPlaylist.isSameObject(playlist)) {
					if (!serviceCurrentPlaylist.isSamePlaylist(newPlaylist))
						return;
					// Example: the service plays index 4 of the old object and that item still
					// matches, so newPlaylist gets index 4.
					int trackIndex = serviceCurrentPlaylist.getCurrentIndex();
					// When the old index is -1 or points at another item, the service's current
					// item is searched in the new list by item, then by uri; -1 if not found.
					if (trackIndex == -1 
						|| !AudioItem.areSameTrack(serviceCurrentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOfItem(currentItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							trackIndex = -1;
					}
					// An index still -1 or out of range leaves the new playlist's own current
					// index unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new playlist takes over the service's playback state so the rows show the
				// right state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached also when the service had no playlist at all; a different playlist returns
			// early above and keeps the service's list.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Background pass that brings each playlist item's cache record in line with the files on disk
     * and, with a bound audio service, with what is playing.
     */
    final class CacheSyncTask extends AsyncTask {
    	
    	/**
    	 * Read in doInBackground without a check, so it must be set before execute.
    	 */
    	Audio523545 activity;
    	
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean refreshUI = false;
			if (playlist != null && activity.cacheService != null) {
				// With keep-cached off, fileExists stays false below, so every saved item is
				// marked unsaved.
				boolean usesStorage = CacheSettings.isKeepCached();
				boolean downloadQueued = CacheSettings.autoDownloadQueued();
				if (activity.audioService != null) {
					boolean isTrackOfCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another playlist is playing, the empty item makes isThisTrack false for
					// every row.
					AudioItem currentItem = (isTrackOfCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						boolean isThisTrack = item.isSameTrack(currentItem);
						// Records are checked only for uris the cache service reports as
						// downloaded.
						if (activity.cacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// A saved record whose file is gone is marked unsaved.
							if (cacheItem.saved) {
								boolean fileExists = false;
								if (usesStorage) {
									if (activity.cacheService != null 
										&& cacheItem.filename != null && cacheItem.filename.length() > 0) {
										File audioFile = new File(activity.cacheService.getFilePath(cacheItem.filename));
										fileExists = audioFile.exists();
									}
								}
								if (!fileExists) {
									activity.cacheService.setItemSaved(uri, false);
									refreshUI = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (usesStorage) {
									if (activity.cacheService != null 
										&& cacheItem.filename != null && cacheItem.filename.length() > 0) {
										File audioFile = new File(activity.cacheService.getFilePath(cacheItem.filename));
										fileExists = audioFile.exists();
									}
								}
								if (fileExists)
									activity.cacheService.setItemSaved(uri, true);
								else
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								refreshUI = true;
							}
							// Queued items are put back in the download queue only when automatic
							// queue download is enabled and the item is a downloadable, non-live
							// file.
							CacheItem.CacheState cacheState = cacheItem.state;
							if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
								// Skip items that are not audio files or are streams
								if (item.isDownloadable() && !item.trackType.isLiveStream()) {
									activity.cacheService.enqueueDownload(item.uri);
								}
							}
							else if (cacheState == CacheItem.CacheState.PLAYING 
								|| cacheState == CacheItem.CacheState.STREAMING) { 
								// A PLAYING or STREAMING record that is not the current track of
								// this playlist is left over from an earlier session and becomes
								// STOPPED.
								if (!(isTrackOfCurrentPlaylist && isThisTrack)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									refreshUI = true;
								}
							}
						}
						// The current track's record is set from the live service state: STREAMING
						// or PLAYING while playing, PAUSED while paused, unchanged when stopped.
						if (isTrackOfCurrentPlaylist && isThisTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								else
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								refreshUI = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								refreshUI = true;
							}
						}
					}
				}
				else {
					// Without the audio service only the file checks run; playback states are left
					// as they are.
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;
						String uri = item.uri;
						if (activity.cacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.saved) {
								boolean fileExists = false;
								if (usesStorage) {
									if (activity.cacheService != null 
										&& cacheItem.filename != null && cacheItem.filename.length() > 0) {
										File audioFile = new File(activity.cacheService.getFilePath(cacheItem.filename));
										fileExists = audioFile.exists();
									}
								}
								if (!fileExists) {
									activity.cacheService.setItemSaved(uri, false);
									refreshUI = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = false;
								if (usesStorage) {
									if (activity.cacheService != null 
										&& cacheItem.filename != null && cacheItem.filename.length() > 0) {
										File audioFile = new File(activity.cacheService.getFilePath(cacheItem.filename));
										fileExists = audioFile.exists();
									}
								}
								if (fileExists)
									activity.cacheService.setItemSaved(uri, true);
								else
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								refreshUI = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				if (activity.cacheService == null) {
					;
				}
			}
			// Boxed so onPostExecute can read it from the untyped AsyncTask result.
			return new Boolean(refreshUI);
		}

		/**
		 * Runs on the UI thread; a cancelled task leaves the list untouched.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean doRefresh = (Boolean)result;
			if (!isCancelled() && doRefresh && activity.recyclerView != null) {
				// If we made changes, refresh the screen
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
    	
    }

    /**
     * Puts the service position into the seek bar and the time label, and reposts itself every
     * 1000 ms while the service is playing; it stops when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {

		// Does nothing until updateControls has found the seek bar.
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar == null)
					return;
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
				else {
					seekBar.setProgress(currentPosition);
					setCurrentTime("0:00");
				}
				
				// Rescheduling is tied to the seek bar's handler, so the loop ends when playback
				// ends.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}

    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.RINGTONE_SET".equals(action)) 
			{
			}
			else if ("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
    	
    }
  
    /**
     * Applies playlists produced by the manager: LOADED and EXPANDED replace the list, NOT_LOADED
     * falls back to expansion, and an expansion error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorvedex.tembangkenanganterbaru.Audio523545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
			{
				// Worked out before the playlist field is replaced, so it compares the service
				// against the old list; a service with no playlist counts as a match.
				boolean isTrackOfCurrentPlaylist = (audioService != null 
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode storedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode storedShuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio523545_PlaylistManager.getCurrentPlaylist();
				// Stored modes override whatever the loaded file held, keeping the indicators and
				// menus consistent.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = storedRepeatMode;
					playlist.shuffleMode = storedShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					
					// The loaded list is written back at once with the reapplied modes.
					savePlaylist();
					
					// The service is given the new object directly when it was on this playlist or
					// had none.
					if (isTrackOfCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					
					updateControls();
						
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
				return;
			}
			else if ("com.lorvedex.tembangkenanganterbaru.Audio523545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A playlist that could not be loaded is rebuilt from resources instead.
				expandPlaylist();
			}
			else if ("com.lorvedex.tembangkenanganterbaru.Audio523545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as LOADED but without savePlaylist, since the manager was asked to
				// save after expanding.
				boolean isTrackOfCurrentPlaylist = (audioService != null 
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode storedRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode storedShuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio523545_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = storedRepeatMode;
					playlist.shuffleMode = storedShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					
					if (isTrackOfCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}
				// Runs even when no playlist came back, so the animation always ends.
				stopRefreshAnimation();
				return;
			}
			else if ("com.lorvedex.tembangkenanganterbaru.Audio523545.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}
			else if ("com.lorvedex.tembangkenanganterbaru.Audio523545.PlaylistManager.broadcast.ERROR".equals(action)) 
			{
				// The status name is turned into a PlaylistManagerStatus; only ERROR_EXPANDING
				// changes the screen, by ending the refresh animation.
				String statusString = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistManagerStatus managerStatus = PlaylistManagerStatus.valueOf(statusString);
					switch (managerStatus) {
					case ERROR_LOADING:
					case ERROR_SAVING:
					case ERROR_EXPANDING:
						if (managerStatus == PlaylistManagerStatus.ERROR_EXPANDING)
							stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
    	
    }
  
    /**
     * Applies playback broadcasts from the audio service to the controls, but only while the
     * service's playlist is this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are dropped so this screen does not show another
			// screen's track.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.lorvedex.tembangkenanganterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track string.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null) {
					// While stopped, a new title is replaced by "" if a real title is already
					// showing, so the stopped screen keeps a blank title rather than the next
					// track's name.
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						// If we're stopped, show that instead of the new track title
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				}
				setTrackTitle(text);
				return;
			}

			if ("com.lorvedex.tembangkenanganterbaru.broadcast.STATE_CHANGED".equals(action)) {
				String newStateName = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.STATE");
				intent.getIntExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYER_TYPE", 0);

				// valueOf requires the state extra to be a PlaybackState name.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateName);
				switch (newState) {
				// Paused keeps the position but starts blinking the current time.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkTimer != null)
						blinkTimer.start();
					break;
				case Playing:
					updateControls();

					updatePlayPauseButtons(true);
					resetBlink();
					break;
				// Stopped resets the seek bar and time, shows the play button, stops blinking and
				// blanks any real title.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					resetBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				// Preparing already shows the pause button and the new title, with position reset
				// to 0:00.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					resetBlink();
					if (seekBar != null)   // in case it wasn't reset yet
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				default:
					break;
				}
				// Every state change redraws the rows so their state markers follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			} 
			else if ("com.lorvedex.tembangkenanganterbaru.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the play time position
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int currentTime = intent.getIntExtra
						("com.lorvedex.tembangkenanganterbaru.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentTime);
					setCurrentTime(TimeFormatter.format(currentTime));
				}
				return;
			}
			else if ("com.lorvedex.tembangkenanganterbaru.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			} 
			else if ("com.lorvedex.tembangkenanganterbaru.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.ERROR_MESSAGE");
				if (errorText != null)
					setTrackTitle(errorText);
				return;
			}
		}
    	
    }
  
	public class AudioCacheServiceReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		}
			
	}
		
    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
	
	/**
	 * -1 until onCreate looks up the app title id.
	 */
	int titleId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioCacheApi cacheHandle;
	/**
	 * Null until cacheConnection connects; each cache action falls back to a start intent to
	 * AudioCacheService when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound = false;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Enable flags for the row context menu options; each is checked both when building the menu
	 * and when handling the choice.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Controls whether the toolbar share item is shown as an action or removed.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so posted runnables run on that thread; task
	 * callbacks use it to change dialogs.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * True while the track info dialog is open; saved in the instance state and cleared by the
	 * dialog's OK and cancel.
	 */
	boolean showingTrackInfo;
	/**
	 * Uri compared by differsFromLastHtml: a live stream with this uri skips the network lookup
	 * and shows basic info.
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched; saved across recreation so the lookup restarts.
	 */
	AudioItem pendingItem;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	int trackInfoScrollY;
	private View trackInfoView;
	TrackInfoTask infoTask;
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
	 * once refreshItem is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the menu; true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * Row to start once playlist and service are ready; reset to -1 after use.
	 */
	private int autoPlayTrack = -1;
	/**
	 * When true, the first track is started once the playlist and service are both ready.
	 */
	private boolean pendingRefresh;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Loads the content ad into the same layout onCreate used.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout linearLayout = 
				(LinearLayout)this.findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, linearLayout);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds the audio service, registers the three receivers that onStop removes, and shows the
	 * controls as they are until the service connects.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// Refreshed on every start so a change made elsewhere applies on return.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service
		if(!serviceBound && !serviceBinding)
		{
			// Marked before binding so a second onStart before the connection arrives does not
			// bind again.
			serviceBinding = true;
			Intent intent = new Intent("com.lorvedex.tembangkenanganterbaru.audio.action.START", null, 
					this, AudioService.class);
			intent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if onStop has cleared it, so a receiver is never
		// registered twice.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lorvedex.tembangkenanganterbaru.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}
		
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lorvedex.tembangkenanganterbaru.Audio523545.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.Audio523545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.Audio523545.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.Audio523545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lorvedex.tembangkenanganterbaru.Audio523545.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}
		
		// With no service yet this shows the no-track state; onServiceConnected calls it again.
		updateControls();
	}

	/**
	 * On connect, this screen and the service settle on one playlist object, then any pending
	 * autoplay or first-track request runs.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder localBinder) 
		{
			// The binder holds a reference to the service; get() returning null leaves
			// audioService null and skips the steps that need it.
			ServiceBinder binder = (ServiceBinder) localBinder;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			
			updateControls();
			
			// A service paused on this playlist starts the blinking time display at once.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}
			
			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();   // playlist of the service
				// A service with a non-empty playlist that matches this one lends its object, so
				// both share one current index and state.
				if (newPlaylist != null && newPlaylist.size() != 0) {
					// A different non-empty playlist in the service is left alone; only autoplay
					// or a pending refresh replaces it.
					if (playlist.isSamePlaylist(newPlaylist)) {
						playlist = newPlaylist;
						audioService.resumePosition = 0;
						audioService.setResumeRequested(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(newPlaylist);
					}
				}
				else {
					// An empty or missing service playlist is replaced by this one, without
					// starting playback.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setResumeRequested(false);
				}
				// Autoplay takes priority over the pending first-track start, and either one
				// clears pendingRefresh.
				if (autoPlayTrack >= 0) {
					// Auto start playing the specified track
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				}
				else if (pendingRefresh) {
					// The playlist changed so start the first track
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps the old reference until onDestroy.
			serviceBound = false;
		}
		
	};

	/**
	 * Selects position in the playlist and asks the service to play it; without an adapter item or
	 * a bound service only the index changes.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item is taken from the adapter at the same position as the playlist index.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? adapter.getItem(position) : null);
		// The service receives this playlist first so the track index in the intent refers to it.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setResumeRequested(false);
			Intent playIntent = new Intent
				(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.lorvedex.tembangkenanganterbaru.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Dropping the cached view makes the next setTrackTitle look it up again.
			trackTitleView = null;
			// An unbound service is bound with the play intent; onServiceConnected then updates
			// the controls.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else
				updateControls();
		}
	}

	/**
	 * On connect the cache service switches to the shared "audio_cache.dat" file and merges this
	 * screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder localBinder) 
		{
			ServiceBinder binder = (ServiceBinder) localBinder;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			
			// Switching happens before the merge so the per-screen records land in the shared
			// file.
			cacheService.switchToFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Audio523545_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Also drops the cache handle; cacheService itself keeps its reference.
			cacheBound = false;
			cacheHandle = null;
		}
		
	};
	
	/**
	 * The label is looked up once and cached.
	 */
	private void setTotalTime(String timeString) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}
	
	/**
	 * Stores the text before showing it so it survives recreation and can be compared with the
	 * no_track string.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Makes the controls match the service: enabled with real times when it holds this playlist,
	 * otherwise disabled and reset to 0:00 and no_track.
	 */
	private void updateControls() {
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			int position;
			String positionString;
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// A title already showing is kept unless none has been set or it is the
					// no_track text.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					position = audioService.getCurrentPosition();
					// -1 from the service means no position yet and shows 0:00; duration -1 is
					// handled the same way.
					if (position != -1) {
						seekBar.setProgress(position);
						positionString = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						positionString = "0:00";
					}
					setCurrentTime(positionString);
					position = audioService.getDuration();
					if (position != -1) {
						positionString = TimeFormatter.format(position);
					}
					else {
						positionString = "0:00";
					}
					setTotalTime(positionString);
					// Starts the one-second updater only while playing; it stops itself when
					// playback stops.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on each call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) 
					{
						// Only drags by the user seek; progress set by code arrives with fromUser
						// false and is ignored.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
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
				// The disabled path also stops blinking and redraws the rows.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Stops any running track info lookup before the activity goes away and drops the service
	 * reference.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			// true lets the running lookup be interrupted.
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		
		// Cleared so callbacks arriving after destruction see no service.
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves an expandable playlist, cancels the cache pass, unbinds the service, unregisters the
	 * receivers and drops cached views; onStart reverses these steps.
	 */
	@Override
	protected void onStop() 
	{
		super.onStop();

		// Skipped while the manager is still saving or expanding, since it is writing the file
		// itself.
		if (playlistExpandable && !Audio523545_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinds when bound or while a bind is in flight, since both were started with
		// bindService.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared views are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The scroll position is saved on every pause so refreshList can restore it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		savePosition();

		// Clears the flag set by onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}
	
	/**
	 * The keys written here are the ones onCreate reads back, except the scroll position, which is
	 * only captured while the info dialog view exists.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    if (pendingItem != null)
	    	outState.putParcelable("GettingTrackInfo", pendingItem);
	    outState.putString("LastBad7Html", lastBadHtml);
	    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    // Reads the live scroll offset so the description reopens where the user left it.
	    if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
	    }
	    outState.putString("TrackInfoTitle", infoTitle);
	    outState.putString("TrackInfoAlbum", infoAlbum);
	    outState.putString("TrackInfoArtist", infoArtist);
	    outState.putString("TrackInfoYear", infoYear);
	    outState.putString("TrackInfoShoutcast", infoShoutcast);
	    outState.putString("TrackInfoDescription", infoDescription);
	    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
	    outState.putBoolean("NeedRefreshAction", needRefreshAction);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    outState.putString("StatusText", statusText);
	}
	
	/**
	 * Marks the instance as retained; the object itself comes from the base class.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Codes 1 to 3 come from setRingtoneWithPermission; a grant sets the sound for the stored
	 * track, with 3 mapped to alarm type 4. A denial or empty result does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(this.permissionRequestTrack, 1);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(this.permissionRequestTrack, 2);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtone(this.permissionRequestTrack, 4);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending request is cleared whatever the outcome, so a later settings result cannot
		// repeat it.
		permissionRequestType = -1;
		this.permissionRequestTrack = -1;
	}

	/**
	 * Receives the toolbar colours; -1 for background keeps the layout's colour, and the highlight
	 * is passed on, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int highlightColor) {
		// The control bar takes the toolbar background colour.
		if (backgroundColor != -1) {
			controlsBackgroundColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(controlsBackgroundColor);
		}
		applyThemeColors(highlightColor);
	}
	
	/**
	 * Stops blinking and leaves the time visible; does nothing before the time label has been
	 * looked up.
	 */
	private void resetBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Each tick flips the current time label between visible and invisible, which makes the paused
	 * position blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() 
	{
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Managed dialogs are created once per id and reused until removeDialog; each showDialog then
	 * runs onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case TRACK_INFO_DIALOG:
        	// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
        	// scroll position.
        	trackInfoView = LayoutInflater.from(this).
        			inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, 
                		new DialogInterface.OnClickListener() {
                	@Override
                	public final void onClick(DialogInterface dialog, 
                			int whichButton) {
                    	// Clearing the flag keeps a recreated screen from reopening the dialog.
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
		// The waiting dialog is indeterminate; cancelling it cancels the lookup and removes the
		// dialog so the next request builds a fresh one.
		case GETTING_TRACK_INFO_DIALOG:
	        ProgressDialog waitDialog = new ProgressDialog(this);
	        waitDialog.setMessage(getString
	        		(R.string.getting_track_info));
	        waitDialog.setIndeterminate(true);
	        waitDialog.setOnCancelListener
	        		(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialog) {
					// Removal happens only when a task exists; onPrepareDialog then starts a new
					// lookup for the next pendingItem.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
	        	
	        });
	        return waitDialog;
		}
		return super.onCreateDialog(id);
	}
	
    /**
     * Runs on every showDialog: the info dialog fills its views from the info fields, the waiting
     * dialog starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Views are filled only while showingTrackInfo is set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                	TextView artistTextView = null;
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each field follows one rule: empty or null hides its heading, divider and
                    // text; otherwise all three are shown with the value.
                    if (infoArtist != null && infoArtist.length() > 0) {
                    	if (artistHeading != null)
                    		artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                    		artistLine.setVisibility(View.VISIBLE);
                    	if (artistTextView != null) {
                            artistTextView.setText(infoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                    	}
                    }
                    else {
                    	if (artistHeading != null)
                    		artistHeading.setVisibility(View.GONE);
                    	if (artistLine != null)
                    		artistLine.setVisibility(View.GONE);
                    	if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }
                    TextView albumTextView = null;
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                    	if (albumHeading != null)
                    		albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                    		albumLine.setVisibility(View.VISIBLE);
                    	if (albumTextView != null) {
                            albumTextView.setText(infoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                    	}
                    }
                    else {
                    	if (albumHeading != null)
                    		albumHeading.setVisibility(View.GONE);
                    	if (albumLine != null)
                    		albumLine.setVisibility(View.GONE);
                    	if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }
                    TextView yearTextView = null;
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                    	if (yearHeading != null)
                    		yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                    		yearLine.setVisibility(View.VISIBLE);
                    	if (yearTextView != null) {
                            yearTextView.setText(infoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                    	}
                    }
                    else {
                    	if (yearHeading != null)
                    		yearHeading.setVisibility(View.GONE);
                    	if (yearLine != null)
                    		yearLine.setVisibility(View.GONE);
                    	if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }
                	TextView shoutcastTextView = null;
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    	if (shoutcastHeading != null)
                    		shoutcastHeading.setVisibility(View.VISIBLE);
                    	if (shoutcastLine != null)
                    		shoutcastLine.setVisibility(View.VISIBLE);
                    	if (shoutcastTextView != null) {
                            shoutcastTextView.setText(infoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                    	}
                    }
                    else {
                    	if (shoutcastHeading != null)
                    		shoutcastHeading.setVisibility(View.GONE);
                    	if (shoutcastLine != null)
                    		shoutcastLine.setVisibility(View.GONE);
                    	if (shoutcastTextView != null)
                    		shoutcastTextView.setVisibility(View.GONE);
                    }
                	TextView descriptionTextView = null;
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                    	if (descriptionHeading != null)
                    		descriptionHeading.setVisibility(View.VISIBLE);
                    	if (descriptionLine != null)
                    		descriptionLine.setVisibility(View.VISIBLE);
                    	if (descriptionTextView != null) {
                            descriptionTextView.setText(infoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
			    			// Scrolling is posted so it runs after the new text has been laid out
			    			// and the saved offset can be reached.
			    			final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
			    			if (scroll != null) {
					    		scroll.post(new Runnable() {
					    			@Override
									public final void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
					    		});
			    			}
                    	}
                    }
                    else {
                    	if (descriptionHeading != null)
                    		descriptionHeading.setVisibility(View.GONE);
                    	if (descriptionLine != null)
                    		descriptionLine.setVisibility(View.GONE);
                    	if (descriptionTextView != null)
                    		descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            // Picks the lookup by item type: live stream, local asset or other uri; without a
            // pending item the dialog is removed.
            case GETTING_TRACK_INFO_DIALOG:
            	if (pendingItem != null) {
            		final AudioItem audioItem = pendingItem;
            		// Live streams are fetched over the network unless the uri equals lastBadHtml,
            		// in which case basic info is shown with empty stream data.
            		if (audioItem.trackType.isLiveStream()) {
            			boolean shouldGetInfo = differsFromLastHtml(audioItem.uri);
            			if (shouldGetInfo) {
			            	pendingItem = audioItem;
			            	StreamInfoTask streamTask = new StreamInfoTask(new ShowInfoResultListener(this, audioItem));
			            	infoTask = streamTask;
			            	streamTask.execute(audioItem.uri);
                  	}
			            else
			            	showTrackInfo(audioItem, ShoutcastInfo.empty());
            		}
            		else {
		            	pendingItem = audioItem;
			            ShowInfoTrackInfoListener callback = new ShowInfoTrackInfoListener(this, audioItem);
            			// Local assets are opened as a file descriptor; other uris go to
            			// FileInfoTask.
            			if (audioItem.isLocalAsset()) {
            				AssetInfoTask assetTask = new AssetInfoTask(callback);
			            	infoTask = assetTask;
			                try {
			                	String audioFolderUrl = audioItem.uri;
			                	// A screen recreated while its manager loads the list has none
			                	// yet: its own folder holds the same assets.
			                	String currentAudioFolder = playlist != null ? playlist.audioFolder : "Audio523545";
			                	if (currentAudioFolder != null && !"".equals(currentAudioFolder))
			                		audioFolderUrl = currentAudioFolder + "/" + audioFolderUrl;
			        			AssetFileDescriptor fd = getAssets().openFd(audioFolderUrl);
				            	assetTask.execute(fd);
			                } catch (IOException e) {
			                	// An asset that cannot be opened still gets the dialog, with the
			                	// item's own fields only.
			                	e.printStackTrace();
			            		infoTask = null;
			        			pendingItem = null;
			        			if (handler != null) {
				        			handler.post(new Runnable() {
				        				@Override
										public final void run() {
											showTrackInfo(audioItem, ShoutcastInfo.empty());
										}
				        			});
			        			}
			                }
			            }
			            else {
			            	// FileInfoTask gets the item's uri as it stands.
			            	FileInfoTask fileTask = new FileInfoTask(callback);
			            	infoTask = fileTask;
			            	fileTask.execute(audioItem.uri);
			            }
            		}
            	}
            	else if (handler != null) {
        			// Removal is posted because the dialog is being prepared at this moment.
        			handler.post(new Runnable() {
        				@Override
						public final void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
        			});
            	}
        		break;
        }
    }
    
    /**
     * Task callbacks call this with the stream info, or the empty marker when there is none; the
     * lookup state is cleared first and the UI work is posted to the handler.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
    	infoTask = null;
    	pendingItem = null;
		// Clearing infoTask and pendingItem before showing keeps onPrepareDialog from starting the
		// lookup again.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// We're done waiting...
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					// The empty marker is compared by identity; any other info adds the song title
					// and a status block.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String shoutcastTitle = shoutcastInfo.getSongTitle();
						infoTitle = audioItem.title;
						// Example: title "Radio" and song "Tune" give "Radio", two line
						// separators, then "Tune".
						if (shoutcastTitle.length() > 0)
							infoTitle +=  System.getProperty("line.separator") + System.getProperty("line.separator") + shoutcastTitle;
						// A non-zero status is shown as online, 0 as offline; listener counts and
						// bitrate follow, one per line.
						infoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ System.getProperty("line.separator") 
							+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
							+ System.getProperty("line.separator") 
							+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
							+ System.getProperty("line.separator") 
							+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
							+ System.getProperty("line.separator") 
							+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					}
					else {
						infoTitle = audioItem.title;
						infoShoutcast = "";
					}
					// Artist, album and year are always cleared here, so their rows stay hidden.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = audioItem.description;
					trackInfoScrollY = 0;
					// Set before showDialog so onPrepareDialog fills the views.
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					
					differsFromLastHtml(audioItem.uri);
				}
			});
		}
    }
    
    /**
     * Ends the running lookup.
     */
    void resetTrackInfo() {
    	// Only references are dropped; the task object is not cancelled here.
    	infoTask = null;
    	pendingItem = null;
    }

    /**
     * onPrepareDialog fills dialog 2's views from the info fields when it shows.
     */
    void updateTrackInfoViews() {
    }

    /**
     * Resets the saved offset so the next info dialog opens at the top.
     */
    void prepareTrackInfoDialog() {
    	trackInfoScrollY = 0;
    }

    /**
     * True only for a non-null url that differs from lastBadHtml; null gives false. Example:
     * lastBadHtml "a", url "b" gives true.
     */
    private boolean differsFromLastHtml(String urlString) {
    	boolean result = false;
    	if (urlString != null) {
    		if (!urlString.equals(lastBadHtml))
    			result = true;
    	}
    	return result;
    }
	
	/**
	 * Inflates the list menu, shows or removes share, and keeps the refresh item only for
	 * expandable playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // Share is pinned to the toolbar with its icon when enabled; otherwise it is removed.
        if (shareMenuEnabled) {
	        MenuItem item = menu.findItem(R.id.share);
	        if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        if (item != null) {
		        	item.setShowAsAction
		        		(MenuItem.SHOW_AS_ACTION_ALWAYS);
			        item.setIcon(R.drawable.ic_share_black_24dp);
				}
	        }
        }
        else {
        	menu.removeItem(R.id.share);
        }

        // refreshItem is stored so the animation methods can reach it; it is null when the item is
        // removed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
        	// Starts an animation that was asked for before the menu existed.
        	if (progressWhenReady)
        		startRefreshAnimation();
        }
        else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Without a menu item yet, the request is remembered in progressWhenReady and replayed in
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
    	if (refreshItem != null) {
	        android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	        progressWhenReady = false;
    	}
        else
        	progressWhenReady = true;
	}

	/**
	 * Clears the remembered request too, so a later menu build does not restart the animation.
	 */
	private void stopRefreshAnimation() 
	{
		if (refreshItem != null) {
	        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	    }
        progressWhenReady = false;
	}

	/**
	 * On return from the background an expandable playlist is refreshed from the manager's last
	 * state.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Non-expandable playlists were built from resources and need nothing here.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			
			PlaylistManagerStatus playlistStatus = Audio523545_PlaylistManager.getStatus(this);
			// An EXPANDED status asks for a new expansion.
			if (playlistStatus == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistManagerStatus.SAVED) {
				// A SAVED status reloads the file with a one-day maximum age (DAY_IN_MILLIS,
				// 86,400,000 ms).
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
}
