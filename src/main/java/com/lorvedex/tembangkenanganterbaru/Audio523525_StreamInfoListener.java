/*
 * Passes the outcome of a stream info lookup for one AudioItem back to the activity: a loaded
 * ShoutcastInfo goes with that item to showTrackInfoDialogIfReady, and no failure is ever shown to
 * the user.
 */
package com.lorvedex.tembangkenanganterbaru;

/**
 * Result listener bound to one AudioItem for the stream info lookup.
 */
final class Audio523525_StreamInfoListener
implements StreamInfoTask.ResultListener {
    final AudioItem item;
    final Audio523525 activity;

    Audio523525_StreamInfoListener(Audio523525 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onFailed(String body, int code) {
        // Only failure codes ERROR_PARSE and ERROR_HTTP keep the error text in lastHtml; all other errors are ignored.
        if (code == TrackInfoTask.ERROR_PARSE || code == TrackInfoTask.ERROR_HTTP) {
            this.activity.lastHtml = body;
        }
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        // The item bound at construction is passed, not whichever track the activity holds when
        // the result arrives.
        this.activity.showTrackInfoDialogIfReady(this.item, shoutcastInfo);
    }
}
