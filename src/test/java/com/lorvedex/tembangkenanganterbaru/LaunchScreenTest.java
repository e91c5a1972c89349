/*
 * Starts one screen the way the launcher would, picked by class name from a system property. It
 * then prints the toolbar title, each laid-out row's title and description, and the player bar's
 * state. The support helper is called in a fixed order: register assets, bind the audio service,
 * launch the activity, hand over started intents, and close after printing. The only assertion is
 * that at least one row is shown, so the printout is the real output of the test.
 */
package com.lorvedex.tembangkenanganterbaru;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric: starts a screen the way the launcher does, by class name
 * (-Dscreen=Audio523490 is the default), and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreenTest {

    @Test
    public void showsTheScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An unknown name fails at Class.forName below with ClassNotFoundException.
        String name = System.getProperty("screen", "Audio523490");
        ScreenTestSupport support = new ScreenTestSupport();
        support.registerAssets(name, 5000);
        support.bind(AudioService.class, app.getPackageName() + ".audio.action.START");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, app.getPackageName() + "." + name);
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        // Called after setup(), so every intent the screen issued while it was created, started
        // and resumed already exists.
        support.handStartedIntents();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        StringBuilder out = new StringBuilder(name + ": " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // Only rows the RecyclerView has laid out as children are printed, not every item its
        // adapter holds.
        for (int i = 0; i < rows.getChildCount(); i++) {
            out.append("\n  row ").append(i).append(": ").append(text(rows.getChildAt(i), R.id.row_title))
                    .append(" | ").append(text(rows.getChildAt(i), R.id.row_description));
        }
        // The button reads "pause" when the pause view is visible and "play" otherwise. Shuffle
        // and repeat come from the shared preferences file and fall back to SEQUENTIAL and OFF
        // when nothing is stored.
        out.append("\n  track: \"").append(text(screen.getWindow().getDecorView(), R.id.track_title)).append('"')
                .append(screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? ", pause" : ", play")
                .append(" button, time ").append(text(screen.getWindow().getDecorView(), R.id.time_current))
                .append(" / ").append(text(screen.getWindow().getDecorView(), R.id.time_total))
                .append(", seek bar ").append(seekBar.isEnabled() ? "enabled " : "disabled ")
                .append(seekBar.getProgress()).append('/').append(seekBar.getMax())
                .append(", shuffle ").append(app.getSharedPreferences(app.getPackageName() + ".AudioActivity", 0).getString("PLAYLIST_MODE", "SEQUENTIAL"))
                .append(", repeat ").append(app.getSharedPreferences(app.getPackageName() + ".AudioActivity", 0).getString("REPEAT_MODE", "OFF"));
        System.out.println(out);
        support.close();
        assertTrue(rows.getChildCount() > 0);
    }

    /**
     * The id must exist under parent and be a TextView; otherwise this throws a
     * NullPointerException or a ClassCastException.
     */
    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
