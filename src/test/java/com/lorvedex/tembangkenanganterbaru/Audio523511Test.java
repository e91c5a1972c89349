/*
 * Drives the Audio523511 screen from a launcher start under Robolectric, with ScreenTestSupport
 * binding AudioService and handing on the intents the screen starts. Each job can therefore check
 * both the views and the service's state. setUp and tearDown clear the playlist manager's static
 * list and the LocalBroadcastManager singleton, because both outlive a test. The helpers tap
 * views, pick options or row context items, load a replacement list through the manager's
 * save-and-load path, and wait for the info dialog. Most of them hand on started intents or idle
 * before returning, so assertions see the settled result.
 */
package com.lorvedex.tembangkenanganterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The jobs of screen Audio523511, each from its launcher start, the test playing the system's part. */
@RunWith(RobolectricTestRunner.class)
public class Audio523511Test {
    /**
     * Prefix of the app's action and extra names; PM adds the playlist manager's part, so PM +
     * "action.SAVE" names its save action.
     */
    private static final String P = "com.lorvedex.tembangkenanganterbaru.";
    private static final String PM = P + "Audio523511.PlaylistManager.";
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenTestSupport support;
    /**
     * The bound service; playback assertions read its state directly rather than the screen's
     * views.
     */
    private AudioService service;
    private ActivityController<Audio523511> controller;
    private Audio523511 screen;

    @Before
    public void setUp() throws Exception {
        // Clearing before each test as well as after keeps a list or receivers left by another
        // test class out of this one.
        resetStatics();
        support = new ScreenTestSupport();
        service = support.bind(AudioService.class, P + "audio.action.START");
        // 5000 is the clip length the tests later read back as the seek bar's maximum and as the
        // total 0:05.
        support.registerAssets("Audio523511", 5000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        support.close();
        resetStatics();
    }

    /** Statics outlive a test: no list in the manager's slot, no receivers of other tests' screens. */
    private static void resetStatics() {
        Audio523511_PlaylistManager.setCurrentPlaylist(null);
        // With the singleton's field cleared, the next getInstance builds a fresh manager with
        // none of the receivers earlier screens registered.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * A negative autoPlayTrack leaves the extra out, which is the plain launcher start. setup
     * takes the screen through create and resume, and the intents the launch started are then
     * handed on before any assertion.
     */
    private void launch(int autoPlayTrack) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio523511.class);
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        controller = Robolectric.buildActivity(Audio523511.class, intent).setup();
        screen = controller.get();
        support.handStartedIntents();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Idling first lets the RecyclerView lay out, so the holder for the position exists; a
     * position not laid out would give null and throw here.
     */
    private View row(int position) {
        support.idle();
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the intents the click led to, so a job can assert that a control started nothing.
     */
    private List<Intent> tap(View view) throws Exception {
        view.performClick();
        return support.handStartedIntents();
    }

    private List<Intent> menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        return support.handStartedIntents();
    }

    /** Long-press menu of a row, as the adapter builds it, then the item of that group chosen. */
    private void contextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        // The item is picked by group id because the screen dispatches context choices on group.
        // In these jobs group 2 is the notification sound, 3 sets a sound, 4 shares and 6 shows
        // track info.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // A missing group fails the job rather than passing without the action running.
        fail("no item of group " + group);
    }

