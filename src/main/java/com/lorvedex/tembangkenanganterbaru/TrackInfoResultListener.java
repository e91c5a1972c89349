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
	public final void onTrackInfo(final AudioFileInfo data) {

		// Dialog 3 is removed before dialog 2 is shown. A null result blanks artist, album and
		// year, so values from an earlier item are not shown.
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		if (data != null) {
			this.audio.trackInfoArtist = data.getArtist();
			this.audio.trackInfoAlbum = data.getAlbum();
			this.audio.trackInfoYear = data.getYear();
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Cleared on every path, because this listener never has stream metadata.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
	}

	@Override
	public final void onFileInfoError(int errorCode, String message) {
		this.audio.resetTrackInfo();
		new TrackInfoErrorRunnable(this.audio).run();
	}
	final Audio523551 audio;
	final AudioItem item;
}
