/*
 * Returns PlayerType.STREAM for every context, so no stored setting changes the player type.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.content.Context;

/**
 * Player settings of the screens. The app has one player, AudioService's stream player.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
