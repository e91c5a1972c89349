/*
 * Keeps the records in a HashMap guarded by this map's own monitor. Readers get copies, so a
 * caller never holds a record that the map changes later. setState also tells statusCallback about
 * the change, outside the lock. load and save handle the same fields in the same order, so the two
 * must be changed together.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.content.Context;
import android.os.Environment;

import com.lorvedex.tembangkenanganterbaru.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The records of one cache file, by key (the track's URI). Thread-safe: the worker services and
 * the screens' sync tasks use it off the main thread. Setting anything on a key creates its
 * record. The file (e.g. audio_cache.dat, in the app's files) holds the record count, then for
 * each record its key, filename, saved flag, state name and progress, as DataOutputStream writes
 * them.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);
    private final Map<String, CacheItem> items = new HashMap<>();
    DeleteResultListener deleteListener;
    /**
     * volatile because setState reads it outside the lock, possibly on a worker thread, while
     * another thread may set it.
     */
    volatile StatusListener statusCallback;

    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean ok);
    }

    public AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private static CacheItem copy(CacheItem item) {
        // Field-by-field copy onto a fresh record, so getItem and merge never hand out or store a
        // record that another map still changes.
        CacheItem copy = CacheItem.empty();
        copy.saved = item.saved;
        copy.filename = item.filename;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }

    /**
     * Callers must hold this map's lock, as the HashMap itself is not synchronized.
     */
    private CacheItem record(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Copies in every record of the other map; where both hold a key, the other map's record wins.
     */
    public void merge(AudioCacheMap other) {
        // Copies are taken under other's lock and stored under this one, never holding both, so
        // two maps merging into each other at the same time cannot deadlock; records that only
        // this map holds stay.
        Map<String, CacheItem> copies = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            items.putAll(copies);
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the key has a record.
     */
    public boolean isDownloaded(String key) {
        // Only the presence of a record is checked, not its state, so e.g. a key that only got
        // setProgress(key, 10) counts here.
        return contains(key);
    }

    /**
     * A copy of the key's record, or an empty item; never null.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheState getState(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives CacheState.NONE and, unlike the setters, adds no record.
        return item != null ? item.state : CacheState.NONE;
    }

    public void setState(String key, CacheState state) {
        synchronized (this) {
            record(key).state = state;
        }
        // The listener is read once into a local, so a concurrent change of statusCallback cannot
        // make it null between the test and the call; it is called after the lock is released, so
        // it may call back into this map.
        StatusListener listener = statusCallback;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setSaved(String key, boolean saved) {
        record(key).saved = saved;
    }

    public synchronized void setPath(String key, String path) {
        record(key).filename = path;
    }

    public synchronized void setProgress(String key, int progress) {
        record(key).progress = progress;
    }

    /**
     * The file path of a key's record ("" if it has none); an absolute path, such as a record's
     * filename, stands for itself.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // An existing record wins over the key itself, even when the key is an absolute path.
        // Example: key /music/a.mp3 with no record gives /music/a.mp3, while an http URL key with
        // no record gives an empty string.
        if (item != null) {
            return item.filename;
        }
        return key != null && new File(key).isAbsolute() ? key : "";
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lorvedex.tembangkenanganterbaru/cache").getPath();
    }

    /**
     * A new empty file in the directory (which must exist) for the key's download; "" if it
     * cannot be made.
     */
    public String createTempPath(String key) {
        try {
            // The key is not used in the name: createTempFile picks a unique name starting with
            // audio and, with a null suffix, ending in .tmp, and creates the empty file; a missing
            // directory raises the IOException.
            return File.createTempFile("audio", null, new File(getDirectory())).getPath();
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Reads the app file's records into this map.
     */
    public void load(Context context, String filename) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // Records are added to those the map already holds, replacing equal keys. A count of 0
            // or less reads no record, and a file that ends early throws EOFException, an
            // IOException, with the records read so far already in the map.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = CacheItem.empty();
                item.filename = in.readUTF();
                item.saved = in.readBoolean();
                item.state = CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                synchronized (this) {
                    items.put(key, item);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes every record to the app file.
     */
    public void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // The whole write holds the lock, so the count written first matches the records after
            // it. Each record needs a non-null filename and state, as writeUTF and name() cannot
            // take null.
            synchronized (this) {
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.filename);
                    out.writeBoolean(item.saved);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                }
            }
        } finally {
            out.close();
        }
    }
}
