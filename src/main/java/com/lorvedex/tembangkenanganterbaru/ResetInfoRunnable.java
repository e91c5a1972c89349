/*
 * run() removes dialog 3 first and then shows the long toast, so the message appears once the
 * waiting dialog is gone. ShowInfoTrackInfoListener.onFileInfoError also calls it in place.
 */
package com.lorvedex.tembangkenanganterbaru;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports that track info could not be got.
 */
final class ResetInfoRunnable implements Runnable
{
	ResetInfoRunnable( Audio523545 audio523545 )
	{
		activity = audio523545;
	}

	@Override
	public final void run()
	{
		activity.removeDialog( 3 );
		Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}

	private final Audio523545 activity;
}
