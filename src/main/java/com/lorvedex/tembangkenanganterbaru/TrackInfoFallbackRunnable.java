package com.lorvedex.tembangkenanganterbaru;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class TrackInfoFallbackRunnable implements Runnable {

	TrackInfoFallbackRunnable(
			final Audio523551 audio,
			final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Leaves the same state as TrackInfoResultListener given null data. The difference is that
		// the scroll position is reset before the fields are filled.
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.prepareTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
	final Audio523551 audio;
	final AudioItem item;
}
