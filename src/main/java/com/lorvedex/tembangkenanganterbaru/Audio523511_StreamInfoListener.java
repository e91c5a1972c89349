/*
 * Links a stream info lookup for one AudioItem back to the activity: a loaded ShoutcastInfo goes
 * with that item to showTrackInfo, and no failure is shown to the user.
 */
package com.lorvedex.tembangkenanganterbaru;

/**
 * Only failure codes ERROR_PARSE and ERROR_HTTP keep the returned text in lastBadHtml; other failures are dropped.
 */
final class Audio523511_StreamInfoListener implements StreamInfoTask.ResultListener {
  final Audio523511 activity;
  
  final AudioItem item;
  
  Audio523511_StreamInfoListener(Audio523511 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onFailed(String body, int code) {
    if (code == TrackInfoTask.ERROR_PARSE || code == TrackInfoTask.ERROR_HTTP)
      this.activity.lastBadHtml = body; 
  }
  
  @Override
  public final void onLoaded(ShoutcastInfo info) {
    // The item bound at construction is passed, not whichever track the activity holds when the
    // result arrives.
    this.activity.showTrackInfo(this.item, info);
  }
}
