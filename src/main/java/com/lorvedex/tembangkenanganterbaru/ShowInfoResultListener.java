/*
 * Passes one StreamInfoTask result for a given item to the activity. onLoaded shows the info,
 * including the empty info sent after a failure; onFailed only stores the body.
 */
package com.lorvedex.tembangkenanganterbaru;

/**
 * Forwards shoutcast info for the item to the activity, and keeps the HTML only for error codes
 * ERROR_PARSE and ERROR_HTTP.
 */
final class ShowInfoResultListener implements StreamInfoTask.ResultListener
{
	ShowInfoResultListener( Audio523545 audio523545, AudioItem audioItem )
	{
		activity = audio523545;
		item = audioItem;
	}

	@Override
	public final void onLoaded( ShoutcastInfo shoutcastInfo )
	{
		activity.showTrackInfo( item, shoutcastInfo );
	}

	@Override
	public final void onFailed( String html, int code )
	{
		// For ERROR_IO the body is an exception message, not HTML, so it is dropped.
		if ( code != TrackInfoTask.ERROR_PARSE && code != TrackInfoTask.ERROR_HTTP )
		{
			return;
		}
		activity.lastBadHtml = html;
	}

	private final Audio523545 activity;
	private final AudioItem item;
}
