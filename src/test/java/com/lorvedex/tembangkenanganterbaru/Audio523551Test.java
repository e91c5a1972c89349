/*
 * Runs the ScreenTest tests against Audio523551, pointing them at Audio523551_PlaylistManager,
 * whose status is read through readStatus. It adds tests of the pause blink and of track info when
 * there is nothing to look up.
 */
package com.lorvedex.tembangkenanganterbaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;

/** The jobs of the Audio523551 screen, each started from the launcher; those it shares with the other screens are in ScreenTest. */
public class Audio523551Test extends ScreenTest<Audio523551> {
    public Audio523551Test() {
        super(Audio523551.class, R.string.Audio523551_activity_title);
    }

    @Override
    Intent loadIntent(String filename) {
        return Audio523551_PlaylistManager.createLoadIntent(screen, filename);
    }

    @Override
    PlaylistManagerStatus managerStatus() {
        return Audio523551_PlaylistManager.readStatus(screen);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audio523551_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Test
    public void pauseBlinksTheTimeAndStopFromTheMenu() throws Exception {
        launch();
        playRow(0);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertTrue(shows(R.id.play));
        boolean before = shows(R.id.time_current);
        // After 600 ms of idle, time_current must be in the opposite visibility state from before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(before != shows(R.id.time_current));
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shows(R.id.time_current));
        assertTrue(shows(R.id.play));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTheItemWithoutStreamStatus() throws Exception {
        launch();
        // A one-item list holding an asset named missing.wav, which showList titles Item 0.
        showList(new String[] {"missing.wav"}, new String[] {"asset"});
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog dialog = infoDialog();
        assertEquals("Item 0", text(dialog, R.id.title_text));
        // With no lookup result, the dialog shows only the item's title and hides the stream
        // status.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aFailedStatusPageIsKeptAndTheDialogShowsTheTitleOnly() throws Exception {
        // The status page answers 404 with the body "gone".
        String stream = support.serve("/7.html", 404, "text/html", "gone".getBytes("UTF-8"));
        launch();
        showList(new String[] {stream}, new String[] {"stream"});
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog dialog = infoDialog();
        assertEquals("Item 0", text(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // The failed page's body is kept in saved state under LastBad7Html.
        assertEquals("gone", state.getString("LastBad7Html"));
    }
}
