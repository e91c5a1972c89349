/*
 * Runs the shared ScreenTest jobs against the Audio523490 screen. It supplies the screen's title
 * and hooks into its playlist manager: the load intent, the status read and the static
 * current-list slot. It adds one job of its own, pausing from the button and then stopping from
 * the options menu.
 */
package com.lorvedex.tembangkenanganterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;

/** The jobs of the Audio523490 screen, each started from the launcher; those it shares with the other screens are in ScreenTest. */
public class Audio523490Test extends ScreenTest<Audio523490> {
    public Audio523490Test() {
        super(Audio523490.class, R.string.Audio523490_activity_title);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio523490_PlaylistManager.createLoadIntent(screen, filename);
    }

    @Override
    PlaylistManagerStatus managerStatus() {
        return Audio523490_PlaylistManager.readStatus(screen);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio523490_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Test
    public void pauseAndStopFromTheMenu() throws Exception {
        launch();
        playRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertTrue(shows(R.id.play));
        // Advancing the main looper 600 ms while paused must leave the current-time label
        // invisible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // After the stop, the title is cleared, the time resets to 0:00 and its label is shown
        // again.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shows(R.id.time_current));
    }
}
