/*
 * Holds the tracks of one screen, a current index that is either a valid position or -1, and
 * repeat and shuffle modes. PlaylistExpander builds a Playlist from resource arrays, fetching RSS
 * feeds for podcast entries on the calling thread, and can be cancelled from another thread.
 * PlaylistLoader saves one Playlist as JSON in the files directory and reads it back. moveToNext,
 * moveToPrevious and shuffle change the index in place; AudioService uses the two moves to pick
 * its next track.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Ordered tracks with a current index, repeat and shuffle modes and an identity (playlistId, the
 * expander's path). Built by {@link PlaylistExpander} and {@link PlaylistLoader}; saved as JSON.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum AdvanceReason {
        MANUAL
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Created lazily by ensureInitialized and shared by every shuffle.
     */
    private static Random random;

    public String playlistId;
    public String playlistName;
    /** Asset sub-folder of the tracks: the first segment of playlistId. */
    public String audioFolder;
    /** Screen that shows this playlist, to reopen it. */
    public String activityClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Only stored and restored by PlaylistLoader; nothing in this class reads it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Either -1 or a valid index into items; setCurrentIndex, the two moves and shuffle keep it
     * that way.
     */
    private int currentIndex = -1;

    /**
     * Package-private, so outside the package a Playlist comes only from the two nested builders.
     */
    Playlist() {
    }

    /** Makes ready what the comparisons and the shuffle share; may be called any number of times. */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when a track type entry needs the playlist manager: a feed to expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Only as many entries as the shorter array are scanned; files is read only for its
        // length.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the position: setCurrentIndex(7) on a 5-track list leaves
        // -1, not the last track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.isSameTrack, not by reference; the first match wins.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string comparison; a null argument never matches.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two lists that both lack an id count as the same.
        return other != null && (playlistId == null ? other.playlistId == null : playlistId.equals(other.playlistId));
    }

    public boolean isSameObject(Object other) {
        return this == other;
    }

    /** True for this very list, whose order a shuffle has already changed. */
    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    /** Steps back; before the first track it wraps to the last unless repeat is off. */
    public void moveToPrevious() {
        if (items.isEmpty()) {
            return;
        }
        // Example with 4 tracks: index 2 becomes 1; index 0 stays 0 when repeat is OFF and becomes
        // 3 otherwise; index -1 becomes 0.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (currentIndex < 0 || repeatMode == RepeatMode.OFF) {
            currentIndex = 0;
        } else {
            currentIndex = items.size() - 1;
        }
    }

    /** Steps on; after the last track it wraps to the first unless repeat is off. */
    public void moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        // Example with 4 tracks: index 3 stays 3 when repeat is OFF and becomes 0 otherwise; index
        // -1 becomes 0.
        if (currentIndex < items.size() - 1) {
            currentIndex++;
        } else if (repeatMode != RepeatMode.OFF) {
            currentIndex = 0;
        }
    }

    /** Reorders the tracks at random; the current track stays current. */
    public void shuffle() {
        ensureInitialized();
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        // items.indexOf finds the same item at its new position; with no current track, the index
        // stays -1.
        currentIndex = current != null ? items.indexOf(current) : -1;
    }

    /**
     * Example: "songs/list1" gives "songs". A path without '/' is returned whole, and null stays
     * null.
     */
    static String folderOf(String path) {
        if (path == null) {
            return null;
        }
        int slash = path.indexOf('/');
        return slash < 0 ? path : path.substring(0, slash);
    }

    /**
     * Builds a playlist from the four parallel arrays of a screen (files, titles, descriptions,
     * types), given as resource ids or as arrays; a "podcast" entry is an RSS 2.0 feed that
     * {@link #expandFrom} fetches and expands into its items.
     */
    public static class PlaylistExpander {
        /**
         * Moves from PENDING to RUNNING, then to DONE, FAILED or CANCELLED. cancel() may set
         * CANCELLED at any time, and finish never overwrites it.
         */
        private enum State {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public String path;
        public String activityClassName;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String playlistName;
        private final List<AudioItem> items = new ArrayList<>();
        private State state = State.PENDING;
        /**
         * The feed connection in use, kept so that cancel() on another thread can disconnect it;
         * guarded by this object's lock.
         */
        private HttpURLConnection connection;

        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String playlistId, String playlistName) {
            this.path = playlistId;
            this.playlistName = playlistName;
        }

        public synchronized boolean isPending() {
            return state == State.PENDING;
        }

        public synchronized boolean isRunning() {
            return state == State.RUNNING;
        }

        public synchronized boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Stops an expansion; a feed being read is disconnected. */
        public synchronized void cancel() {
            // A cancel before expandFrom makes that call return at once, since the state is no
            // longer PENDING.
            state = State.CANCELLED;
            if (connection != null) {
                connection.disconnect();
            }
        }

        /** Adds the tracks of the arrays as they are: a feed entry is not fetched here. */
        public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            String[] fileArray = res.getStringArray(files);
            String[] titleArray = res.getStringArray(titles);
            String[] descriptionArray = res.getStringArray(descriptions);
            String[] typeArray = res.getStringArray(types);
            // The count follows the files array; missing titles, descriptions or types come from
            // entry as "".
            for (int i = 0; i < fileArray.length; i++) {
                items.add(new AudioItem(entry(titleArray, i), entry(descriptionArray, i), fileArray[i],
                        AudioItem.TrackType.fromName(entry(typeArray, i))));
            }
            return this;
        }

        /** Adds the tracks of the arrays, fetching each feed entry and adding its items instead. */
        public PlaylistExpander expandFrom(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only the first call runs; later calls return without adding anything.
            synchronized (this) {
                if (state != State.PENDING) {
                    return this;
                }
                state = State.RUNNING;
            }
            try {
                // Cancellation is checked between entries here and between parser events inside
                // readFeed.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(entry(types, i));
                    if (type == AudioItem.TrackType.PODCAST) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], type));
                    }
                }
                finish(State.DONE);
            } catch (IOException | XmlPullParserException e) {
                if (!isCancelled()) {
                    e.printStackTrace();
                }
                finish(State.FAILED);
            } catch (RuntimeException e) {
                // The JDK's HttpURLConnection may fail this way when cancel() disconnects it mid-read.
                if (!isCancelled()) {
                    throw e;
                }
                finish(State.CANCELLED);
            }
            return this;
        }

        private synchronized void finish(State result) {
            connection = null;
            // A state already set to CANCELLED is kept, so a cancel during the run wins over DONE
            // or FAILED.
            if (state == State.RUNNING) {
                state = result;
            }
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            // openConnection does not yet contact the server. The connection is registered under
            // the lock so cancel() can disconnect it; a cancel that came first makes this return
            // without reading.
            HttpURLConnection http = (HttpURLConnection) new URL(feedUrl).openConnection();
            synchronized (this) {
                if (state == State.CANCELLED) {
                    return;
                }
                connection = http;
            }
            // 15 s to connect and 30 s per read, so a silent server fails the expansion instead of
            // blocking it indefinitely.
            http.setConnectTimeout(15000);
            http.setReadTimeout(30000);
            try {
                // Any code but 200 throws, which fails the whole expansion, not just this feed.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + feedUrl);
                }
                InputStream in = http.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // With namespaces off, prefixed tags keep their prefix in getName, so a tag such
                // as itunes:title does not match "title".
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take it from the XML declaration.
                parser.setInput(in, null);
                String title = null;
                String description = null;
                String enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    // getName is null for text and other non-tag events; the "x".equals(name)
                    // checks handle that.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            inItem = true;
                            // Reset at each item so one item's fields never carry over into the
                            // next.
                            title = description = enclosure = null;
                        } else if (inItem && "title".equals(name)) {
                            // nextText reads the element's text and leaves the parser on its end
                            // tag.
                            title = parser.nextText();
                        } else if (inItem && "description".equals(name)) {
                            description = parser.nextText();
                        } else if (inItem && "enclosure".equals(name)) {
                            // Only the enclosure's url attribute is kept. The channel's own title
                            // and description sit outside any item and are skipped.
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        // An item without an enclosure adds no track; its title and description
                        // may be null.
                        if (enclosure != null) {
                            items.add(new AudioItem(title, description, enclosure.trim(), AudioItem.TrackType.URL));
                        }
                    }
                }
            } finally {
                http.disconnect();
            }
        }

        /**
         * A missing or short array gives "" instead of throwing.
         */
        private static String entry(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }

        /** The playlist of the tracks added so far; null when a feed could not be read. */
        public Playlist build() {
            // A cancelled or still-running expander still builds from the tracks added so far.
            synchronized (this) {
                if (state == State.FAILED) {
                    return null;
                }
            }
            Playlist playlist = new Playlist();
            playlist.playlistId = path;
            playlist.playlistName = playlistName;
            playlist.audioFolder = folderOf(path);
            playlist.activityClassName = activityClassName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The items are copied into the new list, so later additions to the expander do not
            // reach this playlist.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON to a file in the app's files directory and loads it back, with the
     * file's modification time.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /** Written from the main thread to cancel a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Modification time of the file loaded, in ms. */
        public long lastModified;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * Used for save(); the no-argument form is for load().
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** Reads the file; a file that holds no playlist leaves the loader failed. */
        public void load(Context context, String file) throws IOException {
            // A loader cancelled before load() reads nothing and stays CANCELLED.
            if (!begin()) {
                return;
            }
            File source = new File(context.getFilesDir(), file);
            byte[] data;
            try (InputStream in = new FileInputStream(source)) {
                data = new byte[(int) source.length()];
                int read = 0;
                // One read may return fewer bytes than asked, so reading repeats until the buffer
                // is full or the stream ends.
                while (read < data.length) {
                    int count = in.read(data, read, data.length - read);
                    if (count < 0) {
                        break;
                    }
                    read += count;
                }
            } catch (IOException e) {
                // A read failure is recorded as FAILED and then rethrown to the caller.
                end(LoaderState.FAILED);
                throw e;
            }
            // Taken after reading and before parsing, so it is set even when the JSON turns out
            // bad.
            lastModified = source.lastModified();
            try {
                playlist = fromJson(new JSONObject(new String(data, "UTF-8")));
                end(LoaderState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                end(LoaderState.FAILED);
            }
        }

        /** The playlist of the file loaded. */
        public Playlist buildPlaylist(Context context) {
            // null when no load has succeeded and no playlist was given to the constructor.
            return playlist;
        }

        /** Writes the playlist given to the constructor. */
        public void save(Context context, String file) throws IOException {
            begin();
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), file))) {
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                end(LoaderState.FINISHED);
            } catch (IOException | JSONException e) {
                end(LoaderState.FAILED);
                // JSONException is wrapped so callers only have to handle IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Refuses only a CANCELLED loader; any other state, even FINISHED, starts a new run.
         */
        private synchronized boolean begin() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void end(LoaderState result) {
            // Only a running loader takes the result, so a cancel set during the run is kept.
            if (state == LoaderState.RUNNING) {
                state = result;
            }
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist result = new Playlist();
            // optString with a null default leaves a missing id null, and audioFolder follows from
            // it.
            result.playlistId = json.optString("playlistId", null);
            result.playlistName = json.optString("playlistName", null);
            result.audioFolder = folderOf(result.playlistId);
            result.activityClassName = json.optString("activityClassName", null);
            // These four keys are required: a missing one throws JSONException, and an unknown
            // name throws IllegalArgumentException.
            result.source = PlaylistSource.valueOf(json.getString("source"));
            result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            result.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // uri and trackType are required for each item; the other fields default to ""
                // when absent.
                AudioItem item = new AudioItem(entry.optString("title"), entry.optString("description"),
                        entry.getString("uri"), AudioItem.TrackType.valueOf(entry.getString("trackType")));
                item.artist = entry.optString("artist");
                item.album = entry.optString("album");
                item.year = entry.optString("year");
                result.items.add(item);
            }
            // Restored after the items so setCurrentIndex can check it; an index beyond the items
            // becomes -1.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject object = new JSONObject();
            // JSONObject.put with a null value removes the key, so a null id or name here reads
            // back as null, while a null item title comes back from optString as "".
            object.put("playlistId", playlist.playlistId);
            object.put("playlistName", playlist.playlistName);
            object.put("activityClassName", playlist.activityClassName);
            object.put("source", playlist.source.name());
            object.put("repeatMode", playlist.repeatMode.name());
            object.put("shuffleMode", playlist.shuffleMode.name());
            object.put("playbackState", playlist.playbackState.name());
            // -1 is saved as well, and fromJson restores it as no current track.
            object.put("currentIndex", playlist.currentIndex);
            JSONArray array = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("title", item.title);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("description", item.description);
                entry.put("uri", item.uri);
                entry.put("trackType", item.trackType.name());
                array.put(entry);
            }
            object.put("items", array);
            return object;
        }
    }
}
