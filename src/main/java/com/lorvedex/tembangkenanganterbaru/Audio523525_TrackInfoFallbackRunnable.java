/*
 * Holds the activity and one AudioItem until run swaps dialog 3 for dialog 2; the item's fields
 * are read at run time, so changes made to it before then are shown.
 */
package com.lorvedex.tembangkenanganterbaru;

final class Audio523525_TrackInfoFallbackRunnable
implements Runnable {
    final AudioItem item;
    final Audio523525 activity;

    Audio523525_TrackInfoFallbackRunnable(Audio523525 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fallback when no track info is available. It shows only the item's title and description and
     * clears the other fields so no earlier values remain.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // prepareTrackInfoDialog above runs before any of this item's fields are set, while this
        // refresh comes after all six are set.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
