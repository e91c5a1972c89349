/*
 * Stands in for the Android system in Robolectric screen tests, with shared state per instance.
 * service() keeps one running controller per class in the services map. bind() and
 * handStartedIntents() both reuse that map, and the intents recorded by bind() are what
 * handStartedIntents() skips, so bind() must run before the screen binds. serve() starts a single
 * local server on first use and adds one context per call. close() tears down everything the other
 * methods built.
 */
package com.lorvedex.tembangkenanganterbaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test plumbing shared by the screen tests. Robolectric only records startService and bindService:
 * this plays the system's part (one running instance per service, bindings, started intents handed
 * on), serves HTTP on 127.0.0.1 and tells the MediaPlayer shadow about the packaged tracks.
 * Make one per test and close it in @After.
 */
public class ScreenTestSupport {
    /**
     * The Robolectric application whose shadow records startService and bindService calls and
     * holds the bind results set by bind().
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so repeated service() calls return the same instance;
     * close() destroys exactly these.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    /**
     * Intents registered by bind(); filterEquals compares action, data, type, component and
     * categories but not extras.
     */
    private final List<Intent> bindings = new ArrayList<>();
    private HttpServer server;
    /**
     * Counts across all non-IntentService services and is never reset: the first hand-on gets 1,
     * the second 2, and so on.
     */
    private int startId;

    /** The running instance of a service, created on first use as the system would. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<?> controller = services.get(type);
        // onCreate runs only here, on the first request for that class.
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /** Makes every bindService with this action reach the service's own binder. */
    public <T extends Service> T bind(Class<T> type, String action) {
        T service = service(type);
        Intent intent = new Intent(action, null, app, type);
        bindings.add(intent);
        // onBind runs once now, and the binder it returns answers every later bindService that
        // matches this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /**
     * Hands each recorded startService intent on to its service until none is left (an IntentService
     * handles it at once), running the main looper after each; returns the intents handed on.
     * Robolectric records bindService intents there too: those of bind() are left out.
     */
    @SuppressWarnings("unchecked")
    public List<Intent> handStartedIntents() throws ClassNotFoundException {
        List<Intent> handed = new ArrayList<>();
        // getNextStartedService is polled afresh each pass, so intents started while handling an
        // earlier one are handed on too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (bindings.stream().anyMatch(intent::filterEquals)) {
                continue;
            }
            handed.add(intent);
            // The service class is loaded by the class name in the intent's explicit component.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // An IntentService gets a fresh instance per intent that is created, handled and
                // destroyed here; it never enters the services map.
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                // Other services get the running instance from service(), with flags 0.
                service((Class<Service>) type).onStartCommand(intent, 0, ++startId);
            }
            // Idling after each intent lets work the service posted to the main looper run before
            // the next intent is handed on.
            idle();
        }
        return handed;
    }

    /** Runs what is due on the main looper. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work such as AsyncTasks posts to it). */
    public void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Wall-clock deadline of 10 seconds, polled every 10 ms. A condition already true returns
        // at once without idling.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }

    /** Serves the body at path on 127.0.0.1 (a free port); returns the base URL "http://127.0.0.1:port". */
    public String serve(String path, int status, String contentType, byte[] body) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, and the one server is shared by every
            // serve() call, so all paths share a base URL.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // HttpServer contexts match by path prefix, so "/a" also answers "/a/b"; registering the
        // same path twice on one server fails.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A length of -1 sends no body, while a 3-byte body is sent with a fixed length of 3.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The keys under which the media shadows know a packaged asset, whichever way the code opens it
     * (asset path, AssetFileDescriptor, or its file descriptor with offset and length).
     */
    public List<DataSource> assetSources(String path) throws IOException {
        // The key for a descriptor then depends only on its offset, not on which descriptor object
        // the code under test got from its own open.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
            return Arrays.asList(DataSource.toDataSource(path), DataSource.toDataSource(afd),
                    DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()));
        }
    }

    /** Registers every packaged track under assets/folder with the MediaPlayer shadow. */
    public void registerAssets(String folder, int durationMs) throws IOException {
        // Each file directly under the folder is registered under all three keys, all with the
        // same duration.
        for (String name : app.getAssets().list(folder)) {
            for (DataSource source : assetSources(folder + "/" + name)) {
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
            }
        }
    }

    /**
     * Stops the server and the services, and drops the LocalBroadcastManager singleton, which
     * Robolectric does not reset: the next test's receivers must not meet this test's.
     */
    public void close() {
        if (server != null) {
            server.stop(0);
        }
        for (ServiceController<?> controller : services.values()) {
            // Runs onDestroy on each service that service() created; IntentServices were already
            // destroyed in handStartedIntents().
            controller.destroy();
        }
        // With the static field cleared, the next getInstance builds a new manager with no
        // receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
