package com.lorvedex.tembangkenanganterbaru;

/**
 * Receives the stream metadata of an item, or the error body and code when
 * it could not be fetched.
 */
final class TrackMetadataListener implements StreamInfoTask.ResultListener {

	TrackMetadataListener(
			final Audio523551 audio,
			final AudioItem item) {
		super();
		this.audio = audio;
        this.item = item;
	}
	
	/**
	 * Keeps the error body for the codes -3 and -1.
	 *
	 * @param	body	The error body.
	 * @param	code	The error code.
	 */

	@Override
	public final void onFailed(String body, int code) {
		// Only codes -3 and -1 store the body. Any other code leaves the previous lastErrorHtml
		// unchanged.
		if (code == TrackInfoTask.ERROR_PARSE ||
				code == TrackInfoTask.ERROR_HTTP) {
			this.audio.lastErrorHtml = body;
		}	
        
    }
	
	final Audio523551 audio;
	final AudioItem item;

	/**
	 * Hands the received metadata and the item over to the activity.
	 */
	@Override
	public final void onLoaded(ShoutcastInfo info) {

		// The metadata is passed on unchecked, so showTrackInfo must handle whatever info arrives.
		this.audio.showTrackInfo(this.item, info);
	}
}
