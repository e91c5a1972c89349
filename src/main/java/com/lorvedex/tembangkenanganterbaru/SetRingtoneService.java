/*
 * Each request runs on the IntentService worker thread, one at a time. onHandleIntent picks the
 * public folder and MediaStore flag from the ringtone type and gets a stream from open. On Android
 * 10 and later the media store creates the file; on earlier versions the service writes the file
 * itself and registers its path. Both branches meet at the null check on the new media URI, and
 * any IOException or RuntimeException becomes an ERROR broadcast, so exactly one local broadcast
 * is sent per intent.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE 1, 2 or 4): copies it
 * (a packaged asset from AUDIO_FOLDER, or a file) into the matching public folder of external
 * storage, registers it in the MediaStore and makes it the default sound of its type. Then it
 * broadcasts RINGTONE_SET, or ERROR with the message of the step that failed.
 */
public class SetRingtoneService extends IntentService {
    /**
     * AUDIO_ITEM, AUDIO_FOLDER, RINGTONE_TYPE and the RINGTONE_SET and ERROR actions are all this
     * prefix plus the suffix.
     */
    private static final String PREFIX = "com.lorvedex.tembangkenanganterbaru.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type falls back to the ringtone. Any value other than notification or alarm
        // keeps the ringtone folder and flag; for example, type 2 selects DIRECTORY_NOTIFICATIONS
        // and IS_NOTIFICATION.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        Intent result;
        try {
            // A null item makes this throw NullPointerException, a RuntimeException, which the
            // catch turns into an ERROR broadcast.
            InputStream in = open(item, folder);
            // The last path segment of the item's uri, e.g. "sounds/bell.mp3" gives "bell.mp3",
            // becomes the file name in the target folder.
            String name = new File(item.uri).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // An unknown or missing extension yields a null MIME type, which is stored as is.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri)));
            values.put(flag, true);
            ContentResolver resolver = getContentResolver();
            Uri sound;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, the media store makes the file in the public folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (sound != null) {
                    // openOutputStream writes into the file the media store just created; copy
                    // closes both streams when done or on failure.
                    copy(in, resolver.openOutputStream(sound));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The mkdirs result is ignored; if the folder cannot be made, FileOutputStream
                // throws FileNotFoundException, an IOException, which ends as ERROR.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                // On older versions the row points at the file through its absolute path in DATA,
                // so the file is written before insert.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            if (sound == null) {
                // Makes a failed registration in either branch end in the same ERROR broadcast as
                // other I/O failures.
                throw new IOException("The media store did not register " + name);
            }
            // Any RuntimeException from this call, such as a SecurityException, also ends as an
            // ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            // e.toString() holds the exception class name followed by its message.
            result.putExtra("com.lorvedex.tembangkenanganterbaru.extra.ERROR_MESSAGE", e.toString());
        }
        // An intent carrying a category only matches filters that list it, so receivers must add
        // CATEGORY_DEFAULT to their filters for either broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** An asset path is relative to the playlist's folder; anything else is a file path or URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isLocalAsset()) {
            // For example, folder "music" and uri "a.mp3" open asset "music/a.mp3"; a null or
            // empty folder opens "a.mp3" from the asset root.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        return item.uri.contains("://") ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // try-with-resources closes both streams even when a read or write throws, so callers hand
        // over ownership of both.
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream; only the first count bytes of the buffer are
            // written.
            for (int count; (count = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
            }
        }
    }
}
