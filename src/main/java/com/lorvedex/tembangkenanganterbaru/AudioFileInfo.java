/*
 * Immutable tags of one audio source, built only through read from a retriever whose data source
 * is already set. Callers must handle two kinds of absence: read returns null when none of the
 * four tags exists, and a getter returns null for a single missing tag.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file (made by AssetInfoTask and FileInfoTask). A missing tag is null.
 */
public class AudioFileInfo {
    private final String title;
    private final String artist;
    private final String album;
    private final String year;

    private AudioFileInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** Reads the tags of the retriever's source; null when it has none of them. */
    static AudioFileInfo read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Example: a file with only a year tag gives an info whose title, artist and album are
        // null, while a file with none of the four tags gives null.
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        return new AudioFileInfo(title, artist, album, year);
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
