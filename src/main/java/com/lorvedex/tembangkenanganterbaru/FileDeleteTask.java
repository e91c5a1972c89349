/*
 * Deletes the given paths on an AsyncTask worker and hands the combined result to DeleteCallback
 * on the main thread.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells the callback, on the UI thread, whether
 * every one was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= keeps deleting after a failure. One false, including a path that does not exist,
            // makes the result false; with no paths, the result is true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
