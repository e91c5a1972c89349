/*
 * Tests AudioCacheService against a real HTTP server on the loopback address, with the test acting
 * as the system. handOn takes each service intent the cache sends, to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater, off Robolectric's queue and starts it on
 * a new service. await polls while idling the main looper, so worker threads can finish and post
 * back. Results are read from the service's items, from files on disk and from the broadcasts that
 * receiver collects. The broadcast manager and the static registry of cache maps are cleared
 * around each test, so no state leaks into the next.
 */
package com.lorvedex.tembangkenanganterbaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvedex.tembangkenanganterbaru.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.lorvedex.tembangkenanganterbaru.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in setUp with a repeating pattern, so a truncated or shifted copy fails
     * assertArrayEquals.
     */
    private final byte[] track = new byte[20000];
    /**
     * Every service built here is recorded, so tearDown can destroy each one.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /**
     * Broadcasts in arrival order; received(action) returns the first match.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;

    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        // The length is sent with the headers, so the client sees a known content length; close
        // ends the exchange.
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Before
    public void setUp() throws IOException {
        // The broadcast manager is a singleton that outlives a test: start from a fresh one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int i = 0; i < track.length; i++) {
            track[i] = (byte) (i % 251);
        }
        // Port 0 lets the system pick a free port, and url reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> respond(exchange, 200, "audio/mpeg", track));
        server.createContext("/missing.mp3", exchange -> respond(exchange, 404, "text/plain", "gone".getBytes()));
        // HTML with status 200, so the cache must refuse it by its type rather than its status.
        server.createContext("/page.mp3", exchange -> respond(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
        // Trickles a megabyte for ten seconds, or until the client hangs up.
        server.createContext("/slow.mp3", exchange -> {
            // 1 << 20 is 1,048,576 bytes, written as 1024 blocks of 1024 bytes with a 10 ms pause
            // after each.
            exchange.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 1024; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        filter.addAction(P + "AudioCache.broadcast.ERROR");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        filter.addAction(P + "AudioCacheSaver.broadcast.SAVED");
        // A filter matches only if it holds every category the broadcast carries, so the default
        // category is added in case the cache sends it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the registry of cache maps are static: leave nothing behind.
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Each cache file name a test here uses; a null entry empties that registry slot.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio523490_cache.dat", null);
        AudioCacheService.putCacheMap("other.dat", null);
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A screen's bound handle on a new cache service.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        // Created but not started, as a bound service would be.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        // onBind returns the service's binder, whose serviceReference leads back to the same
        // instance.
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceReference.get();
    }

    /**
     * Plays the system: starts the next service intent that was sent, which must be for type.
     */
    private <T extends Service> ServiceController<T> handOn(Class<T> type) {
        // Pops the intent, so each started service is handed on once and in order.
        Intent intent = shadowOf(app).getNextStartedService();
        // A missing intent fails with a NullPointerException, and one for another class fails the
        // comparison.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, idling the main looper each round so
        // posted results land.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent received(String action) {
        for (Intent intent : received) {
            if (intent.getAction().equals(P + action)) {
                return intent;
            }
        }
        return null;
    }

    private PendingIntent playIntent() {
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // A PLAY intent for AudioService, wrapped so the cache can fire it when a download
        // completes; its firing shows up as a started service.
        return PendingIntent.getService(app, 7, play, 0);
    }

    @Test
    public void downloadIntentCachesTheTrackAndStartsIt() throws Exception {
        String uri = url("/track.mp3");
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", playIntent());
        // Started with the DOWNLOAD intent, as the system would start it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, download).create().startCommand(0, 1);
        services.add(controller);
        AudioCacheService service = controller.get();
        handOn(FileDownloader.class);
        // saved becomes true only after the file is written, so waiting on it covers the whole
        // download.
        await(() -> service.getItem(uri).saved);

        CacheItem item = service.getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        File file = new File(item.filename);
        // The file goes under the app's cache folder on external storage, which is why setUp marks
        // storage as mounted.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/com.lorvedex.tembangkenanganterbaru/cache"), file.getParentFile());
        assertArrayEquals(track, Files.readAllBytes(file.toPath()));
        assertTrue(service.isDownloaded(uri));
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        // Once the download is done, the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // Asked again, the track is already in the cache: nothing is downloaded and nothing holds
        // the service in the foreground.
        assertTrue(service.download(uri, false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        AudioCacheService service = bind();
        String uri = url("/slow.mp3");
        // Bound rather than started; the call returns true here.
        assertTrue(service.download(uri, false, false, null));
        ServiceController<FileDownloader> downloader = handOn(FileDownloader.class);
        // The path is known only once the download is under way.
        await(() -> service.getItem(uri).state == CacheState.DOWNLOADING);
        String path = service.getItem(uri).filename;

        service.cancelDownload(uri);
        // Cancelling sends a new intent to the downloader. It goes to the running instance with
        // start id 2, so the download in progress sees it.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        await(() -> service.getItem(uri).state == CacheState.CANCELLED);
        assertFalse(service.getItem(uri).saved);
        // The partly written file is removed.
        assertFalse(new File(path).exists());
    }

    @Test
    public void failedDownloadsBroadcastAnError() throws Exception {
        AudioCacheService service = bind();
        String missing = url("/missing.mp3");
        String page = url("/page.mp3");
        service.enqueueDownload(missing);
        handOn(FileDownloader.class);
        await(() -> service.getItem(missing).state == CacheState.ERROR);
        // The error broadcast carries text that contains the HTTP status.
        assertTrue(received("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE").contains("404"));
        assertFalse(new File(service.getItem(missing).filename).exists());

        // An HTML page is refused: it is never kept as a track.
        service.enqueueDownload(page);
        handOn(FileDownloader.class);
        await(() -> service.getItem(page).state == CacheState.ERROR);
        assertFalse(service.getItem(page).saved);
        assertFalse(new File(service.getItem(page).filename).exists());
    }

    @Test
    public void deleteIntentRemovesTheFile() throws Exception {
        String uri = url("/track.mp3");
        File file = new File(Environment.getExternalStorageDirectory(), "audio1.tmp");
        Files.write(file.toPath(), track);
        Intent delete = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, delete).create();
        services.add(controller);
        AudioCacheService service = controller.get();
        // The cached file is written by hand and recorded in the map before the DELETE intent
        // starts, so the deletion finds it.
        service.cacheMap.setState(uri, CacheState.DOWNLOADED);
        service.cacheMap.setPath(uri, file.getPath());
        service.cacheMap.setSaved(uri, true);

        controller.startCommand(0, 1);
        await(() -> received("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        assertEquals(file.getPath(), received("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(service.getItem(uri).saved);
        // Deleting resets the item to READY and not saved.
        assertEquals(CacheState.READY, service.getItem(uri).state);
        // An address the map never held gives false.
        assertFalse(service.deleteFromCache(url("/unknown.mp3")));
    }

    @Test
    public void cacheIsSavedLoadedBackAndMerged() throws Exception {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        AudioCacheService first = bind();
        // No audio_cache.dat exists yet, so the load fails and reports it with the ERROR broadcast
        // awaited below.
        first.switchToFile("audio_cache.dat");
        handOn(AudioCacheLoader.class);
        await(() -> received("AudioCache.broadcast.ERROR") != null);
        first.setItemStatus(a, CacheState.QUEUED);
        first.setItemSaved(a, true);
        first.setProgress2(a, 1234);
        first.cacheMap.setPath(a, "/cache/a.tmp");
        // Going away, the service saves its changes.
        services.remove(0).destroy();
        handOn(AudioCacheSaver.class);
        await(() -> received("AudioCacheSaver.broadcast.SAVED") != null);

        // Another screen's old cache file; its record of a loses to the current one.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setState(a, CacheState.ERROR);
        old.setState(b, CacheState.DOWNLOADED);
        old.setSaved(b, true);
        old.setPath(b, "/cache/b.tmp");
        old.save(app, "Audio523490_cache.dat");
        // Dropping the registry entry forces the second service to read audio_cache.dat from disk.
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        AudioCacheService second = bind();
        second.switchToFile("audio_cache.dat");
        handOn(AudioCacheLoader.class);
        await(() -> second.isDownloaded(a));
        // Merging loads the other file, adds the items the current map lacks, and then deletes the
        // other file.
        second.mergeAndDeleteCache("Audio523490_cache.dat");
        handOn(AudioCacheLoader.class);
        await(() -> second.isDownloaded(b) && !app.getFileStreamPath("Audio523490_cache.dat").exists());

        CacheItem itemA = second.getItem(a);
        // Item a keeps every field from the current map (QUEUED, saved, progress 1234 and its
        // path) instead of the old file's ERROR.
        assertEquals(CacheState.QUEUED, itemA.state);
        assertTrue(itemA.saved);
        assertEquals(1234, itemA.progress);
        assertEquals("/cache/a.tmp", itemA.filename);
        CacheItem itemB = second.getItem(b);
        assertEquals(CacheState.DOWNLOADED, itemB.state);
        assertTrue(itemB.saved);
        assertEquals("/cache/b.tmp", itemB.filename);
    }

    @Test
    public void downloadForTheFormerFileIsRecordedThere() throws Exception {
        String uri = url("/track.mp3");
        AudioCacheService service = bind();
        service.switchToFile("audio_cache.dat");
        handOn(AudioCacheLoader.class);
        await(() -> received("AudioCache.broadcast.ERROR") != null);
        // The download intent is taken off the queue now but run only after the switch below.
        service.download(uri, false, true, playIntent());
        Intent download = shadowOf(app).getNextStartedService();
        // The screen moves on to another cache file before the download ends.
        service.switchToFile("other.dat");
        handOn(AudioCacheSaver.class);
        handOn(AudioCacheLoader.class);
        Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        // The downloader works off the main thread; waiting for the next service it starts shows
        // it has finished.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        // The updater writes the result into the former file's map.
        handOn(AudioCacheUpdater.class);
        await(() -> shadowOf(app).peekNextStartedService() != null);

        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        // The current map, for other.dat, does not show the download.
        assertFalse(service.isDownloaded(uri));
        // Read back from disk, audio_cache.dat holds the finished download and its bytes.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(app, "audio_cache.dat");
        assertTrue(saved.getItem(uri).saved);
        assertEquals(CacheState.DOWNLOADED, saved.getItem(uri).state);
        assertArrayEquals(track, Files.readAllBytes(new File(saved.getPath(uri)).toPath()));
    }
}
