package com.lorvedex.tembangkenanganterbaru;

/**
 * Only failure codes -3 and -1 store the returned text in lastBadHtml; other failures are dropped.
 */
final class Audio523490$16 implements StreamInfoTask.ResultListener {
  final Audio523490 this$0;
  final AudioItem val$item;
  
  Audio523490$16(Audio523490 paramAudio523490, AudioItem paramAudioItem) {
    this.this$0 = paramAudio523490;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onFailed(String paramString, int paramInt) {
    if (paramInt == -3 || paramInt == -1)
      this.this$0.lastBadHtml = paramString; 
  }
  
  @Override
  public final void onLoaded(ShoutcastInfo paramShoutcastInfo) {
    this.this$0.showStreamInfo(this.val$item, paramShoutcastInfo);
  }
}
