/*
 * Shows track info from the item alone, without file tags. It closes dialog 3, resets and prepares
 * the dialog, fills the fields and views, and only then opens dialog 2.
 */
package com.lorvedex.tembangkenanganterbaru;

/**
 * Shows the item's title and description with artist, album, year and shoutcast empty.
 */
final class ShowInfoRunnable implements Runnable
{
	ShowInfoRunnable( Audio523545 audio523545, AudioItem audioItem )
	{
		activity = audio523545;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog( 3 );
		activity.resetTrackInfo();
		// Unlike the track-info listener, this runs before the fields are set.
		activity.prepareTrackInfoDialog();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		activity.updateTrackInfoViews();
		// Set before showDialog, so the flag is already true when dialog 2 is created.
		activity.showingTrackInfo = true;
		activity.showDialog( 2 );
	}

	private final Audio523545 activity;
	private final AudioItem item;
}
