package com.lorvedex.tembangkenanganterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of the Audio523490 screen, each started from the launcher. */
public class Audio523490Test extends ScreenTest<Audio523490> {
    private static final String PM = P + "Audio523490.PlaylistManager.";
    private static final String LIST_FILE = "Audio523490_playlist.json";

    public Audio523490Test() {
        super(Audio523490.class);
    }

    /** Saves a list through the screen's manager and has the manager load it, as on open. */
    private void showList(String[] files, String[] types) throws Exception {
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = "Item " + i;
        }
        Audio523490_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
                "Audio523490/playlist_963586_245788_523490", "List").expandFrom(files, titles, titles, types).build());
        screen.startService(new Intent(PM + "action.SAVE", null, screen, Audio523490_PlaylistManager.class)
                .putExtra(P + "PlaylistManager.extra.FILENAME", LIST_FILE));
        screen.startService(Audio523490_PlaylistManager.createLoadIntent(screen, LIST_FILE));
        support.handStartedIntents();
    }

    @Test
    public void opensWithTitleRowsAndControls() throws Exception {
        launch();
        assertEquals(screen.getString(R.string.Audio523490_activity_title), ((Toolbar) view(R.id.toolbar)).getTitle());
        assertEquals(3, ((RecyclerView) view(R.id.recycler)).getChildCount());
        assertEquals("Track One", rowTitle(0));
        assertEquals("Track Three", rowTitle(2));
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(2, ((SeekBar) view(R.id.seekbar)).getProgress() / 1000);
    }

    @Test
    public void playButtonPlaysTheListsTrack() throws Exception {
        launch();
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track One", text(R.id.track_title));
        assertTrue(shows(R.id.pause));
    }

    @Test
    public void pauseAndStopFromTheMenu() throws Exception {
        launch();
        playRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertTrue(shows(R.id.play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shows(R.id.time_current));
    }

    @Test
    public void previousAndNextGoThroughTheServiceOnThisList() throws Exception {
        launch();
        playRow(1);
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
        service.setPlaylist(other);
        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertNull(nextStarted());
        assertTrue(service.getPlaylist() == other);
        click(R.id.play);
        assertEquals("Track Two", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        launch();
        playRow(0);
        SeekBar seekBar = view(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        support.idle();
        assertEquals(3, service.getCurrentPosition() / 1000);
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuAreKept() throws Exception {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shareFromTheMenuAndFromARow() throws Exception {
        launch();
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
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

    private TextView infoText(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        for (DataSource source : support.assetSources("Audio523490/track2.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        launch();
        contextMenu(1, R.string.audio_context_menu_track_info);
        support.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Track Two", infoText(R.id.title_text).getText().toString());
        assertEquals("The Artist", infoText(R.id.artist_text).getText().toString());
        assertEquals("1999", infoText(R.id.year_text).getText().toString());
        assertEquals(View.GONE, infoText(R.id.album_text).getVisibility());
        assertEquals("Silent clip two", infoText(R.id.description_text).getText().toString());
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsAndAFailureToasts() throws Exception {
        File good = new File(app.getFilesDir(), "good.mp3");
        File bad = new File(app.getFilesDir(), "bad.mp3");
        ShadowMediaMetadataRetriever.addMetadata(good.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad.getPath()), new IllegalArgumentException("bad"));
        launch();
        showList(new String[] {good.getPath(), bad.getPath()}, new String[] {"url", "url"});
        contextMenu(0, R.string.audio_context_menu_track_info);
        support.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("The Album", infoText(R.id.album_text).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        contextMenu(1, R.string.audio_context_menu_track_info);
        support.idleUntil(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        String stream = support.serve("/7.html", 200, "text/html",
                "<html><body>5,1,10,100,7,128,Some Song</body></html>".getBytes("UTF-8"));
        launch();
        showList(new String[] {stream}, new String[] {"stream"});
        contextMenu(0, R.string.audio_context_menu_track_info);
        support.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Item 0" + System.lineSeparator() + System.lineSeparator() + "Some Song",
                infoText(R.id.title_text).getText().toString());
        String details = infoText(R.id.shoutcast_text).getText().toString();
        assertTrue(details, details.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(details, details.contains(screen.getString(R.string.metadata_current_listeners, 5, 7)));
        assertTrue(details, details.contains(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void setAsNotificationSoundGoesThroughBothPermissions() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        writeSettings(AppOpsManager.MODE_ERRORED);
        launch();
        contextMenu(1, R.string.audio_context_menu_notification_sound);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        support.idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        screen.onRequestPermissionsResult(2, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = nextStarted();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(2, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Audio523490", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
        assertEquals("track2.wav", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        launch();
        showList(new String[] {"http://127.0.0.1:1/live"}, new String[] {"stream"});
        contextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void theManagersBroadcastsReachTheList() throws Exception {
        launch();
        showList(new String[] {"a.wav", "b.wav"}, new String[] {"asset", "asset"});
        assertEquals(2, ((RecyclerView) view(R.id.recycler)).getChildCount());
        assertEquals("Item 1", rowTitle(1));
        assertEquals(PlaylistManagerStatus.SAVED, Audio523490_PlaylistManager.readStatus(screen));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertTrue(state.getBoolean("StartProgressWhenActionReady"));
        support.handStartedIntents();
        assertEquals(3, ((RecyclerView) view(R.id.recycler)).getChildCount());
        assertEquals("Track One", rowTitle(0));
        assertEquals(PlaylistManagerStatus.SAVED, Audio523490_PlaylistManager.readStatus(screen));
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Audio523490_PlaylistManager.setCurrentPlaylist(null);
        support.handStartedIntents();
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, Audio523490_PlaylistManager.readStatus(screen));
        controller.saveInstanceState(state);
        assertFalse(state.getBoolean("StartProgressWhenActionReady"));
    }

    @Test
    public void theAutoPlayTrackExtraPlaysOnceConnected() throws Exception {
        launch(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Track Three", text(R.id.track_title));
    }

    @Test
    public void recreationKeepsTheTrackInfoAndTheModes() throws Exception {
        for (DataSource source : support.assetSources("Audio523490/track1.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kept");
        }
        launch();
        click(R.id.indicator_repeat);
        contextMenu(0, R.string.audio_context_menu_track_info);
        support.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        controller.recreate();
        screen = controller.get();
        support.handStartedIntents();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Kept", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void downloadAndDeleteHandlersSendTheCacheServiceItsIntents() throws Exception {
        launch();
        showList(new String[] {"http://127.0.0.1:1/a.mp3"}, new String[] {"url"});
        invoke(11, 0);
        Intent download = nextStarted();
        assertEquals(P + "AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals("http://127.0.0.1:1/a.mp3", download.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertNotNull((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT"));
        invoke(12, 0);
        assertFalse(nextStarted().getBooleanExtra(P + "extra.AUTOPLAY", true));
        invoke(19, 0);
        Intent delete = nextStarted();
        assertEquals(P + "AudioCache.action.DELETE", delete.getAction());
        assertEquals("http://127.0.0.1:1/a.mp3", delete.getStringExtra(P + "extra.FROM_URI"));
    }
}
