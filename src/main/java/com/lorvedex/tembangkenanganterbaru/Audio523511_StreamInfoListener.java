package com.lorvedex.tembangkenanganterbaru;

/**
 * Only failure codes -3 and -1 keep the returned text in lastBadHtml; other failures are dropped.
 */
final class Audio523511$16 implements StreamInfoTask.ResultListener {
  final Audio523511 this$0;
  
  final AudioItem val$item;
  
  Audio523511$16(Audio523511 paramAudio523511, AudioItem paramAudioItem) {
    this.this$0 = paramAudio523511;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onFailed(String paramString, int paramInt) {
    if (paramInt == -3 || paramInt == -1)
      this.this$0.lastBadHtml = paramString; 
  }
  
  @Override
  public final void onLoaded(ShoutcastInfo paramShoutcastInfo) {
    this.this$0.showTrackInfo(this.val$item, paramShoutcastInfo);
  }
}
