/*
 * Shared behaviour tests for every player screen. Each subclass names its activity class and title
 * resource and connects the abstract hooks to its own playlist manager, and every test below then
 * runs once for that screen. State lives in three fields: setUp binds AudioService first, launch
 * fills controller and screen, and the tests read and drive all three. Each interaction helper
 * ends by running the intents the screen started, or by idling, so effects are in place before the
 * assertions. tearDown then stops the activity, closes the support helper and clears the manager's
 * list so nothing carries into the next test.
 */
package com.lorvedex.tembangkenanganterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Base of the screen tests: starts the screen from its launcher with AudioService bound to it,
 * and drives it as a person does (clicks, options and context menus), handing the intents it
 * starts on to their services. The jobs these screens do alike are tested here, once for each.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest<A extends Activity> {
    /**
     * This prefix builds action names, extra keys, the preference file name and class names.
     */
    protected static final String P = "com.lorvedex.tembangkenanganterbaru.";
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final ScreenTestSupport support = new ScreenTestSupport();
    private final Class<A> screenClass;
    private final int titleRes;
    /**
     * The folder is the screen's simple class name. It is used as the asset folder, the prefix of
     * the list file and, by reflection, the name of the manager class.
     */
    private final String folder;
    protected AudioService service;
    protected ActivityController<A> controller;
    protected A screen;

    protected ScreenTest(Class<A> screenClass, int titleRes) {
        this.screenClass = screenClass;
        this.titleRes = titleRes;
        this.folder = screenClass.getSimpleName();
    }

    /** The screen's playlist manager: its LOAD intent, its status, and its current-list slot. */
    abstract Intent loadIntent(String filename);

    /**
     * Lets tests compare the manager's status with SAVED and ERROR_EXPANDING.
     */
    abstract PlaylistManagerStatus managerStatus();

    /**
     * Clearing this slot with null resets the manager between tests and forces a failed expansion
     * in the broadcast test.
     */
    abstract void setManagerPlaylist(Playlist playlist);

    @Before
    public void setUp() throws Exception {
        // Assets go in the folder named after the screen. The later checks of a seek bar maximum
        // of 5000 and a total of "0:05" show that each asset plays for 5000 ms.
        support.registerAssets(screenClass.getSimpleName(), 5000);
        // The service is bound before any launch so the screen finds it when it connects during
        // startup.
        service = support.bind(AudioService.class, P + "audio.action.START");
    }

    @After
    public void tearDown() {
        // The controller is still null when a test fails before it launches the screen.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        support.close();
        setManagerPlaylist(null);
    }

    void launch(Intent extras) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, screenClass).putExtras(extras);
        // setup() runs create, start and resume in order. The launcher intent carries the caller's
        // extras, such as AutoPlayTrack.
        controller = Robolectric.buildActivity(screenClass, launcher).setup();
        screen = controller.get();
        // Intents the screen started while starting up are handed on here, so the first assertions
        // already see three rows.
        support.handStartedIntents();
    }

    void launch() throws Exception {
        launch(new Intent());
    }

    <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    boolean shows(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    /**
     * getChildAt counts the children laid out on screen, so the index is a visible position.
     */
    View row(int index) {
        return ((RecyclerView) view(R.id.recycler)).getChildAt(index);
    }

    int rows() {
        return ((RecyclerView) view(R.id.recycler)).getChildCount();
    }

    String rowTitle(int index) {
        return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
    }

    void click(int id) throws Exception {
        // Each action is followed by handing on the started intents, so the service's replies
        // reach the screen before the method returns.
        view(id).performClick();
        support.handStartedIntents();
    }

    void playRow(int index) throws Exception {
        row(index).performClick();
        support.handStartedIntents();
    }

    void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        support.handStartedIntents();
    }

    /** The row's context menu as the screen builds it, and the entry with this title chosen. */
    void contextMenu(int index, int titleRes) throws Exception {
        // The row fills a real context menu as it would on a long press. Entries are matched by
        // their localized title, the first match is chosen, and support.idle lets the work it
        // posts finish.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleRes))) {
                screen.onContextItemSelected(menu.getItem(i));
                support.idle();
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(titleRes));
    }

    /** A context handler the menu does not offer (groups 11, 12, 19), invoked for a row. */
    void invoke(int group, int index) {
        // The item's id carries the row index and its group selects the handler. The assertion
        // requires the screen to report the item as handled. Started intents are not handed on
        // here, so nextStarted still finds them.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
    }

    Intent nextStarted() {
        // Gives the next service intent the app started, or null when there is none left.
        return shadowOf(app).getNextStartedService();
    }

    /** The preferences all screens keep their shuffle and repeat modes in. */
    SharedPreferences modes() {
        // Mode 0 is Context.MODE_PRIVATE.
        return app.getSharedPreferences(P + "AudioActivity", 0);
    }

    /** Whether the app may write system settings, the first step of setting a sound. */
    void writeSettings(int mode) {
        // Sets the app-op for this uid and package: MODE_ERRORED refuses the write-settings step
        // and MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Writes a list of the screen's id to its list file and has its manager load it, as on open. */
    void showList(String[] files, String[] types) throws Exception {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // The "Item i" titles serve as both titles and descriptions, which is why a url row
            // shares as "Item 0" followed by its URI.
            titles[i] = "Item " + i;
        }
        String listFile = folder + "_playlist.json";
        // The list id joins the folder, a fixed middle part and the folder name from its sixth
        // character onward.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(folder + "/playlist_963586_245788_" + folder.substring(5), "List")
                .expandFrom(files, titles, titles, types).build()).save(app, listFile);
        // The manager's LOAD intent is started through the screen. Handing it on lets the manager
        // read the file and broadcast the list, which is how the rows come to show "Item i".
        screen.startService(loadIntent(listFile));
        support.handStartedIntents();
    }

    int drawableOf(int id) {
        // Gives the resource id the drawable was inflated from, so the result can be compared with
        // R.drawable constants.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /** The track-info dialog, once the lookup has shown it. */
    Dialog infoDialog() throws Exception {
        // The lookup finishes off the main thread, so this idles until an AlertDialog is the
        // latest dialog before returning it.
        support.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTitleRowsAndControls() throws Exception {
        launch();
        assertEquals(screen.getString(titleRes), ((Toolbar) view(R.id.toolbar)).getTitle());
        // The three rows are the three registered assets. Nothing is current yet, so the title
        // reads no_track and the time reads 0:00.
        assertEquals(3, rows());
        assertEquals("Track One", rowTitle(0));
        assertEquals("Track Three", rowTitle(2));
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
        assertTrue(shows(R.id.prev) && shows(R.id.next) && shows(R.id.seekbar));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        launch();
        playRow(1);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track Two", text(R.id.track_title));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        assertEquals(5000, ((SeekBar) view(R.id.seekbar)).getMax());
        assertEquals("0:05", text(R.id.time_total));
        // Advancing the main looper 2100 ms lets the progress updates run: 2100 ms shows as
        // "0:02", and progress 2100 / 1000 gives 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2, ((SeekBar) view(R.id.seekbar)).getProgress() / 1000);
        // Next is pressed while paused, and play then resumes on the new track, Track Three.
        click(R.id.pause);
        click(R.id.next);
        click(R.id.play);
        assertEquals("Track Three", text(R.id.track_title));
        assertTrue(shows(R.id.pause));
    }

    @Test
    public void thePlayButtonPlaysTheList() throws Exception {
        launch();
        // With no row chosen, play starts from the first track.
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track One", text(R.id.track_title));
        assertTrue(shows(R.id.pause));
    }

    @Test
    public void previousAndNextGoThroughTheServiceOnThisList() throws Exception {
        launch();
        playRow(1);
        // From row 1, next reaches 2, and two presses of previous reach 0. The service's index
        // confirms that the buttons moved the service's own list.
        click(R.id.next);
        assertEquals("Track Three", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Track One", text(R.id.track_title));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void previousAndNextMoveOnlyTheSelectionWhenTheServiceIsOnAnotherList() throws Exception {
        launch();
        Playlist other = new Playlist.PlaylistExpander("Other/list", "Other")
                .expandFrom(new String[] {"x.wav"}, new String[] {"X"}, new String[] {""}, new String[] {"asset"}).build();
        // With the service on a different list, the buttons only move the screen's selection.
        // Going from 0 with no wrap, next, next, next and previous give 1, 2, 2, 1, so play then
        // starts Track Two.
        service.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        // No intent reached the service, and it still holds the other list.
        assertNull(nextStarted());
        assertSame(other, service.getPlaylist());
        click(R.id.play);
        assertEquals("Track Two", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        launch();
        playRow(0);
        SeekBar seekBar = view(R.id.seekbar);
        // The change is sent as if from the user (fromUser true). 3000 ms must move the service to
        // 3 s and show "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        support.idle();
        assertEquals(3, service.getCurrentPosition() / 1000);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuAreKept() throws Exception {
        launch();
        // The shuffle button writes SHUFFLE under PLAYLIST_MODE. From the default, the repeat
        // button gives ONE_TRACK in the service and the repeat-one icon.
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // The menu entries write their values and update both the service and the icon.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(R.id.indicator_repeat));
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        launch();
        // Before anything plays, the share text names the app. After row 1 plays, it names that
        // track. From a url row's context menu, the text is the title, a space and the URI.
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
                share.getStringExtra(Intent.EXTRA_TEXT));
        playRow(1);
        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Track Two"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        showList(new String[] {"http://127.0.0.1:1/a.mp3"}, new String[] {"url"});
        contextMenu(0, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, "Item 0 http://127.0.0.1:1/a.mp3"),
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // Tags are registered for every data source the asset can be opened through, so the lookup
        // finds them whichever source it uses.
        for (DataSource source : support.assetSources(folder + "/track2.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        launch();
        contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog dialog = infoDialog();
        assertEquals("Track Two", text(dialog, R.id.title_text));
        assertEquals("The Artist", text(dialog, R.id.artist_text));
        assertEquals("1999", text(dialog, R.id.year_text));
        // No album tag was set, so the album line is hidden, not left empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("Silent clip two", text(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsAndAFailureToasts() throws Exception {
        File good = new File(app.getFilesDir(), "good.mp3");
        File bad = new File(app.getFilesDir(), "bad.mp3");
        // The shadow retriever keys its results by path, so neither file has to exist. The bad
        // path throws, which should give a toast instead of a dialog.
        ShadowMediaMetadataRetriever.addMetadata(good.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad.getPath()), new IllegalArgumentException("bad"));
        launch();
        showList(new String[] {good.getPath(), bad.getPath()}, new String[] {"url", "url"});
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog dialog = infoDialog();
        assertEquals("The Album", text(dialog, R.id.album_text));
        dialog.dismiss();
        contextMenu(1, R.string.audio_context_menu_track_info);
        support.idleUntil(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        // After the failure, the screen holds no dialog with id 3, the one the recreation test
        // below shows as its wait dialog.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        // The loopback server serves the status page. Its comma-separated values supply the
        // numbers asserted below: listeners 5 of 7, peak 10, bitrate 128, and the song title.
        String stream = support.serve("/7.html", 200, "text/html",
                "<html><body>5,1,10,100,7,128,Some Song</body></html>".getBytes("UTF-8"));
        launch();
        showList(new String[] {stream}, new String[] {"stream"});
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog dialog = infoDialog();
        // The dialog title joins the item title and the song, separated by two line separators.
        assertEquals("Item 0" + System.lineSeparator() + System.lineSeparator() + "Some Song", text(dialog, R.id.title_text));
        String details = text(dialog, R.id.shoutcast_text);
        assertTrue(details, details.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(details, details.contains(screen.getString(R.string.metadata_current_listeners, 5, 7)));
        assertTrue(details, details.contains(screen.getString(R.string.metadata_peak_listeners, 10)));
        assertTrue(details, details.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setAsNotificationSoundGoesThroughBothPermissions() throws Exception {
        // Storage is mounted, but the storage permission and the write-settings app-op both start
        // refused, so both permission steps have to run in order.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch();
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        // Confirming leads first to the system write-settings screen for this package.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // Once settings are allowed and the result returns, the screen requests the storage
        // permission with request code 2. Nothing is started until that permission is granted.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertNull(nextStarted());
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.onRequestPermissionsResult(2, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Only after the grant does SetRingtoneService get the type, the folder and row 1's item,
        // track2.wav.
        Intent set = nextStarted();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals(folder, set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals("track2.wav", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        launch();
        showList(new String[] {"http://127.0.0.1:1/live"}, new String[] {"stream"});
        // A live stream is refused with a toast naming the sound type, and no service is started.
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void theManagersBroadcastsReachTheList() throws Exception {
        launch();
        showList(new String[] {"a.wav", "b.wav"}, new String[] {"asset", "asset"});
        assertEquals(2, rows());
        assertEquals("Item 1", rowTitle(1));
        assertEquals(PlaylistManagerStatus.SAVED, managerStatus());
        // While the refresh intent is still pending, the saved state asks for the progress
        // indicator to be shown again once the action is ready.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertTrue(state.getBoolean("StartProgressWhenActionReady"));
        support.handStartedIntents();
        // The handed-on refresh reloads the three registered assets and clears that flag.
        assertEquals(3, rows());
        assertEquals("Track One", rowTitle(0));
        assertEquals(PlaylistManagerStatus.SAVED, managerStatus());
        controller.saveInstanceState(state);
        assertFalse(state.getBoolean("StartProgressWhenActionReady"));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Clearing the manager's list before the second refresh makes the expansion fail. The flag
        // is still cleared, so a failure also ends the wait.
        setManagerPlaylist(null);
        support.handStartedIntents();
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, managerStatus());
        controller.saveInstanceState(state);
        assertFalse(state.getBoolean("StartProgressWhenActionReady"));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysOnceConnected() throws Exception {
        // The extra is acted on once the service connects during launch, so index 2, Track Three,
        // is playing when launch returns.
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track Three", text(R.id.track_title));
    }

    @Test
    public void recreationKeepsTheTrackInfoAndTheModes() throws Exception {
        for (DataSource source : support.assetSources(folder + "/track1.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kept");
        }
        launch();
        // The repeat mode is changed and the info dialog opened before recreating, so both must
        // survive: the same dialog is still showing with its tags, and the repeat-one icon is
        // back.
        click(R.id.indicator_repeat);
        contextMenu(0, R.string.audio_context_menu_track_info);
        infoDialog();
        controller.recreate();
        screen = controller.get();
        support.handStartedIntents();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Track One", text(dialog, R.id.title_text));
        assertEquals("Kept", text(dialog, R.id.artist_text));
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recreationWhileTheManagerLoadsTheListGoesOnWithTheTrackInfo() throws Exception {
        for (DataSource source : support.assetSources(folder + "/track1.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kept");
        }
        List<Runnable> lookups = new ArrayList<>();
        // AsyncTask work is collected in the list instead of being run, so the track-info lookup
        // is still pending when the screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(lookups::add);
        launch();
        contextMenu(0, R.string.audio_context_menu_track_info);
        // The manager is loading the list, so the recreated screen waits for it.
        IntentService manager = Robolectric.buildIntentService((Class<IntentService>) Class.forName(P + folder + "_PlaylistManager")).create().get();
        ReflectionHelpers.callInstanceMethod(manager, "setStatus", ClassParameter.from(PlaylistManagerStatus.class, PlaylistManagerStatus.LOADING));
        controller.recreate();
        screen = controller.get();
        // Robolectric does not bring managed dialogs back as Android does: show the wait dialog again
        screen.showDialog(3);
        // Running the last queued lookup delivers its result to the recreated screen, which must
        // then show the info dialog.
        lookups.get(lookups.size() - 1).run();
        Dialog dialog = infoDialog();
        assertEquals("Track One", text(dialog, R.id.title_text));
        assertEquals("Kept", text(dialog, R.id.artist_text));
    }

    @Test
    public void downloadAndDeleteHandlersSendTheCacheServiceItsIntents() throws Exception {
        launch();
        showList(new String[] {"http://127.0.0.1:1/a.mp3"}, new String[] {"url"});
        // Group 11 starts a DOWNLOAD with the source URI, AUTOPLAY true and a PendingIntent to
        // play afterwards. Group 12 starts a DOWNLOAD with AUTOPLAY false. Group 19 starts a
        // DELETE for the same URI.
        invoke(11, 0);
        Intent download = nextStarted();
        assertEquals(AudioCacheService.class.getName(), download.getComponent().getClassName());
        assertEquals(P + "AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals("http://127.0.0.1:1/a.mp3", download.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertNotNull((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT"));
        invoke(12, 0);
        Intent enqueue = nextStarted();
        assertEquals(P + "AudioCache.action.DOWNLOAD", enqueue.getAction());
        assertFalse(enqueue.getBooleanExtra(P + "extra.AUTOPLAY", true));
        invoke(19, 0);
        Intent delete = nextStarted();
        assertEquals(P + "AudioCache.action.DELETE", delete.getAction());
        assertEquals("http://127.0.0.1:1/a.mp3", delete.getStringExtra(P + "extra.FROM_URI"));
    }
}
