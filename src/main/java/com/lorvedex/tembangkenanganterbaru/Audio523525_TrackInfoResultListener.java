package com.lorvedex.tembangkenanganterbaru;

final class Audio523525$17
implements TrackInfoListener {
    final AudioItem val$a;
    final Audio523525 this$0;

    Audio523525$17(Audio523525 audio523525, AudioItem audioItem) {
        this.this$0 = audio523525;
        this.val$a = audioItem;
    }

    /**
     * Fills the track info fields for the bound item and shows dialog 2 after removing dialog 3. A
     * null trackInfo gives empty strings, so values from an earlier track are not shown.
     */
    @Override
    public final void onTrackInfo(AudioFileInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.getArtist();
            this.this$0.trackInfoAlbum = trackInfo.getAlbum();
            this.this$0.trackInfoYear = trackInfo.getYear();
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        // Views are refreshed before the dialog is shown so it opens with the new values.
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }

    @Override
    public final void onFileInfoError(int errorCode, String message) {
        this.this$0.resetTrackInfo();
        this.this$0.runOnUiThread(new Audio523525$19(this.this$0));
    }
}
