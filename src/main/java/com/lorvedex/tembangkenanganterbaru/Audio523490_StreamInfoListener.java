/*
 * Links a stream info lookup for one AudioItem back to the activity: a loaded ShoutcastInfo is
 * shown with that item through showStreamInfo, and no failure is shown to the user.
 */
package com.lorvedex.tembangkenanganterbaru;

/**
 * Only failure codes -3 and -1 store the returned text in lastBadHtml; other failures are dropped.
 */
final class Audio523490_StreamInfoListener implements StreamInfoTask.ResultListener {
  final Audio523490 activity;
  final AudioItem item;
  
  Audio523490_StreamInfoListener(Audio523490 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onFailed(String body, int code) {
    if (code == -3 || code == -1)
      this.activity.lastBadHtml = body; 
  }
  
  @Override
  public final void onLoaded(ShoutcastInfo info) {
    this.activity.showStreamInfo(this.item, info);
  }
}