    /** The playlist manager saves this list and loads it back, as after an expansion; the screen takes it. */
    private void loadList(String[] files, String[] types) throws Exception {
        String[] titles = new String[files.length];
        for (int i = 0; i < titles.length; i++) {
            // The same array goes in as titles and descriptions, so row i shows "Item i".
            titles[i] = "Item " + i;
        }
        Audio523511_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio523511/playlist_963586_245788_523511", "Two")
                .expandFrom(files, titles, titles, types).build());
        // Saving and then loading by the same file name makes the screen receive the list through
        // the manager's load path, not only from the static slot.
        app.startService(new Intent(PM + "action.SAVE", null, app, Audio523511_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Audio523511_playlist.json"));
        app.startService(Audio523511_PlaylistManager.createLoadIntent(app, "Audio523511_playlist.json"));
        // Runs both started manager intents in order, save before load.
        support.handStartedIntents();
    }

    private Dialog infoDialog() throws Exception {
        // The info dialog opens only after the background lookup ends, so this waits on the latest
        // dialog's type rather than idling once.
        support.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app-op for this app's uid and package, the toggle that the
        // system settings page controls.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private SharedPreferences modes() {
        // The screen's stored modes; PLAYLIST_MODE and REPEAT_MODE hold enum names such as
        // SHUFFLE, SEQUENTIAL, OFF or ALL_TRACKS.
        return app.getSharedPreferences(P + "AudioActivity", 0);
    }

    @Test
    public void opensWithTitleRowsAndControls() throws Exception {
        launch(-1);
        assertEquals("Playlist Two", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // Three rows come from the packaged list, before any load.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Track Three", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void tappingARowPlaysThatTrack() throws Exception {
        launch(-1);
        tap(row(1));
        assertTrue(service.isPlaying());
        assertEquals("Track Two", service.getCurrentItem().title);
        assertEquals(service.getNowPlayingText(), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The seek bar's maximum is the clip length in milliseconds, and the total shows it as
        // 0:05.
        assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:05", text(R.id.time_total));
        // After 2500 ms of looper time the label reads 0:02 rather than 0:03, because the half
        // second is dropped.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        assertEquals("0:02", text(R.id.time_current));
        // the play button plays the list's current track
        menu(R.id.stop);
        tap(screen.findViewById(R.id.play));
        assertTrue(service.isPlaying());
        assertEquals("Track Two", service.getCurrentItem().title);
    }

    @Test
    public void pausesAndStopsFromTheOptionsMenu() throws Exception {
        launch(-1);
        tap(row(0));
        tap(screen.findViewById(R.id.pause));
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextWithTheServiceOnThisList() throws Exception {
        launch(-1);
        tap(row(0));
        tap(screen.findViewById(R.id.next));
        assertEquals("Track Two", service.getCurrentItem().title);
        tap(screen.findViewById(R.id.prev));
        assertEquals("Track One", service.getCurrentItem().title);
    }

    @Test
    public void previousAndNextWithTheServiceOnAnotherList() throws Exception {
        Playlist other = new Playlist.PlaylistExpander("Audio523490/playlist_963586_245788_523490", "One").addTracks(app,
                R.array.Audio523490_track_files, R.array.Audio523490_track_titles, R.array.Audio523490_track_descriptions,
                R.array.Audio523490_track_types).build();
        // The service already holds another screen's list, so this screen's controls must leave
        // the service alone.
        service.setPlaylist(other);
        launch(-1);
        // only the list's own selection moves: none, first, second, third, back to the second
        for (int id : new int[] {R.id.next, R.id.next, R.id.next, R.id.prev}) {
            assertEquals(0, tap(screen.findViewById(id)).size());
        }
        // Identity, not equality: the service still holds the very list set above.
        assertTrue(service.getPlaylist() == other);
        // Play is what hands this list to the service, starting at the selection the presses moved
        // to.
        tap(screen.findViewById(R.id.play));
        assertEquals("Track Two", service.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        launch(-1);
        tap(row(0));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true; 3000 ms reads back as 3
        // whole seconds and shows as 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        support.idle();
        assertEquals(3, service.getCurrentPosition() / 1000);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenu() throws Exception {
        launch(-1);
        ImageButton shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        // The inactive shuffle button's colour filter is the baseline for comparing the on and off
        // looks.
        Object inactive = shuffle.getColorFilter();
        tap(shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertNotEquals(inactive, shuffle.getColorFilter());
        // Each repeat tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
        // every step; three taps return to OFF.
        tap(repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        tap(repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        tap(repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));

        // Menu items set a mode directly rather than cycling it, and store it the same way as the
        // buttons.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Shuffle off restores the inactive colour filter.
        assertEquals(inactive, shuffle.getColorFilter());
    }

    @Test
    public void sharesFromTheOptionsMenuAndARow() throws Exception {
        launch(-1);
        // With nothing playing, the shared text is fixed. Once a row plays it uses the now-playing
        // text, and the row menu shares that row's title.
        menu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        assertEquals("Listening to Audio Player", shared.getStringExtra(Intent.EXTRA_TEXT));
        tap(row(1));
        menu(R.id.share);
        assertEquals("Listening to " + service.getNowPlayingText(), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        contextItem(2, 4);
        assertEquals("Listening to Track Three", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTheTagsOfAPackagedAsset() throws Exception {
        // Tags are registered under every data source support gives for the asset, so whichever
        // one the lookup opens carries them.
        for (DataSource source : support.assetSources("Audio523511/track2.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Two");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        }
        launch(-1);
        contextItem(1, 6);
        Dialog dialog = infoDialog();
        assertEquals("Tagged Two", text(dialog, R.id.title_text));
        assertEquals("The Band", text(dialog, R.id.artist_text));
        // The description comes from the packaged list, not from the tags, and an album with no
        // tag hides its field.
        assertEquals("Silent clip two", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void showsTheTagsOfAFileOrTheFailureToast() throws Exception {
        String file = new File(app.getFilesDir(), "song.mp3").getPath();
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        // Reading this path throws, so the second row's lookup fails and the screen shows a toast
        // instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/no/such.mp3"), new IllegalArgumentException("no file"));
        launch(-1);
        loadList(new String[] {file, "/no/such.mp3"}, new String[] {"url", "url"});
        contextItem(0, 6);
        assertEquals("The Album", text(infoDialog(), R.id.album_text));
        // Dropping the first dialog keeps it from satisfying any later dialog wait.
        ShadowDialog.reset();
        contextItem(1, 6);
        support.idleUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void showsTheStatusPageOfALiveStream() throws Exception {
        // The page's comma list feeds the dialog: 3 current and 7 unique listeners, peak 9, max
        // 50, bitrate 128, and the last field is the song line.
        String url = support.serve("/7.html", 200, "text/html", "<html><body>3,1,9,50,7,128,Band - Song</body></html>".getBytes("UTF-8"));
        launch(-1);
        loadList(new String[] {url}, new String[] {"stream"});
        contextItem(0, 6);
        Dialog dialog = infoDialog();
        // The dialog joins its lines with the platform's separator, so the expected text uses it
        // too.
        String nl = System.getProperty("line.separator");
        assertEquals("Item 0" + nl + nl + "Band - Song", text(dialog, R.id.title_text));
        assertEquals("Online" + nl + "Listeners: 3 current, 7 unique" + nl + "Peak listeners: 9" + nl + "Max listeners: 50" + nl + "Bitrate: 128 kbps",
                text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void setsASoundThroughThePermissionSteps() throws Exception {
        // Write-settings starts out denied, so choosing the sound first sends the user to the
        // settings page.
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch(-1);
        contextItem(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        support.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result arrives only after the app-op is allowed; the screen then moves on to asking
        // for the storage permission.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only after the grant and its callback does the screen start SetRingtoneService.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        // Type 4 for the first row, whose item is track1.wav in the Audio523511 asset folder.
        assertEquals(4, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audio523511", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals("track1.wav", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        // The permission is granted up front, so the refusal below can come only from the row
        // being a stream.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch(-1);
        loadList(new String[] {"http://127.0.0.1:9/live"}, new String[] {"stream"});
        contextItem(0, 2);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theManagerLoadsExpandsAndSavesTheList() throws Exception {
        launch(-1);
        // nothing saved yet: the screen has the list expanded, and the manager saves it
        app.startService(Audio523511_PlaylistManager.createLoadIntent(app, "Audio523511_playlist.json"));
        // Index 1 is the expand the manager asks for when no saved file exists; the first entry is
        // the load itself.
        assertEquals(PM + "action.EXPAND", support.handStartedIntents().get(1).getAction());
        assertEquals(PlaylistManagerStatus.SAVED, Audio523511_PlaylistManager.getStatus(app));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

        loadList(new String[] {"a.wav", "b.wav"}, new String[] {"asset", "asset"});
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Item 1", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(PlaylistManagerStatus.SAVED, Audio523511_PlaylistManager.getStatus(app));

        // the spinner runs from the expansion the screen asks for until the manager reports ERROR_EXPANDING
        assertTrue(new File(app.getFilesDir(), "Audio523511_playlist.json").delete());
        // Running the manager directly, not through the support helper, leaves its expand intent
        // queued for the job to read.
        handToManager(Audio523511_PlaylistManager.createLoadIntent(app, "Audio523511_playlist.json"));
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(PM + "action.EXPAND", expand.getAction());
        // The screen's saved state shows whether its spinner is still waiting for the manager.
        assertTrue(savedState().getBoolean("StartProgressWhenActionReady"));
        // With the slot empty, the expansion has no list to work from.
        Audio523511_PlaylistManager.setCurrentPlaylist(null);
        handToManager(expand);
        assertFalse(savedState().getBoolean("StartProgressWhenActionReady"));
    }

    private void handToManager(Intent intent) {
        // Create, handle and destroy run the intent synchronously on the test thread, and idling
        // then lets the screen react.
        Robolectric.buildIntentService(Audio523511_PlaylistManager.class, intent).create().handleIntent().destroy();
        support.idle();
    }

    private Bundle savedState() {
        Bundle state = new Bundle();
        // Asks the live screen for the state it would save, without recreating it.
        screen.onSaveInstanceState(state);
        return state;
    }

    @Test
    public void theAutoPlayTrackExtraPlaysItOnceConnected() throws Exception {
        // Track index 2 is zero-based, so the third row plays once the service is connected.
        launch(2);
        assertTrue(service.isPlaying());
        assertEquals("Track Three", service.getCurrentItem().title);
    }

    @Test
    public void keepsTrackInfoAndModesAcrossRecreation() throws Exception {
        for (DataSource source : support.assetSources("Audio523511/track1.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        launch(-1);
        // One tap sets ONE_TRACK, whose icon must survive the recreation below.
        tap(screen.findViewById(R.id.indicator_repeat));
        contextItem(0, 6);
        assertEquals("1999", text(infoDialog(), R.id.year_text));
        controller.recreate();
        screen = controller.get();
        support.handStartedIntents();
        // Robolectric does not bring managed dialogs back as Android does: show it again, as Android would
        ShadowDialog.reset();
        // Dialog 2 is the track-info dialog here; the year read back shows that the tags came
        // through recreation.
        screen.showDialog(2);
        assertEquals("1999", text(infoDialog(), R.id.year_text));
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void recreationWhileTheManagerLoadsTheListGoesOnWithTheTrackInfo() throws Exception {
        for (DataSource source : support.assetSources("Audio523511/track1.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        List<Runnable> lookups = new ArrayList<>();
        // Background lookups are queued instead of run, so the job decides when the lookup
        // finishes: after the recreation.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        launch(-1);
        contextItem(0, 6);
        // The manager is loading the list, so the recreated screen waits for it.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildIntentService(Audio523511_PlaylistManager.class).create().get(), "setStatus",
                ClassParameter.from(PlaylistManagerStatus.class, PlaylistManagerStatus.LOADING));
        // The lookup is still queued while the screen is recreated, so its result has to reach the
        // new screen.
        controller.recreate();
        screen = controller.get();
        // Robolectric does not bring managed dialogs back as Android does: show the wait dialog again
        screen.showDialog(3);
        // Running the most recently queued lookup, the one started from the row, completes it on
        // the recreated screen.
        lookups.get(lookups.size() - 1).run();
        assertEquals("1999", text(infoDialog(), R.id.year_text));
    }

    @Test
    public void downloadAndDeleteHandlersSendTheCacheServiceItsIntents() throws Exception {
        launch(-1);
        loadList(new String[] {"http://127.0.0.1:9/song.mp3"}, new String[] {"url"});
        // Groups 11, 12 and 19 in that order. The started services come back in the same order:
        // download with autoplay, download without it, then delete.
        for (int group : new int[] {11, 12, 19}) {
            RoboMenuItem item = new RoboMenuItem(0);
            item.setGroupId(group);
            screen.onContextItemSelected(item);
        }
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(P + "AudioCache.action.DOWNLOAD", play.getAction());
        assertEquals("http://127.0.0.1:9/song.mp3", play.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(play.getBooleanExtra(P + "extra.AUTOPLAY", false));
        // The autoplay intent travels as a PendingIntent; the shadow exposes the intent it was
        // built from.
        Intent autoplay = shadowOf((PendingIntent) play.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(P + "audio.action.PLAY", autoplay.getAction());
        Intent download = shadowOf(app).getNextStartedService();
        // The default is true, so reading false means the extra was set to false, not left out.
        assertEquals(false, download.getBooleanExtra(P + "extra.AUTOPLAY", true));
        Intent delete = shadowOf(app).getNextStartedService();
        assertEquals(P + "AudioCache.action.DELETE", delete.getAction());
        assertEquals("http://127.0.0.1:9/song.mp3", delete.getStringExtra(P + "extra.FROM_URI"));
    }
}
