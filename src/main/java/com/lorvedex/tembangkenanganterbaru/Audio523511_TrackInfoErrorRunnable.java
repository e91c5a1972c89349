package com.lorvedex.tembangkenanganterbaru;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1).
 */
final class Audio523511$19 implements Runnable {
  final Audio523511 this$0;
  
  Audio523511$19(Audio523511 paramAudio523511) {
    this.this$0 = paramAudio523511;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    Toast
      .makeText(this.this$0, R.string.unable_to_get_track_info, 1)
      .show();
  }
}
