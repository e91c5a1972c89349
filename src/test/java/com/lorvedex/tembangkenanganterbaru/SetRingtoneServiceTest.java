/*
 * Checks SetRingtoneService by sending the intent a screen sends and running the IntentService's
 * handler directly on the test thread. Broadcasts the service sends are collected by a receiver
 * registered like the screens' receivers. For each sound type, the test checks that the service
 * reported success, that the default URI for that type points at a media row whose file has the
 * expected size, and that the row's flag column is 1. A missing asset must produce an ERROR
 * broadcast that names the file and leave no default set.
 */
package com.lorvedex.tembangkenanganterbaru;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Action and extra names are built from this prefix and must match the service's own names, or
     * setAsSound finds no broadcast.
     */
    private static final String PREFIX = "com.lorvedex.tembangkenanganterbaru.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in the order they were received; setAsSound reads the last one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // The broadcast manager is a singleton that outlives a test: start from a fresh one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // As the screens register their SetRingtoneReceiver.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // The filter's categories must include every category of a broadcast for it to match, so
        // this also admits broadcasts carrying the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Sends the intent of a screen's set-as-sound and plays the system's part in starting it. */
    private Intent setAsSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio523490");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // startService only records the intent, so the recorded intent is taken back and handled
        // by hand.
        app.startService(intent);
        Intent started = shadowOf(app).getNextStartedService();
        // onHandleIntent is called directly, so the work finishes before this returns, with no
        // worker thread.
        Robolectric.buildIntentService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
        // LocalBroadcastManager delivers through the main looper, so receivers run only on this
        // idle.
        shadowOf(getMainLooper()).idle();
        // If the service sent nothing, this index is -1 and the test fails here.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void eachTypeLeavesTheFileInPlaceAndTheDefaultSet() throws Exception {
        File song = new File(app.getFilesDir(), "song.wav");
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(new byte[100]);
        }
        long assetLength;
        try (InputStream in = app.getAssets().open("Audio523490/track1.wav")) {
            // The stream's available() gives the expected copy size for the asset cases.
            assetLength = in.available();
        }
        AudioItem asset = new AudioItem("Track 1", "", "track1.wav", AudioItem.TrackType.ASSET);
        // A URL-type item given a local path, to cover copying from a file rather than from
        // assets.
        AudioItem file = new AudioItem("Song", "", song.getAbsolutePath(), AudioItem.TrackType.URL);
        // Each row holds the item, the sound type, a fragment the copy's path must contain, the
        // flag column and the expected length.
        Object[][] cases = {
            {asset, RingtoneManager.TYPE_RINGTONE, "/Ringtones/", MediaStore.Audio.AudioColumns.IS_RINGTONE, assetLength},
            {asset, RingtoneManager.TYPE_NOTIFICATION, "/Notifications/", MediaStore.Audio.AudioColumns.IS_NOTIFICATION, assetLength},
            {file, RingtoneManager.TYPE_ALARM, "/Alarms/", MediaStore.Audio.AudioColumns.IS_ALARM, 100L},
        };
        for (Object[] c : cases) {
            int type = (Integer) c[1];
            assertEquals(PREFIX + "RINGTONE_SET", setAsSound((AudioItem) c[0], type).getAction());
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            try (Cursor row = app.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.DATA, (String) c[3]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                File copy = new File(row.getString(0));
                assertTrue(copy.getPath(), copy.getPath().contains((String) c[2]));
                // The length must be a Long to equal the boxed copy.length(), which is why the
                // file case uses 100L and not 100.
                assertEquals(c[4], copy.length());
                assertEquals(1, row.getInt(1));
            }
        }
    }

    @Test
    public void aMissingAssetGivesError() {
        AudioItem missing = new AudioItem("Gone", "", "missing.wav", AudioItem.TrackType.ASSET);
        Intent result = setAsSound(missing, RingtoneManager.TYPE_RINGTONE);
        assertEquals(PREFIX + "ERROR", result.getAction());
        assertTrue(result.getStringExtra("com.lorvedex.tembangkenanganterbaru.extra.ERROR_MESSAGE").contains("missing.wav"));
        // A failed set leaves the ringtone default null, as it was at the start of the test.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
