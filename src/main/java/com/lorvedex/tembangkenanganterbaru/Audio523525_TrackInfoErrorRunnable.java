package com.lorvedex.tembangkenanganterbaru;

import android.widget.Toast;

final class Audio523525$19
implements Runnable {
    final Audio523525 this$0;

    Audio523525$19(Audio523525 audio523525) {
        this.this$0 = audio523525;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
