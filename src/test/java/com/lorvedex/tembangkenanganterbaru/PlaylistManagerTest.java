/*
 * Tests the playlist manager services, one per screen. Each test first prepares saved files or a
 * seed playlist in the manager's static state. handle then starts the service with an action
 * intent, runs onHandleIntent once and idles the main looper. The test checks the local broadcasts
 * caught by recorder, the manager's static playlist and its stored status. Feed expansion goes
 * through FeedManager, whose resources return feedFiles pointing at a local HttpServer that
 * serveFeed starts and stopServer shuts down. received and the managers' static fields keep their
 * values across handle calls within a test, so indexes into received count up.
 */
package com.lorvedex.tembangkenanganterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the extra keys; every screen's manager reads and writes its extras under this same
     * prefix.
     */
    private static final String EXTRA = "com.lorvedex.tembangkenanganterbaru.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used both as MAX_AGE_MILLISECS and to backdate saved files.
     */
    private static final long ONE_DAY = 86400000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    /**
     * Catches every broadcast matching the filter built in listen, in arrival order.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Only serveFeed sets it, so it stays null in tests without a feed.
     */
    private HttpServer server;

    /** Feed arrays for a manager whose resources hold a feed entry (the shipped ones hold assets). */
    static String[] feedFiles;

    /**
     * A manager whose track files array is feedFiles. Every other string array comes back as long
     * as feedFiles, filled with "podcast" for the track types and "Feed" otherwise, so the one
     * entry is expanded as a feed.
     */
    public static class FeedManager extends Audio523525_PlaylistManager {
        @Override
        public Resources getResources() {
            Resources real = super.getResources();
            // A new Resources over the same assets, display metrics and configuration that
            // overrides only getStringArray; other lookups behave as in the real ones.
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    if (id == R.array.Audio523525_track_files) {
                        return feedFiles;
                    }
                    // The length must match feedFiles so the titles, descriptions and types line
                    // up with the file entries.
                    String[] values = new String[feedFiles.length];
                    java.util.Arrays.fill(values, id == R.array.Audio523525_track_types ? "podcast" : "Feed");
                    return values;
                }
            };
        }
    }

    @Before
    public void listen() {
        // The broadcast manager is a singleton that outlives a test: start from a fresh one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        // All five broadcast kinds for all five screens, so a test hears whichever manager it
        // drives.
        for (String screen : new String[]{"Audio523490", "Audio523511", "Audio523525", "Audio523545", "Audio523551"}) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.lorvedex.tembangkenanganterbaru." + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Hands the intent the screen started to the manager, as the system would, and returns the broadcasts. */
    @SuppressWarnings("unchecked")
    private List<Intent> handle(Class<?> manager, Intent intent) {
        // startService only records the intent; getNextStartedService takes it back so it can be
        // handed to the manager the way the system would.
        app.startService(intent);
        Intent started = shadowOf(app).getNextStartedService();
        // create, a single synchronous onHandleIntent, then destroy; the cast is unchecked because
        // the class arrives as Class<?>.
        Robolectric.buildIntentService((Class<IntentService>) manager, started).create().handleIntent().destroy();
        // Delivers the broadcasts the manager posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the shared list of all broadcasts so far, not only those from this call.
        return received;
    }

    private Intent action(String screen, String action, String file) {
        // The component defaults to Audio523490_PlaylistManager, and callers set another with
        // setClass; a null file leaves FILENAME as a null extra.
        Intent intent = new Intent("com.lorvedex.tembangkenanganterbaru." + screen + ".PlaylistManager.action." + action, null, app,
                Audio523490_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", file);
    }

    private Intent expand(String screen, Class<?> manager, String file) {
        Intent intent = action(screen, "EXPAND", file).setClass(app, manager);
        // Array ids are looked up by name, e.g. "Audio523490_track_files"; getIdentifier gives 0
        // if no array has that name.
        intent.putExtra(EXTRA + "FILES_RES_ID", app.getResources().getIdentifier(screen + "_track_files", "array", app.getPackageName()));
        intent.putExtra(EXTRA + "TITLES_RES_ID", app.getResources().getIdentifier(screen + "_track_titles", "array", app.getPackageName()));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", app.getResources().getIdentifier(screen + "_track_descriptions", "array", app.getPackageName()));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", app.getResources().getIdentifier(screen + "_track_types", "array", app.getPackageName()));
        // Saving after expanding is on by default here, and tests that must not write a file put
        // false over it.
        return intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The seed a screen hands over before EXPAND: key, modes and owner, no tracks. */
    private Playlist seed(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // substring(5) drops the leading "Audio", so "Audio523490" gives
        // "Audio523490/playlist_963586_245788_523490".
        expander.path = screen + "/playlist_963586_245788_" + screen.substring(5);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.activityClassName = "com.lorvedex.tembangkenanganterbaru." + screen;
        // No tracks are added, so the seed holds only its key, modes and owner.
        return expander.build();
    }

    private static String action(Intent intent) {
        // The last dot-separated part of the action, e.g. "PLAYLIST_LOADED".
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
    }

    private void savePlaylistFile(String file, long age) throws Exception {
        Playlist saved = PlaylistTest.playlistOf(Playlist.RepeatMode.OFF, "asset", "url");
        new Playlist.PlaylistLoader(saved).save(app, file);
        // Backdating the modified time makes the file look age milliseconds old to the max-age
        // check; assertTrue fails if the timestamp cannot be set.
        assertTrue(new File(app.getFilesDir(), file).setLastModified(System.currentTimeMillis() - age));
    }

    @Test
    public void loadOfASavedPlaylistIsFreshAndBroadcast() throws Exception {
        // One minute old against a one-day limit, so the load is FRESH.
        savePlaylistFile("Audio523545_playlist.json", 60000L);
        Intent load = action("Audio523545", "LOAD", "Audio523545_playlist.json").setClass(app, Audio523545_PlaylistManager.class);
        handle(Audio523545_PlaylistManager.class, load.putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY));

        assertEquals(1, received.size());
        assertEquals("PLAYLIST_LOADED", action(received.get(0)));
        assertEquals("Audio523545_playlist.json", received.get(0).getStringExtra(EXTRA + "FILENAME"));
        // The id reported is the one stored in the file, not one derived from the manager's
        // screen.
        assertEquals("Audio523490/playlist_1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistManagerStatus.FRESH, Audio523545_PlaylistManager.getStatus(app));
        assertEquals(2, Audio523545_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void loadPastTheAgeIsStaleAndAMissingFileNotFound() throws Exception {
        // Two days old against a one-day limit, so nothing is loaded and the status is STALE.
        savePlaylistFile("Audio523545_playlist.json", 2 * ONE_DAY);
        Intent load = action("Audio523545", "LOAD", "Audio523545_playlist.json").setClass(app, Audio523545_PlaylistManager.class);
        handle(Audio523545_PlaylistManager.class, load.putExtra(EXTRA + "MAX_AGE_MILLISECS", ONE_DAY));
        assertEquals("PLAYLIST_NOT_LOADED", action(received.get(0)));
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));

        // createLoadIntent asks for any age: the same file loads
        handle(Audio523545_PlaylistManager.class, Audio523545_PlaylistManager.createLoadIntent(app, "Audio523545_playlist.json"));
        assertEquals("PLAYLIST_LOADED", action(received.get(1)));

        // A missing file is NOT_FOUND, and that status is also stored where getStatus reads it.
        handle(Audio523545_PlaylistManager.class, Audio523545_PlaylistManager.createLoadIntent(app, "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED", action(received.get(2)));
        assertEquals("NOT_FOUND", received.get(2).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistManagerStatus.NOT_FOUND, Audio523545_PlaylistManager.getStatus(app));
    }

    @Test
    public void aFileThatHoldsNoPlaylistIsNotLoaded() throws Exception {
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // Cut-off JSON, so reading it fails partway through.
            out.write("{\"items\": 3".getBytes("UTF-8"));
        }
        handle(Audio523511_PlaylistManager.class, Audio523511_PlaylistManager.createLoadIntent(app, "broken.json"));
        assertEquals("PLAYLIST_NOT_LOADED", action(received.get(0)));
        assertEquals(null, Audio523511_PlaylistManager.getCurrentPlaylist());
        // Every manager ends such a load as an error, not as a load still running.
        for (int i = 0; i < MANAGERS.length; i++) {
            // received index i + 1 because the first PLAYLIST_NOT_LOADED sits at index 0.
            handle(MANAGERS[i], action(SCREENS[i], "LOAD", "broken.json").setClass(app, MANAGERS[i]));
            assertEquals(SCREENS[i], "ERROR_LOADING", received.get(i + 1).getStringExtra(EXTRA + "STATUS"));
        }
    }

    /**
     * Same order as MANAGERS, and setManagerPlaylist depends on that order too.
     */
    private static final String[] SCREENS = {"Audio523490", "Audio523511", "Audio523525", "Audio523545", "Audio523551"};
    private static final Class<?>[] MANAGERS = {Audio523490_PlaylistManager.class, Audio523511_PlaylistManager.class,
            Audio523525_PlaylistManager.class, Audio523545_PlaylistManager.class, Audio523551_PlaylistManager.class};

    @Test
    public void theServiceOnTheListGetsItExpanded() throws Exception {
        // A live service holds the same seed during each EXPAND, so the expanded three tracks must
        // show up in its playlist.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        for (int i = 0; i < MANAGERS.length; i++) {
            Playlist seed = seed(SCREENS[i]);
            setManagerPlaylist(i, seed);
            service.setPlaylist(seed);
            // Empty file name with saving turned off, so only the expansion itself is tested.
            handle(MANAGERS[i], expand(SCREENS[i], MANAGERS[i], "").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false));
            assertEquals(SCREENS[i], 3, service.getPlaylist().size());
            // Cleared so this manager's static playlist doesn't leak into later iterations or
            // tests.
            setManagerPlaylist(i, null);
        }
        controller.destroy();
    }

    private static void setManagerPlaylist(int manager, Playlist playlist) {
        // Audio523525's manager uses setLoadedPlaylist where the others use setCurrentPlaylist;
        // index 4 and any other index go to Audio523551.
        switch (manager) {
            case 0: Audio523490_PlaylistManager.setCurrentPlaylist(playlist); break;
            case 1: Audio523511_PlaylistManager.setCurrentPlaylist(playlist); break;
            case 2: Audio523525_PlaylistManager.setLoadedPlaylist(playlist); break;
            case 3: Audio523545_PlaylistManager.setCurrentPlaylist(playlist); break;
            default: Audio523551_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    @Test
    public void expandFromTheArraysThenSaveWhenAsked() throws Exception {
        Playlist seed = seed("Audio523490");
        Audio523490_PlaylistManager.setCurrentPlaylist(seed);
        // A file name is given and saving defaults to true, so EXPANDED and then SAVED are
        // expected.
        handle(Audio523490_PlaylistManager.class, expand("Audio523490", Audio523490_PlaylistManager.class, "Audio523490_playlist.json"));

        assertEquals("PLAYLIST_EXPANDED", action(received.get(0)));
        assertEquals(seed.playlistId, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("PLAYLIST_SAVED", action(received.get(1)));
        assertEquals(PlaylistManagerStatus.SAVED, Audio523490_PlaylistManager.readStatus(app));
        Playlist expanded = Audio523490_PlaylistManager.getCurrentPlaylist();
        // Expansion builds a new Playlist, and the seed object is left as it was.
        assertNotSame(seed, expanded);
        assertEquals(3, expanded.size());
        assertEquals("Audio523490", expanded.audioFolder);
        assertEquals(seed.activityClassName, expanded.activityClassName);
        assertTrue(expanded.getItem(0).isLocalAsset());

        // Reading the saved file back yields the same three items.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "Audio523490_playlist.json");
        assertEquals(3, loader.buildPlaylist(app).size());
    }

    private void serveFeed(String body, CountDownLatch requested, CountDownLatch release) throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build feedFiles.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            // requested tells the test the request arrived; the handler then waits up to ten
            // seconds on release, so a test can keep the response pending.
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        feedFiles = new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml"};
    }

    @Test
    public void aFeedEntryExpandsIntoItsItems() throws Exception {
        // Three items: the middle one has no enclosure and is dropped, and the first keeps its
        // plain title and its CDATA description with the markup intact.
        serveFeed("<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>"
                + "<item><title>Episode 1</title><itunes:title>Other</itunes:title><description><![CDATA[First <b>one</b>]]></description>"
                + "<enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                + "<item><title>No audio</title></item>"
                + "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1/e2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>",
                new CountDownLatch(1), new CountDownLatch(0));
        // The seed must be in place before EXPAND, and the expanded playlist replaces it in the
        // same static field.
        Audio523525_PlaylistManager.setLoadedPlaylist(seed("Audio523525"));
        handle(FeedManager.class, expand("Audio523525", FeedManager.class, "").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false));

        assertEquals(1, received.size());
        assertEquals("PLAYLIST_EXPANDED", action(received.get(0)));
        Playlist expanded = Audio523525_PlaylistManager.getLoadedPlaylist();
        assertEquals(2, expanded.size());
        assertEquals("Episode 1", expanded.getItem(0).title);
        assertEquals("First <b>one</b>", expanded.getItem(0).description);
        assertEquals("http://127.0.0.1/e2.mp3", expanded.getTrackUri(1));
        assertTrue(expanded.getItem(1).isDownloadable());
    }

    @Test
    public void aFeedThatCannotBeReadIsAnExpandError() throws Exception {
        // Cut-off XML, so reading the feed fails.
        serveFeed("<rss><channel><item><title>cut", new CountDownLatch(1), new CountDownLatch(0));
        Playlist seed = seed("Audio523525");
        Audio523525_PlaylistManager.setLoadedPlaylist(seed);
        handle(FeedManager.class, expand("Audio523525", FeedManager.class, "Audio523525_playlist.json"));

        assertEquals("ERROR", action(received.get(0)));
        assertEquals("ERROR_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        // On failure the seed stays in place, and no file is written even though a name was given
        // and saving is on.
        assertSame(seed, Audio523525_PlaylistManager.getLoadedPlaylist());
        assertFalse(new File(app.getFilesDir(), "Audio523525_playlist.json").exists());
    }

    @Test
    public void cancelStopsAnExpansionWhileTheFeedIsRead() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        serveFeed("<rss><channel></channel></rss>", requested, release);
        Playlist seed = seed("Audio523525");
        Audio523525_PlaylistManager.setLoadedPlaylist(seed);
        Intent expand = expand("Audio523525", FeedManager.class, "Audio523525_playlist.json");
        // Built without handle so that onHandleIntent can run on its own thread while this thread
        // delivers CANCEL.
        FeedManager manager = Robolectric.buildIntentService(FeedManager.class, expand).create().get();
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        try {
            // Waits until the worker is blocked inside the feed request, so the cancel arrives
            // mid-read.
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            // Delivered with start id 2, straight through onStartCommand while the worker is still
            // busy.
            manager.onStartCommand(action("Audio523525", "CANCEL", null).setClass(app, FeedManager.class), 0, 2);
            worker.join(10000);
        } finally {
            // Releases the server in every case, so its handler doesn't sit out the full ten
            // seconds after a failed assertion.
            release.countDown();
        }
        assertFalse(worker.isAlive());
        shadowOf(Looper.getMainLooper()).idle();

        // Only the cancellation error is sent, with no PLAYLIST_EXPANDED, and the seed remains the
        // loaded playlist.
        assertEquals(1, received.size());
        assertEquals("ERROR", action(received.get(0)));
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(seed.playlistId, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio523525_PlaylistManager.readStatus(app));
        assertSame(seed, Audio523525_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndNeedsAFileName() throws Exception {
        Audio523551_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlistOf(Playlist.RepeatMode.ALL_TRACKS, "stream"));
        // The playlist to save is the one set through the static setter just above.
        handle(Audio523551_PlaylistManager.class, action("Audio523551", "SAVE", "Audio523551_playlist.json").setClass(app, Audio523551_PlaylistManager.class));
        assertEquals("PLAYLIST_SAVED", action(received.get(0)));
        assertEquals("Audio523551_playlist.json", received.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(new File(app.getFilesDir(), "Audio523551_playlist.json").exists());

        // Without a file name the save fails with ERROR_SAVING, and that status is stored.
        handle(Audio523551_PlaylistManager.class, action("Audio523551", "SAVE", null).setClass(app, Audio523551_PlaylistManager.class));
        assertEquals("ERROR", action(received.get(1)));
        assertEquals("ERROR_SAVING", received.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, Audio523551_PlaylistManager.readStatus(app));
    }
}
