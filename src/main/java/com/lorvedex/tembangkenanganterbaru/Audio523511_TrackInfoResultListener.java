/*
 * Receives the tag read for one AudioItem and either shows it in the activity's dialog 2 or
 * reports failure through the error runnable. The title and description always come from the item
 * and the artist, album and year from the tags, while the Shoutcast field is always blanked.
 */
package com.lorvedex.tembangkenanganterbaru;

/**
 * A null AudioFileInfo clears artist, album and year so an earlier track's values never show.
 */
final class Audio523511_TrackInfoResultListener implements TrackInfoListener {
  final Audio523511 activity;
  
  final AudioItem item;
  
  Audio523511_TrackInfoResultListener(Audio523511 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(AudioFileInfo info) {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    if (info != null) {
      // A non-null info can still return null for a tag it lacks, e.g. a file with only a title
      // tag gives null artist, album and year here.
      this.activity.trackInfoArtist = info.getArtist();
      this.activity.trackInfoAlbum = info.getAlbum();
      this.activity.trackInfoYear = info.getYear();
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    } 
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // Views are updated before showDialog(2), so the dialog opens with the new values.
    this.activity.updateTrackInfoViews();
    this.activity.showingTrackInfo = true;
    this.activity.prepareTrackInfoDialog();
    this.activity.showDialog(2);
  }
  
  @Override
  public final void onFileInfoError(int errorCode, String message) {
    // runOnUiThread runs the runnable at once when already on the main thread and queues it there
    // otherwise, so the dialog and toast work always happens on the main thread.
    this.activity.runOnUiThread(new Audio523511_TrackInfoErrorRunnable(this.activity));
  }
}
