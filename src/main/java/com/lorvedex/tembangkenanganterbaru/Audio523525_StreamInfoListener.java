package com.lorvedex.tembangkenanganterbaru;

/**
 * Result listener bound to one AudioItem for the stream info lookup.
 */
final class Audio523525$16
implements StreamInfoTask.ResultListener {
    final AudioItem val$a;
    final Audio523525 this$0;

    Audio523525$16(Audio523525 audio523525, AudioItem audioItem) {
        this.this$0 = audio523525;
        this.val$a = audioItem;
    }

    @Override
    public final void onFailed(String errorInfo, int streamId) {
        // Only stream ids -3 and -1 keep the error text in lastHtml; all other errors are ignored.
        if (streamId == -3 || streamId == -1) {
            this.this$0.lastHtml = errorInfo;
        }
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfoDialogIfReady(this.val$a, shoutcastInfo);
    }
}
