package com.lorvedex.tembangkenanganterbaru;

/**
 * Fills in the track info fields from the retrieved track info (or blanks
 * them when there is none) and shows the track info dialog.
 */
final class TrackInfoResultListener implements TrackInfoListener {

	TrackInfoResultListener(
			final Audio523551 audio,
			final AudioItem item) {
		super();
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final com.lorvedex.tembangkenanganterbaru.TrackInfo data) {

		// Dialog 3 is removed before dialog 2 is shown. A null result blanks artist, album and
		// year, so values from an earlier item are not shown.
		this.audio.removeDialog(3);
		this.audio.resetBlinker();
		this.audio.trackInfoTitle = this.item.title;
		if (data != null) {
			this.audio.trackInfoArtist = data.artist;
			this.audio.trackInfoAlbum = data.album;
			this.audio.trackInfoYear = data.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Cleared on every path, because this listener never has stream metadata.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoFields();
		this.audio.showingTrackInfo = true;
		this.audio.startRefreshAnimation();
		this.audio.showDialog(2);
	}
	final Audio523551 audio;
	final AudioItem item;
}
