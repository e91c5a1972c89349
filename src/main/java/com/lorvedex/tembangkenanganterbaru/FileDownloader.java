/*
 * Service that runs one Download thread per start request and keeps the running ones in downloads,
 * a list guarded by its own monitor. Each thread fetches its URI, writes it to the target path and
 * reports progress and outcome by local broadcast. When the last thread ends, it removes itself
 * and stops the service with the latest start id. A CANCEL request only sets a flag that the copy
 * loop checks between reads.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads FROM_URI to TO_PATH by HTTP GET (Accept: ACCEPT_HEADER), each request on a thread of
 * its own; the action CANCEL stops the downloads of FROM_URI. Reports by local broadcast, each
 * echoing the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY,
 * AUTOPLAY_INTENT): DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES: longs, -1 unknown),
 * DOWNLOADED, CANCELLED, ERROR (ERROR_MESSAGE). A response typed as one of
 * UNACCEPTABLE_MIME_TYPES is an error. An unfinished file is deleted.
 */
public class FileDownloader extends Service {
    /**
     * Guarded by synchronized(downloads). It is changed by onStartCommand on the main thread and
     * by each thread as it finishes.
     */
    private final List<Download> downloads = new ArrayList<>();
    /**
     * stopSelf(lastStartId) stops the service only when no newer start has arrived, so a request
     * that came in meanwhile keeps it alive.
     */
    private int lastStartId;

    private class Download extends Thread {
        final Intent request;
        final String uri;
        /**
         * Set by the main thread and read by the download thread in its copy loop, hence volatile.
         */
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            this.uri = request.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI");
        }

        private void report(String event, Intent broadcast) {
            broadcast.setAction("com.lorvedex.tembangkenanganterbaru.FileDownloader.broadcast." + event);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // putExtras copies every extra of the request into the report, so receivers get
            // FROM_URI, TO_PATH and anything else the sender added.
            broadcast.putExtras(request);
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(broadcast);
        }

        @Override
        public void run() {
            String path = request.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.TO_PATH");
            String error = null;
            // Sent before the connection is opened, so DOWNLOADING also precedes an ERROR.
            report("DOWNLOADING", new Intent());
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                String accept = request.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                List<String> refused = request.getStringArrayListExtra("com.lorvedex.tembangkenanganterbaru.extra.UNACCEPTABLE_MIME_TYPES");
                // Any code outside 200–299 is an error. For example, 404 gives "HTTP 404 "
                // followed by the server's reason phrase.
                if (code / 100 != 2) {
                    error = "HTTP " + code + " " + connection.getResponseMessage();
                } else if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                    error = "Unacceptable content type " + type;
                } else {
                    // -1 when the server sends no length; it goes into TOTAL_BYTES as a long.
                    long total = connection.getContentLength();
                    long done = 0;
                    // Starting at 0 means the first chunk always triggers a PROGRESS report.
                    long reported = 0;
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(path);
                    try {
                        byte[] buffer = new byte[8192];
                        int count;
                        // A cancel takes effect at the next buffer boundary; a read already
                        // blocked on the network is not interrupted.
                        while (!cancelled && (count = in.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                            done += count;
                            // At most two progress reports a second
                            if (System.currentTimeMillis() - reported >= 500) {
                                reported = System.currentTimeMillis();
                                report("PROGRESS", new Intent().putExtra("com.lorvedex.tembangkenanganterbaru.extra.PROGRESS_BYTES", done).putExtra("com.lorvedex.tembangkenanganterbaru.extra.TOTAL_BYTES", total));
                            }
                        }
                    } finally {
                        // Closing in finally releases the file and the stream even when a read or
                        // write throws; that IOException then becomes the error.
                        out.close();
                        in.close();
                    }
                }
            } catch (IOException e) {
                error = e.toString();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // A cancelled or failed download leaves no partial file at path.
            if (cancelled || error != null) {
                new File(path).delete();
            }
            // Cancellation wins over an error, so a cancelled download reports only CANCELLED.
            if (cancelled) {
                report("CANCELLED", new Intent());
            } else if (error != null) {
                report("ERROR", new Intent().putExtra("com.lorvedex.tembangkenanganterbaru.extra.ERROR_MESSAGE", error));
            } else {
                report("DOWNLOADED", new Intent());
            }
            // The last thread to finish stops the service. lastStartId is read under the same lock
            // that onStartCommand writes it under.
            synchronized (downloads) {
                downloads.remove(this);
                if (downloads.isEmpty()) {
                    stopSelf(lastStartId);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; all work comes through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (downloads) {
            lastStartId = startId;
            // CANCEL only flags every running download of that URI; each thread removes itself
            // when it ends.
            if ("com.lorvedex.tembangkenanganterbaru.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                String uri = intent.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.FROM_URI");
                for (Download download : downloads) {
                    if (download.uri.equals(uri)) {
                        download.cancelled = true;
                    }
                }
                // With nothing running, no thread would ever stop the service, so this request
                // stops it itself.
                if (downloads.isEmpty()) {
                    stopSelf(startId);
                }
            } else {
                // Duplicate requests for one URI each get their own thread.
                Download download = new Download(intent);
                downloads.add(download);
                download.start();
            }
        }
        return START_NOT_STICKY;
    }
}
