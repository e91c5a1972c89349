package com.lorvedex.tembangkenanganterbaru;

/**
 * Receives, on the UI thread, the result of an AssetInfoTask or FileInfoTask.
 */
public interface TrackInfoListener {
    /** The file's tags; null when it has none. */
    void onTrackInfo(AudioFileInfo info);

    /** The file could not be read: a TrackInfoTask error code and the error's message. */
    void onFileInfoError(int errorCode, String message);
}
