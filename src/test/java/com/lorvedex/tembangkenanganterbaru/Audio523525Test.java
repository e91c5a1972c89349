/*
 * Robolectric tests start the Audio523525 screen as the launcher would and check its jobs against
 * a real AudioService bound through ScreenTestSupport. setUp registers the screen's assets and
 * binds the service. Each test then calls launch and acts on rows, buttons, the options menu or a
 * row's context menu. It hands whatever intents the screen started on to their services, then
 * asserts on views, saved modes, service state or the next started intent. The fields support,
 * service, controller and activity are rebuilt for every test, and tearDown ends the screen before
 * it closes support.
 */
package com.lorvedex.tembangkenanganterbaru;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The jobs of screen Audio523525, each from its launcher start, with the test in the system's place. */
@RunWith(RobolectricTestRunner.class)
public class Audio523525Test {
    /**
     * Prefix of every action, extra and preference name the app uses; the short names below are
     * joined to it.
     */
    private static final String P = "com.lorvedex.tembangkenanganterbaru.";
    /**
     * The list id the screen counts as its own. A service list under any other id belongs to
     * another screen, as the test of previous and next shows.
     */
    private static final String ID = "Audio523525/playlist_963586_245788_523525";
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenTestSupport support;
    private AudioService service;
    private ActivityController<Audio523525> controller;
    private Audio523525 activity;

    @Before
    public void setUp() throws Exception {
        support = new ScreenTestSupport();
        // The assertions later read this length back as a seek bar maximum of 5000 and a total
        // time of 0:05.
        support.registerAssets("Audio523525", 5000);
        // The binding is made with the START action, which is why nextStartedService skips intents
        // that carry it.
        service = support.bind(AudioService.class, P + "audio.action.START");
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives a test: the screen's receivers go with its onStop
        if (controller != null) {
            // The steps follow Android's order. controller stays null when a test fails before
            // launch, so nothing is torn down then.
            controller.pause().stop().destroy();
        }
        support.close();
    }

    private void launch(Bundle extras) {
        // ACTION_MAIN with CATEGORY_LAUNCHER and an explicit class matches the start the screen
        // gets from the launcher; extras such as AutoPlayTrack ride on this intent.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio523525.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup runs create, start and resume and makes the window visible, so rows are laid out
        // before the first lookup.
        controller = Robolectric.buildActivity(Audio523525.class, intent).setup();
        activity = controller.get();
        // Lets queued work finish, so the first assertion sees the settled screen rather than one
        // mid-start.
        support.idle();
    }

    /** A list of the screen's own id holding a file, a stream and a track that cannot be read, as a loaded list would. */
    private void serviceHoldsFileAndStream(String base) {
        // The tests rely on positions: row 0 is a file under base, row 1 a stream under base, and
        // row 2 a path whose lookup the tests make fail. The last array gives each row's kind.
        service.setPlaylist(new Playlist.PlaylistExpander(ID, "Three").expandFrom(
                new String[] {base + "/song.mp3", base + "/stream", "/sdcard/broken.mp3"},
                new String[] {"Song", "Radio", "Broken"}, new String[] {"A file", "A stream", ""},
                new String[] {"url", "stream", "url"}).build());
    }

