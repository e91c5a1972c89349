/*
 * Receives the result of reading an item's file tags. onTrackInfo closes dialog 3, fills the info
 * fields from the tags and the item, updates the views, then prepares and shows dialog 2.
 * onFileInfoError resets the fields and hands off to ResetInfoRunnable to close the dialog and
 * show the toast.
 */
package com.lorvedex.tembangkenanganterbaru;

/**
 * Fills the activity's info fields from the track info and shows dialog 2.
 */
final class ShowInfoTrackInfoListener implements TrackInfoListener
{
	ShowInfoTrackInfoListener( Audio523545 audio523545, AudioItem audioItem )
	{
		activity = audio523545;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo( AudioFileInfo trackInfo )
	{
		activity.removeDialog( 3 );
		activity.resetTrackInfo();
		activity.infoTitle = item.title;
		// With null track info, artist, album and year become empty strings.
		if ( trackInfo != null )
		{
			activity.infoArtist = trackInfo.getArtist();
			activity.infoAlbum = trackInfo.getAlbum();
			activity.infoYear = trackInfo.getYear();
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		// Cleared before prepareTrackInfoDialog runs below.
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog( 2 );
	}

	@Override
	public final void onFileInfoError( int errorCode, String message )
	{
		activity.resetTrackInfo();
		// Run in place, not posted, so it executes on whatever thread delivers this callback.
		new ResetInfoRunnable( activity ).run();
	}

	private final Audio523545 activity;
	private final AudioItem item;
}
