/*
 * Reads an asset's tags in doInBackground and passes the outcome, an AudioFileInfo or the value
 * from fail, to the listener given at construction through deliver in onPostExecute.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset, opened by the screen, and closes it.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the read to the asset's own bytes, since an asset
            // descriptor can point into a larger packaged file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return AudioFileInfo.read(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot open throws a RuntimeException, which becomes an
            // ERROR_IO failure carrying its message.
            return fail(ERROR_IO, e.getMessage());
        } finally {
            try {
                retriever.release();
                // Only the first descriptor is used; after this the caller must not use it again.
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        deliver(listener, result);
    }
}
