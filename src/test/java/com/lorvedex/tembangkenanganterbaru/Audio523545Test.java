/*
 * Runs the tests shared in ScreenTest against Audio523545 and adds two of its own. The constructor
 * names the screen class and its title string. The three overrides point the shared tests at this
 * screen's own playlist manager: its load intent, its status and its current playlist, all through
 * static methods of Audio523545_PlaylistManager.
 */
package com.lorvedex.tembangkenanganterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio523545 screen, each run from its launcher start; those it shares with the other screens are in ScreenTest. */
public class Audio523545Test extends ScreenTest<Audio523545> {
    public Audio523545Test() {
        super(Audio523545.class, R.string.Audio523545_activity_title);
    }

    @Override
    Intent loadIntent(String filename) {
        // screen is the activity ScreenTest launched, used here as the context.
        return Audio523545_PlaylistManager.createLoadIntent(screen, filename);
    }

    @Override
    PlaylistManagerStatus managerStatus() {
        return Audio523545_PlaylistManager.getStatus(screen);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio523545_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Test
    public void pauseBlinksTheTimeAndStopFromTheMenuResets() throws Exception {
        launch();
        playRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
        Set<Integer> seen = new HashSet<>();
        // Eight 250 ms steps cover two seconds of pause. Seeing exactly two visibility values
        // proves the time blinks, without tying the test to a blink period.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            seen.add(view(R.id.time_current).getVisibility());
        }
        assertEquals(2, seen.size());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Stop clears the title, resets the time and leaves it visible even if it stopped
        // mid-blink.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shows(R.id.time_current));
        assertTrue(shows(R.id.play));
    }

    /**
     * Replaces the shared test of this name for this screen. This version also checks the second
     * repeat tap, which repeats all songs, and turning both modes off from the menu.
     */
    @Override
    @Test
    public void shuffleAndRepeatByButtonsAndMenuAreKept() throws Exception {
        launch();
        ColorFilter shuffleOff = ((ImageView) view(R.id.indicator_shuffle)).getColorFilter();
        click(R.id.indicator_shuffle);
        assertNotEquals(shuffleOff, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_off);
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // With repeat off, the plain repeat icon returns.
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(R.id.indicator_repeat));
        assertEquals(shuffleOff, ((ImageView) view(R.id.indicator_shuffle)).getColorFilter());
    }
}
