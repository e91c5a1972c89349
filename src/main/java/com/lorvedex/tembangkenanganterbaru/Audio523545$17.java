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
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		activity.removeDialog( 3 );
		activity.dismissResultView();
		activity.infoTitle = item.title;
		// With null track info, artist, album and year become empty strings.
		if ( trackInfo != null )
		{
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		// Cleared before updateShoutcastInfo runs below.
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.showResultView();
		activity.showingTrackInfo = true;
		activity.updateShoutcastInfo();
		activity.showDialog( 2 );
	}

	private final Audio523545 activity;
	private final AudioItem item;
}
