package com.lorvedex.tembangkenanganterbaru;

/**
 * Shows only the item's title and description and blanks every other field. prepareTrackInfoDialog
 * runs here before the fields are set.
 */
final class Audio523511$18 implements Runnable {
  final Audio523511 this$0;
  
  final AudioItem val$item;
  
  Audio523511$18(Audio523511 paramAudio523511, AudioItem paramAudioItem) {
    this.this$0 = paramAudio523511;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
