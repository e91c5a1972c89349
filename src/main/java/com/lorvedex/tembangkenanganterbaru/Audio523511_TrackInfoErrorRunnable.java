/*
 * Ends a failed track info lookup on the activity, changing only the dialogs and the message on
 * screen and never the track info fields.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (Toast.LENGTH_LONG).
 */
final class Audio523511_TrackInfoErrorRunnable implements Runnable {
  final Audio523511 activity;
  
  Audio523511_TrackInfoErrorRunnable(Audio523511 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast
      .makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
      .show();
  }
}
