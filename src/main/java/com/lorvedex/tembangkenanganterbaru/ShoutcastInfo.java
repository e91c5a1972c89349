/*
 * Immutable holder of one parsed status page, filled by StreamInfoTask.parse in the order its page
 * fields map to. The shared EMPTY instance stands for a failed fetch.
 */
package com.lorvedex.tembangkenanganterbaru;

/**
 * The status of a SHOUTcast stream, from its status page (made by StreamInfoTask).
 */
public class ShoutcastInfo {
    /**
     * All counts are zero and the title is empty, so callers can display it without null checks.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** 0 = offline. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    /**
     * May contain commas, since it is the page's last field and the split keeps it whole.
     */
    private final String songTitle;

    ShoutcastInfo(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** No stream data; compared by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
