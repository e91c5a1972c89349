package com.lorvedex.tembangkenanganterbaru;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that the track info could
 * not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {

	TrackInfoErrorRunnable(final Audio523551 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Only dialog 3 is removed here. The track info fields and dialog 2 are left untouched.
		this.audio.removeDialog(3);
		Toast.makeText(
				this.audio,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
	final Audio523551 audio;
}
