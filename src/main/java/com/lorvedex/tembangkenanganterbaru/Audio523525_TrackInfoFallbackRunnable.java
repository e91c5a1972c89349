package com.lorvedex.tembangkenanganterbaru;

final class Audio523525$18
implements Runnable {
    final AudioItem val$a;
    final Audio523525 this$0;

    Audio523525$18(Audio523525 audio523525, AudioItem audioItem) {
        this.this$0 = audio523525;
        this.val$a = audioItem;
    }

    /**
     * Fallback when no track info is available. It shows only the item's title and description and
     * clears the other fields so no earlier values remain.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
