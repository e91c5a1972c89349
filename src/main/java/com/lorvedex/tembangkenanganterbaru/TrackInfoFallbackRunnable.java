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
		// the refresh animation starts before the fields are filled.
		this.audio.removeDialog(3);
		this.audio.resetBlinker();
		this.audio.startRefreshAnimation();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoFields();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
	final Audio523551 audio;
	final AudioItem item;
}
