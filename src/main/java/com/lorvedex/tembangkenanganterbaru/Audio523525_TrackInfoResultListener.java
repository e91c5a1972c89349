/*
 * Receives the tag read for one AudioItem. On success it fills the activity's track info fields
 * from the item and the tags and opens dialog 2; on failure it resets the fields and reports
 * through the error runnable on the main thread.
 */
package com.lorvedex.tembangkenanganterbaru;

final class Audio523525_TrackInfoResultListener
implements TrackInfoListener {
    final AudioItem item;
    final Audio523525 activity;

    Audio523525_TrackInfoResultListener(Audio523525 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fills the track info fields for the bound item and shows dialog 2 after removing dialog 3. A
     * null trackInfo gives empty strings, so values from an earlier track are not shown.
     */
    @Override
    public final void onTrackInfo(AudioFileInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // The title comes from the item even when the tags hold one; the info's getTitle is never
        // read.
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            // A non-null info can still give null for a tag it lacks, so these fields may end up
            // null rather than empty.
            this.activity.trackInfoArtist = trackInfo.getArtist();
            this.activity.trackInfoAlbum = trackInfo.getAlbum();
            this.activity.trackInfoYear = trackInfo.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Views are refreshed before the dialog is shown so it opens with the new values.
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }

    @Override
    public final void onFileInfoError(int errorCode, String message) {
        // resetTrackInfo runs on the reporting thread before the runnable is queued; only the
        // dialog and the toast go through runOnUiThread.
        this.activity.resetTrackInfo();
        this.activity.runOnUiThread(new Audio523525_TrackInfoErrorRunnable(this.activity));
    }
}
