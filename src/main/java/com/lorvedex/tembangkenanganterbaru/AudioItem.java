package com.lorvedex.tembangkenanganterbaru;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, where it is (an asset path relative to the playlist's
 * audio folder, a file path or a URL) and what kind of track it is.
 */
public class AudioItem implements Parcelable {

    /** Kind of a track, named in the track-types arrays by {@link #typeName}. */
    public enum TrackType {
        /** Packaged asset under the playlist's audio folder. */
        ASSET("asset"),
        /** File path or URL of an audio file. */
        URL("url"),
        /** Live stream. */
        STREAM("stream"),
        /** RSS feed that expands into its items. */
        PODCAST("podcast");

        public final String typeName;

        TrackType(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type of an array entry; an unknown name is read as a file or URL. */
        public static TrackType fromName(String name) {
            for (TrackType type : values()) {
                // Example: " Stream " gives STREAM, while null, an empty entry or an unknown word
                // such as video falls through to URL.
                if (type.typeName.equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return URL;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public TrackType trackType;

    public AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title != null ? title : "";
        this.artist = "";
        this.album = "";
        this.year = "";
        this.description = description != null ? description : "";
        this.uri = uri != null ? uri : "";
        // trackType is stored as given; only the texts get defaults.
        this.trackType = trackType;
    }

    /** A placeholder that matches no track. */
    public static AudioItem empty() {
        // With TrackType.URL and an empty uri, both isDownloadable and hasShareableUri are false
        // for it.
        return new AudioItem("", "", "", TrackType.URL);
    }

    public boolean isLocalAsset() {
        return trackType == TrackType.ASSET;
    }

    /** A remote audio file, which the cache may keep; live streams and local tracks are not. */
    public boolean isDownloadable() {
        // Example: a URL track at an https address is downloadable, while the same address as a
        // STREAM is not, and neither is a URL track with a file path.
        return trackType == TrackType.URL && isHttpUri(uri);
    }

    /** A URI that means something outside this app: a remote file or stream. */
    public boolean hasShareableUri() {
        // Unlike isDownloadable, this also holds for STREAM and PODCAST tracks with an http or
        // https uri.
        return !isLocalAsset() && isHttpUri(uri);
    }

    public boolean isSameTrack(AudioItem other) {
        // Artist, album, year and description are not compared; uri and title must match exactly,
        // including letter case.
        return other != null && trackType == other.trackType && uri.equals(other.uri)
                && title.equals(other.title);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; a null and an item never do, as isSameTrack returns
        // false for null.
        return a == b || (a != null && a.isSameTrack(b));
    }

    private static boolean isHttpUri(String uri) {
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the order in which CREATOR reads.
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Java evaluates the arguments left to right, so description, uri and type are read in
            // the order they were written; artist, album and year are read first and set after
            // construction because the constructor blanks them.
            AudioItem item = new AudioItem(title, in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
