/*
 * Drives the audio service directly under Robolectric. setUp binds it the way a screen does and
 * records every local broadcast it sends. play and action hand it start commands and then run the
 * main looper, and each test checks the recorded broadcasts through sent and lastState alongside
 * the service's own getters. The fake media player reports a 1000 ms duration for every source
 * unless a test registers other media info, so elapse can move playback forward, reach a track's
 * end or fire a scheduled error in a fixed way. Broadcasts pile up during a test, so later checks
 * read the last entry or compare against a count taken earlier.
 */
package com.lorvedex.tembangkenanganterbaru;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix shared by every action, extra and broadcast name the service uses; names are
     * built by appending to it, e.g. P + "broadcast.ERROR".
     */
    private static final String P = "com.lorvedex.tembangkenanganterbaru.";
    /**
     * The fake player only knows this source once a test registers media info for it; urls() turns
     * it into an item of type "url".
     */
    private static final String STREAM_URL = "http://localhost/live.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent the receiver in setUp got, in arrival order; nothing clears it within a test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Reached through the binder's serviceReference in setUp; tests then call its methods
     * directly.
     */
    private AudioService service;

    @Before
    public void setUp() {
        // The broadcast manager is a singleton that outlives a test: start from a fresh one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // A packaged asset reaches the player as a file descriptor that no test can name first.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Only these five broadcast kinds are recorded; anything else the service sends is not
        // seen by the tests.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        // Every category on a sent intent must appear in the filter, so this lets broadcasts
        // tagged with the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Bound as the screens bind it.
        Intent bindIntent = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        // create() runs onCreate, and onBind is then called by hand with the same intent so the
        // binder hands back the working instance.
        AudioService created = Robolectric.buildService(AudioService.class, bindIntent).create().get();
        service = ((ServiceBinder<AudioService>) created.onBind(bindIntent)).serviceReference.get();
    }

    /**
     * Asset playlist from the resource arrays in sequential order with the given repeat mode; the
     * tests rely on its three tracks having the files track1.wav, track2.wav and track3.wav.
     */
    private Playlist assets(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Audio523490/playlist_963586_245788_523490";
        expander.activityClassName = P + "Audio523490";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = repeatMode;
        return expander.addTracks(app, R.array.Audio523490_track_files, R.array.Audio523490_track_titles,
                R.array.Audio523490_track_descriptions, R.array.Audio523490_track_types).build();
    }

    /**
     * Every item gets type "url" and the same text as title and description, "Item 0", "Item 1"
     * and so on, so the first item's now-playing text is "Item 0".
     */
    private Playlist urls(String... uris) {
        String[] texts = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            texts[i] = "Item " + i;
            types[i] = "url";
        }
        return new Playlist.PlaylistExpander("Audio523511/playlist_963586_245788_523511", "Two")
                .expandFrom(uris, texts, texts, types).build();
    }

    /** Hands the playlist to the service and plays the track, as a screen's row click does. */
    private void play(Playlist playlist, int index) {
        service.setPlaylist(playlist);
        // Resume position and request are reset before the start command, in the same order a row
        // click uses; pauseThenPlayResumesWhereItStopped shows a paused track still continues from
        // where it paused.
        service.resumePosition = 0;
        service.setResumeRequested(false);
        start(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", index));
    }

    private void start(Intent intent) {
        // Every start command carries player type 0 and start id 1; idling afterwards runs the
        // work the service posted, so broadcasts and state are settled when start returns.
        service.onStartCommand(intent.putExtra(P + "extra.PLAYER_TYPE", 0), 0, 1);
        shadowOf(getMainLooper()).idle();
    }

    private void action(String action) {
        start(new Intent(action, null, app, AudioService.class));
    }

    /**
     * Moves the main looper clock forward, which also moves the fake player's position;
     * elapse(300) after starting a 1000 ms track gives a position of 300.
     */
    private void elapse(int ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * For each recorded broadcast of the named kind, returns that extra's value as a string. When
     * extra is null it returns the kind's name instead, so size() counts the broadcasts, e.g.
     * sent("TRACK_CHANGED", null).size().
     */
    private List<String> sent(String name, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast." + name)) {
                values.add(extra == null ? name : String.valueOf(intent.getExtras().get(P + "extra." + extra)));
            }
        }
        return values;
    }

    /**
     * Throws if no STATE_CHANGED was recorded, because get(-1) is out of range.
     */
    private String lastState() {
        List<String> states = sent("STATE_CHANGED", "STATE");
        return states.get(states.size() - 1);
    }

    @Test
    public void playsPackagedAsset() {
        // Index 1 is the second track, so its file is track2.wav and its title is "Track Two".
        play(assets(Playlist.RepeatMode.OFF), 1);
        // One state broadcast for Preparing and one for Playing, and both carry player type 0.
        assertEquals("[Preparing, Playing]", sent("STATE_CHANGED", "STATE").toString());
        assertEquals("[0, 0]", sent("STATE_CHANGED", "PLAYER_TYPE").toString());
        assertEquals("[Track Two]", sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
        assertEquals(1, sent("TRACK_CHANGED", null).size());
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertEquals(1000, service.getDuration());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // 300 ms is well short of the 1000 ms end, so no track change happens.
        elapse(300);
        assertEquals(300, service.getCurrentPosition());
    }

    @Test
    public void playsUrl() {
        // Registered before play, so the stream reports 5000 ms, which getDuration then returns.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL), new ShadowMediaPlayer.MediaInfo(5000, 0));
        play(urls(STREAM_URL), 0);
        assertEquals("Playing", lastState());
        assertEquals(5000, service.getDuration());
        assertTrue(service.isStreaming());
        assertEquals("Item 0", service.getNowPlayingText());
    }

    @Test
    public void notificationWhilePlayingReopensOwnerScreen() {
        play(assets(Playlist.RepeatMode.OFF), 0);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(app.getString(R.string.audio_manager_notification_channel),
                manager.getNotificationChannel(notification.getChannelId()).getName().toString());
        // The content intent opens the playlist's owner screen (the activityClassName set in
        // assets) and is marked as coming from the notification.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio523490", reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        // Stopping through the start command also takes the service out of the foreground.
        action(service.getStopAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pauseThenPlayResumesWhereItStopped() {
        Playlist playlist = assets(Playlist.RepeatMode.OFF);
        play(playlist, 0);
        elapse(400);
        action(service.getPauseAction());
        assertTrue(service.isPaused());
        // Time moves on while paused, but the position stays at 400.
        elapse(300);
        assertEquals(400, service.getCurrentPosition());
        // Playing the same index of the same playlist resumes: the position is still 400 and no
        // second TRACK_CHANGED is sent.
        play(playlist, 0);
        assertEquals("Playing", lastState());
        assertEquals(400, service.getCurrentPosition());
        assertEquals(1, sent("TRACK_CHANGED", null).size());
    }

    @Test
    public void stopReleasesTrack() {
        play(assets(Playlist.RepeatMode.OFF), 0);
        action(service.getStopAction());
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        // -1 is what the service reports once no track is held.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousPlayNeighbours() {
        play(assets(Playlist.RepeatMode.OFF), 0);
        action(service.getNextAction());
        assertEquals("track2.wav", service.getCurrentItem().uri);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Playing", lastState());
        action(service.getPreviousAction());
        assertEquals("track1.wav", service.getCurrentItem().uri);
        // One now-playing text each for the first play, next and previous.
        assertEquals("[Track One, Track Two, Track One]", sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
    }

    @Test
    public void seekMovesAndAnnouncesPosition() {
        play(assets(Playlist.RepeatMode.OFF), 0);
        // seekTo is called outside a start command, so the looper is idled by hand to deliver
        // POSITION_CHANGED.
        service.seekTo(600);
        shadowOf(getMainLooper()).idle();
        assertEquals("[600]", sent("POSITION_CHANGED", "SEEK_POSITION").toString());
        assertEquals(600, service.getCurrentPosition());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        Playlist playlist = assets(Playlist.RepeatMode.OFF);
        play(playlist, 0);
        // With repeat off, the end of track index 0 at 1000 ms moves on to the next track.
        elapse(1000);
        assertEquals("track2.wav", service.getCurrentItem().uri);
        // Index 2 is the last track, so its end with repeat off leaves the service Stopped.
        play(playlist, 2);
        elapse(1000);
        assertEquals("Stopped", lastState());

        // ALL_TRACKS wraps from the last track back to track1.wav, and playback goes on.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(playlist, 2);
        elapse(1000);
        assertEquals("track1.wav", service.getCurrentItem().uri);
        assertEquals("Playing", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // The count is taken first, so the check below proves that replaying under ONE_TRACK sends
        // no TRACK_CHANGED.
        int tracks = sent("TRACK_CHANGED", null).size();
        elapse(1000);
        assertTrue(service.isPlaying());
        assertEquals("track1.wav", service.getCurrentItem().uri);
        assertEquals(tracks, sent("TRACK_CHANGED", null).size());
    }

    @Test
    public void itemThatFailsGivesError() {
        // An asset that is not packaged, then a stream that reports an error while it plays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio523490/playlist_963586_245788_523490", "One");
        // An "asset" item whose file isn't packaged; the error text is "Unable to play " followed
        // by its title.
        Playlist missing = expander.expandFrom(new String[] {"missing.wav"}, new String[] {"Gone"}, new String[] {""}, new String[] {"asset"}).build();
        play(missing, 0);
        assertEquals("[Unable to play Gone]", sent("ERROR", "ERROR_MESSAGE").toString());
        assertEquals("Stopped", lastState());

        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(5000, 0);
        // The fake player raises an unknown media error 100 ms into playback, so elapse(100)
        // brings the second ERROR and the Stopped state.
        broken.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM_URL), broken);
        play(urls(STREAM_URL), 0);
        elapse(100);
        assertEquals(2, sent("ERROR", "ERROR_MESSAGE").size());
        assertEquals("Stopped", lastState());
    }

    @Test
    public void managerLoadSwapsInFreshCopyOfHeldPlaylist() {
        play(assets(Playlist.RepeatMode.OFF), 1);
        Playlist fresh = assets(Playlist.RepeatMode.OFF);
        // Static callbacks, as a playlist manager would call them. A copy with the held playlist's
        // id replaces it and keeps current index 1, without stopping playback.
        AudioService.onPlaylistLoaded(fresh);
        // A playlist with a different id is ignored; the held playlist stays the fresh copy.
        AudioService.onPlaylistExpanded(urls(STREAM_URL));
        shadowOf(getMainLooper()).idle();
        assertSame(fresh, service.getPlaylist());
        assertEquals(1, fresh.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playForUnheldPlaylistLoadsItThenPlays() {
        // The load intent is aimed at the owner screen's playlist manager and is sent as a
        // PendingIntent alongside the playlist id.
        Intent loadIntent = new Intent(P + "Audio523490.PlaylistManager.action.LOAD").setClassName(app, P + "Audio523490_PlaylistManager");
        Intent playIntent = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio523490/playlist_963586_245788_523490")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, loadIntent, 0));
        start(playIntent);
        // The service fires the pending load intent and stays stopped until the playlist arrives.
        assertEquals(loadIntent.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        // Once the playlist arrives, the index asked for earlier (2) plays, which is track3.wav.
        AudioService.onPlaylistLoaded(assets(Playlist.RepeatMode.OFF));
        shadowOf(getMainLooper()).idle();
        assertEquals("track3.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
