package com.lorvedex.tembangkenanganterbaru;

/**
 * Plays the current playlist and announces its state by local broadcast.
 */
public class AudioService {

    /** Player state; its name() travels in the STATE extra and in the screens' prefs. */
    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }
}
