/*
 * AsyncTask that reads a track's tags with MediaMetadataRetriever in the background, then passes
 * the result, or a failure built by fail, to the listener on the main thread through deliver.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file, given by its path or URL.
 */
public class FileInfoTask extends TrackInfoTask<String> {
    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        // A new retriever is made for each run, and only uris[0] is read.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // This form takes a path as well as a URL.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return AudioFileInfo.read(retriever);
        } catch (RuntimeException e) {
            return fail(ERROR_IO, e.getMessage());
        } finally {
            try {
                // Released on every path; the IOException that release() declares is ignored.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        deliver(listener, result);
    }
}
