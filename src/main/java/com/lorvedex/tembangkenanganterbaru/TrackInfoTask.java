/*
 * Keeps one failure record per task. Background work returns fail(code, text), which stores the
 * code and text and yields a null result. deliver then branches on the stored code, not on the
 * result, so a zero errorCode means success. A success with no tags hands the listener null.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.os.AsyncTask;

/**
 * Base of a screen's running track-info lookup (progress dialog 3): the screen keeps it to cancel
 * it. The result reaches the subclass's listener on the UI thread, unless the task was cancelled.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    /** Failure codes: the server did not answer 200 (its body is reported). */
    public static final int ERROR_HTTP = -1;
    /** The source could not be read (the error's message is reported). */
    public static final int ERROR_IO = -2;
    /** The server's body did not parse (the body is reported). */
    public static final int ERROR_PARSE = -3;

    /** Set in the background when the lookup fails: one of the codes above and its text. */
    int errorCode;
    String errorText;

    /** Hands a tag lookup's result to its listener: the tags, or the failure. */
    void deliver(TrackInfoListener listener, Object result) {
        if (errorCode != 0) {
            listener.onFileInfoError(errorCode, errorText);
        } else {
            listener.onTrackInfo((AudioFileInfo) result);
        }
    }

    /** Marks the lookup failed; returns the null result that goes with it. */
    Object fail(int code, String text) {
        errorCode = code;
        errorText = text;
        return null;
    }
}
