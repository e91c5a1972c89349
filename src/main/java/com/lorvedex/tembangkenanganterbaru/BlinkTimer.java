/*
 * Repeats a task every 500 ms on the main thread: tick runs the task and then posts itself again,
 * so the chain goes on until stop() removes it.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the UI thread between start() and stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // Removing first keeps a second start() from running two chains; the first tick comes
        // after a full interval.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
