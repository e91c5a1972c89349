/*
 * Checks the background info tasks: StreamInfoTask reading a stream status page from a local HTTP
 * server, and AssetInfoTask and FileInfoTask reading tags through the MediaMetadataRetriever
 * shadow. AsyncTasks are routed to a paused executor, so executing a task only queues it. finish()
 * runs the queued background work and then the main looper, which delivers the listener callbacks.
 * Both listeners write into one results list, so each test reads outcomes by position in the order
 * the callbacks arrived.
 */
package com.lorvedex.tembangkenanganterbaru;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Tasks queued here do nothing until runAll, so each test decides when background work
     * happens.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * Successes are added as the info object and failures as a "code message" string, which keeps
     * the two kinds apart in asserts.
     */
    private final List<Object> results = new ArrayList<>();
    private final List<String> requested = new ArrayList<>();
    private HttpServer server;

    private final StreamInfoTask.ResultListener streamListener = new StreamInfoTask.ResultListener() {
        @Override
        public void onLoaded(ShoutcastInfo info) {
            results.add(info);
        }

        @Override
        public void onFailed(String body, int code) {
            results.add(code + " " + body);
        }
    };

    private final TrackInfoListener fileListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(AudioFileInfo info) {
            results.add(info);
        }

        @Override
        public void onFileInfoError(int errorCode, String message) {
            results.add(errorCode + " " + message);
        }
    };

    @Before
    public void setUp() {
        // Must be in place before any task executes; shutdownNow in tearDown drops anything still
        // queued.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        background.shutdownNow();
    }

    private String serve(final int status, final String body) throws Exception {
        // Each call makes a new server and overwrites the field, so a test serving twice must stop
        // the first server itself.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path and records which one the task asked for.
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void finish() {
        // Background work runs first, then the main-looper idle delivers the results posted from
        // it.
        background.runAll();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void streamStatusPageGivesListenersBitrateAndSongTitle() throws Exception {
        // The asserts map the fields in order: 12 current listeners, 1 status, 40 peak, 500 max, 9
        // unique and 128 bitrate. Everything after the sixth comma, commas included, is the song
        // title.
        String stream = serve(200, "<html><head></head><body>12,1,40,500,9,128,Artist, The - Song</body></html>");
        // The base URL ends with "/" and the task still requests "/7.html", so no doubled slash is
        // sent.
        new StreamInfoTask(streamListener).execute(stream + "/");
        finish();
        assertEquals("/7.html", requested.get(0));
        assertEquals(1, results.size());
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(1, info.status);
        assertEquals(12, info.currentListeners);
        assertEquals(40, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist, The - Song", info.getSongTitle());
    }

    @Test
    public void badPageGivesFailedWithCodeAndBodyThenEmptyInfo() throws Exception {
        String stream = serve(404, "<html>gone</html>");
        new StreamInfoTask(streamListener).execute(stream);
        finish();
        // A failure first calls onFailed with its code and body, then onLoaded with the shared
        // empty instance, which assertSame checks by identity.
        assertEquals("-1 <html>gone</html>", results.get(0));
        assertSame(ShoutcastInfo.empty(), results.get(1));

        // The first server is stopped and results cleared so the second case starts from index 0.
        server.stop(0);
        results.clear();
        stream = serve(200, "<html><body>stream offline</body></html>");
        new StreamInfoTask(streamListener).execute(stream);
        finish();
        // A 200 page with no numeric fields is still reported as a failure, with a different code
        // from the 404 case.
        assertEquals("-3 <html><body>stream offline</body></html>", results.get(0));
        assertSame(ShoutcastInfo.empty(), results.get(1));
    }

    @Test
    public void packagedAssetTagsComeBack() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio523490/track1.wav");
        // Tags are registered under the descriptor, offset and length key, so they come back only
        // if the task reads the asset through that same key.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Track One");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1975");
        new AssetInfoTask(fileListener).execute(afd);
        finish();
        AudioFileInfo info = (AudioFileInfo) results.get(0);
        assertEquals("Track One", info.getTitle());
        assertEquals("Singer", info.getArtist());
        assertEquals("Album", info.getAlbum());
        assertEquals("1975", info.getYear());
    }

    @Test
    public void fileTagsComeBackAndAFileWithoutTagsGivesNull() {
        // Only the artist is registered, so the title the task reports is null.
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/Music/song.mp3", METADATA_KEY_ARTIST, "Singer");
        new FileInfoTask(fileListener).execute("/sdcard/Music/song.mp3");
        // Both tasks are queued before finish(), so one runAll handles both and the results arrive
        // in the order asserted.
        new FileInfoTask(fileListener).execute("/sdcard/Music/untagged.mp3");
        finish();
        AudioFileInfo info = (AudioFileInfo) results.get(0);
        assertEquals("Singer", info.getArtist());
        assertNull(info.getTitle());
        // The untagged file yields null through onTrackInfo; onFileInfoError would have added a
        // string instead.
        assertNull(results.get(1));
    }

    @Test
    public void failedReadReportsTheError() {
        // The shadow throws this exception when the task sets this path as its source, and the
        // task reports it as ERROR_IO with the exception's message.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/Music/broken.mp3"),
                new IllegalArgumentException("unreadable"));
        new FileInfoTask(fileListener).execute("/sdcard/Music/broken.mp3");
        finish();
        assertEquals(TrackInfoTask.ERROR_IO + " unreadable", results.get(0));
    }
}