    private String text(int id) {
        // Throws ClassCastException when id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which
        // would end the test with a NullPointerException.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row's context menu entry of the group, as a long press builds it. */
    private boolean contextItem(int position, int group) {
        // A fresh menu filled by the row itself, as a long press would fill it. The group ids the
        // tests pass pick the action: 2 and 3 set a sound, 4 shares and 6 shows track info.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                // Dispatched straight to the screen, using only the first item of the group; the
                // result is whether the screen handled it.
                return activity.onContextItemSelected(menu.getItem(i));
            }
        }
        // A group the row does not offer fails the test instead of passing silently.
        throw new AssertionError("no group " + group);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Hands on the services the click started, so their work is done before the next
        // assertion.
        support.handStartedIntents();
    }

    private void option(int id) throws Exception {
        // A bare menu item carrying only the id; no menu is inflated, and the item goes straight
        // to the screen's handler.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        support.handStartedIntents();
    }

    /** The next intent the screen started, past the bindings that Robolectric records with them. */
    private Intent nextStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // The recursion skips any run of START intents. An empty queue gives null, which is
        // returned as is.
        return intent != null && (P + "audio.action.START").equals(intent.getAction()) ? nextStartedService() : intent;
    }

    private SharedPreferences prefs() {
        // The screen keeps its shuffle and repeat modes here, as enum names under PLAYLIST_MODE
        // and REPEAT_MODE.
        return app.getSharedPreferences(P + "AudioActivity", Activity.MODE_PRIVATE);
    }

    private Dialog infoDialog() throws InterruptedException {
        // The info dialog opens only after its lookup task runs, so the helper waits until an
        // AlertDialog is the latest dialog.
        support.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensWithTitleRowsAndControls() {
        // With no list of its own in the service, the screen shows its built-in list. That gives
        // three rows and nothing selected, so play is offered and the total is 0:00.
        launch(null);
        assertEquals("Playlist Three", activity.getSupportActionBar().getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Track Two", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void tappingARowOrPlayPlaysThatTrack() throws Exception {
        launch(null);
        // Tapping row 1 starts the service with TRACK_INDEX 1, carried by the first intent handed
        // on.
        row(1).performClick();
        List<Intent> handed = support.handStartedIntents();
        assertEquals(1, handed.get(0).getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(text(R.id.track_title).contains("Track Two"));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // A 5000 ms track becomes a seek bar maximum of 5000 and a total of 5 s, shown as 0:05.
        assertEquals(5000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:05", text(R.id.time_total));

        // Pause then play resumes the same track rather than another row.
        click(R.id.pause);
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(text(R.id.track_title).contains("Track Two"));
    }

    @Test
    public void pausesAndStopsFromTheMenu() throws Exception {
        launch(null);
        row(0).performClick();
        support.handStartedIntents();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));

        // Stop resets both the seek bar to 0 and the elapsed time to 0:00.
        option(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextGoThroughTheServiceOnThisList() throws Exception {
        launch(null);
        row(0).performClick();
        support.handStartedIntents();
        // With the service already on this list, next and previous move the playing track from One
        // to Two and back.
        click(R.id.next);
        assertTrue(text(R.id.track_title).contains("Track Two"));
        click(R.id.prev);
        assertTrue(text(R.id.track_title).contains("Track One"));
    }

    @Test
    public void previousAndNextMoveOnlyTheListWhenTheServicePlaysAnother() throws Exception {
        // A list under another screen's id, which the screen must not take over on next or
        // previous.
        Playlist other = new Playlist.PlaylistExpander("Audio523490/other", "Other").expandFrom(
                new String[] {"track1.wav"}, new String[] {"Other"}, new String[] {""}, new String[] {"asset"}).build();
        service.setPlaylist(other);
        launch(null);
        // These presses are not handed on, so any intent they started would show in the list
        // checked below.
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.prev).performClick();
        assertTrue(support.handStartedIntents().isEmpty());
        assertTrue(service.getPlaylist() == other);
        // Only play hands the screen's own list to the service, which then sits at index 0, Track
        // One.
        click(R.id.play);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(text(R.id.track_title).contains("Track One"));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        launch(null);
        row(0).performClick();
        support.handStartedIntents();
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Called directly with fromUser true, as a drag would call it; 3000 ms shows as 0:03.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        support.idle();
        // The tolerance allows for playback moving on between the seek and the read.
        assertTrue(Math.abs(service.getCurrentPosition() - 3000) < 500);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuAreKept() throws Exception {
        launch(null);
        View shuffle = activity.findViewById(R.id.indicator_shuffle);
        View repeat = activity.findViewById(R.id.indicator_repeat);
        // Kept for comparison: turning shuffle on must change the filter, and turning it off must
        // restore an equal one.
        Object offFilter = ((ImageView) shuffle).getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertFalse(offFilter.equals(((ImageView) shuffle).getColorFilter()));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // One tap on repeat switches to repeating the current song, shown by the repeat-one icon.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) repeat).getDrawable()).getCreatedFromResId());
        // The menu sets the mode directly, so ALL_TRACKS is both saved and sent to the service.
        option(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        option(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(offFilter, ((ImageView) shuffle).getColorFilter());
    }

    @Test
    public void sharesFromTheMenuAndFromARow() throws Exception {
        // serve returns the base address of a local page. The empty body is enough, since sharing
        // only names the address.
        String base = support.serve("/song.mp3", 200, "audio/mpeg", new byte[0]);
        serviceHoldsFileAndStream(base);
        launch(null);
        option(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The menu share names the app, not a track.
        assertEquals(activity.getString(R.string.listening_to, activity.getString(R.string.app_name)), share.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 on row 0 shares plain text with the row's title and address, here "Song "
        // followed by the URL.
        assertTrue(contextItem(0, 4));
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.listening_to, "Song " + base + "/song.mp3"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The asset can be opened under more than one data source. Tagging each one means the
        // lookup finds the tags whichever source the screen uses.
        for (DataSource source : support.assetSources("Audio523525/track2.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Singer");
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1975");
        }
        launch(null);
        contextItem(1, 6);
        Dialog dialog = infoDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track Two", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Singer", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("1975", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        // No album tag was added, so the album line is hidden rather than shown empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    // Robolectric's showDialog prepares a managed dialog only when it creates it: one lookup shown per screen
    @Test
    public void trackInfoOfAFileAndAFailure() throws Exception {
        // Nothing is fetched from these addresses, because the tags below are keyed on the string
        // itself.
        serviceHoldsFileAndStream("http://127.0.0.1:9");
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:9/song.mp3", METADATA_KEY_ARTIST, "Singer");
        // The unreadable track throws on lookup, which the screen turns into a toast instead of a
        // dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/broken.mp3"), new IllegalArgumentException("bad"));
        launch(null);
        contextItem(0, 6);
        assertEquals("Singer", ((TextView) infoDialog().findViewById(R.id.artist_text)).getText().toString());
        // The first dialog is dismissed so that the toast that follows is the only new result.
        infoDialog().dismiss();

        contextItem(2, 6);
        support.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatusPage() throws Exception {
        // Row 1's status page is served at /stream/7.html. The assertions take 5 and 7 as the
        // listener counts, 128 as the bitrate and the last field as the title.
        serviceHoldsFileAndStream(support.serve("/stream/7.html", 200, "text/html",
                "<html><body>5,1,10,100,7,128,Now Playing</body></html>".getBytes("UTF-8")));
        launch(null);
        contextItem(1, 6);
        Dialog dialog = infoDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().contains("Now Playing"));
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status.contains(activity.getString(R.string.metadata_current_listeners, 5, 7)));
        assertTrue(status.contains(activity.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setsAsSoundThroughThePermissionSteps() throws Exception {
        // Write-settings starts out denied, so the screen must go through the system settings page
        // first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        launch(null);
        // Group 3 on row 2 asks to set track3.wav as an alarm sound.
        contextItem(2, 3);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The permission is allowed by now, so the returned result moves the screen on to the
        // storage permission request.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 3 with grant result 0, which is PackageManager.PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        // Only after both steps does the screen start SetRingtoneService with the type, the folder
        // and the item.
        Intent set = nextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audio523525", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals("track3.wav", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
    }

    @Test
    public void aLiveStreamCannotBeASound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted and granted, so the refusal below comes only from the row being a
        // stream.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        serviceHoldsFileAndStream("http://127.0.0.1:9");
        launch(null);
        contextItem(1, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theManagersBroadcastsReachTheList() throws Exception {
        launch(null);
        // The first load finds no saved file.
        app.startService(Audio523525_PlaylistManager.createLoadIntent(app, "Audio523525_playlist.json"));
        List<Intent> handed = support.handStartedIntents();
        // nothing saved yet: the screen expands its arrays, which the manager saves
        assertEquals(P + "Audio523525.PlaylistManager.action.EXPAND", handed.get(1).getAction());
        assertTrue(app.getFileStreamPath("Audio523525_playlist.json").exists());
        assertEquals(3, list().getAdapter().getItemCount());

        // On the second load the saved file exists, so the manager loads it and the screen sends
        // the result back for saving.
        app.startService(Audio523525_PlaylistManager.createLoadIntent(app, "Audio523525_playlist.json"));
        handed = support.handStartedIntents();
        // The service gets the very playlist object the manager loaded.
        assertTrue(service.getPlaylist() == Audio523525_PlaylistManager.getLoadedPlaylist());
        assertEquals(P + "Audio523525.PlaylistManager.action.SAVE", handed.get(1).getAction());
        assertEquals(3, list().getAdapter().getItemCount());

        // Refresh is left unhanded, so the screen is still waiting; the saved flag records that it
        // will show progress once the manager acts.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertTrue(state.getBoolean("StartProgressWhenActionReady"));
        Audio523525_PlaylistManager.setLoadedPlaylist(null); // the expansion fails
        // Handing on with no playlist makes the expansion fail, and that failure must clear the
        // flag.
        support.handStartedIntents();
        controller.saveInstanceState(state);
        assertFalse(state.getBoolean("StartProgressWhenActionReady"));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysOnceConnected() throws Exception {
        Bundle extras = new Bundle();
        // AutoPlayTrack is read from the launch intent and acted on once the service is connected.
        extras.putInt("AutoPlayTrack", 2);
        launch(extras);
        support.handStartedIntents();
        assertTrue(service.isPlaying());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(text(R.id.track_title).contains("Track Three"));
    }

    @Test
    public void recreationKeepsTrackInfoAndModes() throws Exception {
        for (DataSource source : support.assetSources("Audio523525/track1.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Singer");
        }
        launch(null);
        // Repeat-one is set before recreation so the restored icon can be checked.
        click(R.id.indicator_repeat);
        contextItem(0, 6);
        infoDialog();
        // Recreation must bring back both the open info dialog, with its artist, and the repeat
        // mode icon.
        controller.recreate();
        activity = controller.get();
        support.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Singer", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void recreationWhileTheManagerLoadsTheListGoesOnWithTheTrackInfo() throws Exception {
        for (DataSource source : support.assetSources("Audio523525/track1.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Singer");
        }
        List<Runnable> lookups = new ArrayList<>();
        // AsyncTask work is collected here instead of run, so the lookup stays pending across the
        // recreation.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        launch(null);
        contextItem(0, 6);
        // The manager is loading the list, so the recreated screen waits for it.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildIntentService(Audio523525_PlaylistManager.class).create().get(), "updateStatus",
                ClassParameter.from(PlaylistManagerStatus.class, PlaylistManagerStatus.LOADING));
        controller.recreate();
        activity = controller.get();
        // Robolectric does not bring managed dialogs back as Android does: show the wait dialog again
        activity.showDialog(3);
        // Running the last held lookup finishes it for the recreated screen, whose dialog must
        // then show the tags.
        lookups.get(lookups.size() - 1).run();
        assertEquals("Singer", ((TextView) infoDialog().findViewById(R.id.artist_text)).getText().toString());
    }

    @Test
    public void cacheHandlersSendTheCacheServiceItsIntents() throws Exception {
        String base = "http://127.0.0.1:9";
        serviceHoldsFileAndStream(base);
        launch(null);
        // These items are made outside any row's menu. Each of groups 11, 12 and 19 starts one
        // cache intent naming row 0's address, and the intents are read back in that order.
        for (int group : new int[] {11, 12, 19}) {
            MenuItem item = new ContextMenuBuilder(activity).add(group, 0, 0, "");
            assertTrue(activity.onContextItemSelected(item));
        }
        Intent download = nextStartedService();
        assertEquals(P + "AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(base + "/song.mp3", download.getStringExtra(P + "extra.FROM_URI"));
        // Group 11 downloads and then plays, through the pending intent it carries.
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertNotNull(download.<PendingIntent>getParcelableExtra(P + "extra.AUTOPLAY_INTENT"));
        Intent queue = nextStartedService();
        assertEquals(P + "AudioCache.action.DOWNLOAD", queue.getAction());
        // Group 12 only queues the download, with no autoplay.
        assertFalse(queue.getBooleanExtra(P + "extra.AUTOPLAY", true));
        // Group 19 deletes the cached copy of the same address.
        Intent delete = nextStartedService();
        assertEquals(P + "AudioCache.action.DELETE", delete.getAction());
        assertEquals(base + "/song.mp3", delete.getStringExtra(P + "extra.FROM_URI"));
    }
}
