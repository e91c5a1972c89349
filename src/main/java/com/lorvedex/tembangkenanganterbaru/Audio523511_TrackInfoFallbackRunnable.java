/*
 * Holds the activity and one AudioItem until run, which replaces dialog 3 with dialog 2 filled
 * from that item; the item's fields are read when run executes, not when the runnable is built.
 */
package com.lorvedex.tembangkenanganterbaru;

/**
 * Shows only the item's title and description and blanks every other field. prepareTrackInfoDialog
 * runs here before the fields are set.
 */
final class Audio523511_TrackInfoFallbackRunnable implements Runnable {
  final Audio523511 activity;
  
  final AudioItem item;
  
  Audio523511_TrackInfoFallbackRunnable(Audio523511 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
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
    // updateTrackInfoViews comes after all six fields are set, so the refresh covers this item's
    // complete set of values.
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
