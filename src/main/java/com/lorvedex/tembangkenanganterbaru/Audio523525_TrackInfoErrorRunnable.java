/*
 * Ends a failed track info lookup: dialog 3 is removed and the unable_to_get_track_info text shows
 * in a long toast over the activity.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.widget.Toast;

final class Audio523525_TrackInfoErrorRunnable
implements Runnable {
    final Audio523525 activity;

    Audio523525_TrackInfoErrorRunnable(Audio523525 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
