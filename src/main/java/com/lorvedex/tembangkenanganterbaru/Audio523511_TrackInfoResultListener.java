package com.lorvedex.tembangkenanganterbaru;

/**
 * A null AudioFileInfo clears artist, album and year so an earlier track's values never show.
 */
final class Audio523511$17 implements TrackInfoListener {
  final Audio523511 this$0;
  
  final AudioItem val$item;
  
  Audio523511$17(Audio523511 paramAudio523511, AudioItem paramAudioItem) {
    this.this$0 = paramAudio523511;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(AudioFileInfo paramTrackInfo) {
    // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (paramTrackInfo != null) {
      this.this$0.trackInfoArtist = paramTrackInfo.getArtist();
      this.this$0.trackInfoAlbum = paramTrackInfo.getAlbum();
      this.this$0.trackInfoYear = paramTrackInfo.getYear();
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    } 
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    // Views are updated before showDialog(2), so the dialog opens with the new values.
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
  }
  
  @Override
  public final void onFileInfoError(int paramInt, String paramString) {
    this.this$0.runOnUiThread(new Audio523511$19(this.this$0));
  }
}
